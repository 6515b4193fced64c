import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;

public final class GameConfig
{
	public static int screenWidth, screenHeight, centerX, centerY, lineHeight, topOffset, margin, listHeight, screenHeight2, panelHalf, footerY;
	public static Font font, menuFont;
	public static String title;
	public static int playerId, session, statusFlag = -1;
	public static String password = "", userName = "", roleName = "", phoneNumber = "", phoneNumberConfirm = "";
	public static boolean rememberAccount, rememberPassword;
	public static String operator = "", version = "";
	public static byte regionIndex, serverIndex;
	public static String[] regionUrls, regionNames, serverUrls, serverLabels, serverNames;
	public static byte defaultFlags;
	public static String lastError = "";
	public static int selectedId = -1, pendingAction = -1, returnMapId, returnRegion, arenaOwnerId = -1, objectId = -1, battleId = -1;
	public static String selectedName;
	public static byte battleOutcome = -1;
	public static int turnTimeLeft;
	public static long lastTickTime;
	public static int actionPoints;
	public static byte bonusPoints;
	public static int selectedTarget = -1, selectedItem = -1;
	public static int accountState = -99, actionType;
	public static long coinId;
	public static int paymentMode;

	public static void init(short w, short h) { }
	public static String encode(String s) { return s; }
	public static String encode(String s, int mode) { return s; }
	public static String escape(String s) { return s; }
	public static String filterText(String s) { return s; }
	public static String[] describeRace(int race) { return null; }
	public static int random(int n) { return 0; }
	public static String[] loadTips() { return null; }
	public static void closeQuietly(InputStream in) { }
	public static void readFully(DataInputStream in, byte[] b, int off, int len) throws java.io.IOException { }
	public static void saveRecord(int key, byte[] data) { }
	public static byte[] loadBlock(int key) { return null; }
	public static byte[] packMail(int id, String from, String time, String text, byte flag, byte protect) { return null; }
	public static Object mailField(int n, byte[] mail) { return null; }
	public static String mailText(byte[] mail) { return null; }
	public static void clearSettings() { }
	public static void saveSettings(byte[] skillKeys, int[] itemKeys) { }
	public static void saveProfile() { }
	public static void refresh() { }
	public static void beginFormInput() { }
	public static void endFormInput() { }
	public static void readServerData(DataInputStream in) { }
	public static void resetSession() { }
	public static void reset() { }
	public static void refreshMap() { }
	public static int parseInt(String s) { return -1; }
	public static int indexOf(String s) { return 0; }
	public static byte[] pack(int x, int y, int dir) { return null; }
	public static String professionName(int p) { return null; }
	public static void applyEntries(AppConfig[] units) { }
}
