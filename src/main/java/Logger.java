import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class Logger
{
	public static Logger[] script;
	public static int scriptPos = -1, ownerId, subIndex = -1, pendingStep;
	public static byte itemCount;
	public static int moneySnapshot;
	public static Vector pendingQueue = new Vector(), items = new Vector(), outQueue = new Vector(), pending = new Vector(), messages = new Vector();

	public byte type;
	public short sub, arg;
	public int target, value, flag;
	public AppConfig[] refs;
	public String text;

	public Logger(byte[] data) { }
	public Logger(byte type, int actor, int value) { }
	public Logger(byte type, int actor, short sub, short arg, int value) { }

	public static void readExtra(DataInputStream in) throws java.io.IOException { }
	public static String join(Enumeration e, boolean b) { return ""; }
	public static String joinVector(Vector v) { return ""; }
	public static String encodeQueue(boolean b) { return ""; }
	public static void clear() { }
	public static void enqueue(Logger l) { }
	public static Logger makeReply(byte step, byte kind, int value) { return null; }
	public static void reset() { }
	public static void clearQueues() { }
	public static void update() { }
	public static void periodicUpdate() { }
	public static int poll() { return -1; }
	public static int pollFlags() { return 0; }
	public static int pendingCount() { return 0; }
	public static boolean canAct(AppConfig a) { return true; }
	public static void addMessage(String s) { }
	public static void notify(String s) { }
	public static void initScreen() { }
}
