import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class AppConfig
{
	public static AppConfig currentBattle;
	public static Hashtable players = new Hashtable();
	public static Hashtable playerIndex = new Hashtable();
	public static AppConfig[] units = new AppConfig[20];
	public static boolean switching, mailNotified, dataReady, battleActive;
	public static int mailCount, money, exp, expNext, strength, agility, stamina, wisdom, totalExperience, pageIndex, tickCount;
	public static byte[] skillSlots = { -1, -1, -1, -1, -1 };
	public static byte[] optionValues = { -1, -1, -1 };
	public static int[] keyBindings = { -1, -1, -1 };
	public static int[] usableItemIds;
	public static short battleFlags;
	public static long lastTradeTime;
	public static Vector chatBubbles = new Vector();
	public static byte serverFlag;

	public int id;
	public String name, title, summary, guild;
	public int flags, x, y;
	public byte direction, action, status;
	public Vector members;
	public AppConfig team, partner;
	public int slot = -1, facing = -1;
	public boolean needsUpdate;
	public byte actionType, actionArg;
	public int state, level, hp, maxHp, mp, maxMp, honor, profession, raceGender;
	public byte pose, frame;
	public int blink, speed;
	public short look, imageId;
	public int pendingAction;

	public AppConfig() { }
	public static void clearAll() { }
	public static void read(DataInputStream in, boolean onMap, int selfId) throws java.io.IOException { }
	public static void readExtra(DataInputStream in) throws java.io.IOException { }
	public static void rebuild(boolean b) { }
	public static void refreshAll() { }
	public static AppConfig[] readUnits(DataInputStream in) throws java.io.IOException { return null; }
	public static void readMapObjects(DataInputStream in) throws java.io.IOException { }
	public static void readUpdates(DataInputStream in) throws java.io.IOException { }
	public static AppConfig findById(int id) { return null; }
	public static AppConfig findByName(String name) { return null; }
	public static AppConfig findAt(byte x, byte y) { return null; }
	public static AppConfig findUnitAt(byte x, byte y) { return null; }
	public boolean isLeader() { return false; }
	public boolean isTeamLeader() { return false; }
	public boolean canJoinTeam() { return false; }
	public boolean isAlly() { return false; }
	public boolean canUse(Item2 item) { return false; }
	public boolean canEquip(int kind, byte slot) { return false; }
	public Item2 equippedOn(Item2 item) { return null; }
	public boolean isEquipped(int templateId, byte slot) { return false; }
	public int faction() { return 0; }
}
