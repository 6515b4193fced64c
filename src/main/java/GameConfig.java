import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Settings and shared state: screen layout, the saved profile and hotkeys (record stores), the
 * region and server lists, the session, text helpers and the scratch values the menus hand on.
 *
 * Record stores (every RMS error is swallowed):
 *   "profile" record 1: UTF userName ("" unless rememberAccount); UTF password ("" unless
 *             rememberPassword); byte regionIndex; byte serverIndex; boolean rememberAccount;
 *             boolean rememberPassword
 *   "hotkeys" record 1: 3 x byte AppConfig.skillHotkeys; 3 x int AppConfig.itemHotkeys
 *   "scripts" one record per script: int key (0xE00000 | map << 8 | script); the raw packet 16
 * JAD property Game-Regions: name1=url1;name2=url2
 * Rest of the r=60/61 reply (readServerData): short n; n x UTF serverName; [UTF operator; UTF version]
 * Packed mail (packMail): int id; UTF sender; UTF time; UTF content; byte flag; byte protect
 */
public final class GameConfig
{
	public static int screenWidth, screenHeight, centerX, centerY, lineHeight, topOffset, margin, listHeight, screenHeight2, panelHalf, footerY;
	public static Font font, menuFont;
	public static String title;
	public static int playerId, session, scriptId = -1;
	public static String password = "", userName = "", roleName = "", phoneNumber = "", phoneNumberConfirm = "";
	public static boolean rememberAccount, rememberPassword;
	public static String operator = "", version = "";
	public static byte regionIndex, serverIndex;
	public static String[] regionUrls, regionNames, serverUrls, serverLabels, serverNames;
	public static byte defaultFlags;
	public static String lastError = "";
	public static int selectedId = -1, pendingAction = -1, shopOwnerId, arenaInfoId, arenaOwnerId = -1, objectId = -1, battleId = -1;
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

	private static final String PROFILE_STORE = "profile";
	private static final String HOTKEY_STORE = "hotkeys";
	private static final String SCRIPT_STORE = "scripts";
	private static final String HEX = "0123456789ABCDEF";
	private static final Random rnd = new Random();

	// Loading-screen tips, one is picked per loading screen.
	private static final String[][] TIPS = {
		{ "提示:", "组队冒险更安全,", "战斗也更容易取胜。" },
		{ "提示:", "出发前记得在背包里", "备好药品。" },
		{ "提示:", "仓库可以寄存暂时", "用不到的物品。" },
		{ "提示:", "摆摊可以把物品", "卖给其他玩家。" },
		{ "提示:", "受保护的邮件", "不能被删除。" }
	};

	private static final String[][] RACES = {
		{ "人类 - 联盟", "适应力强,勤劳勇敢,", "各种职业都能胜任。" },
		{ "亡灵 - 部落", "挣脱束缚的不死者,", "坚韧而冷静。" },
		{ "精灵 - 联盟", "森林的守护者,", "身手敏捷,亲近自然。" },
		{ "牛头 - 部落", "草原上的巨人,", "力大无穷,热爱和平。" }
	};

	// Indexed by the low byte of the profession; bit 512 (rage user) is not part of the name.
	private static final String[] PROFESSIONS = { "战士", "法师", "牧师", "猎人" };

	public static void init(short w, short h)
	{
		screenWidth = w;
		screenHeight = h;
		centerX = w >> 1;
		centerY = h >> 1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		lineHeight = 16;
		topOffset = 0;
		margin = 8;
		listHeight = h - 12;
		screenHeight2 = h;
		panelHalf = (w >> 1) - 8;
		footerY = h - lineHeight;
		title = "选择种族与性别";
		readRegions();
	}

	/** Region names and account-server URLs from the JAD property Game-Regions. */
	private static void readRegions()
	{
		String s = null;
		try {
			if (MainMidlet.midlet != null)
				s = MainMidlet.midlet.getAppProperty("Game-Regions");
		} catch (Exception e) { }
		Vector names = new Vector();
		Vector urls = new Vector();
		while (s != null && s.length() > 0) {
			int end = s.indexOf(';');
			String part = end < 0 ? s : s.substring(0, end);
			s = end < 0 ? null : s.substring(end + 1);
			int eq = part.indexOf('=');
			if (eq > 0) {
				names.addElement(part.substring(0, eq).trim());
				urls.addElement(part.substring(eq + 1).trim());
			}
		}
		if (names.size() == 0) {
			names.addElement("本机");
			urls.addElement("");
		}
		regionNames = new String[names.size()];
		regionUrls = new String[urls.size()];
		names.copyInto(regionNames);
		urls.copyInto(regionUrls);
	}

	/** URL-encodes the UTF-8 bytes: A-Z a-z 0-9 - _ . ~ stay, everything else is %XX. */
	public static String encode(String s)
	{
		return encode(s, 0);
	}

	// The mode (0 for the error report) does not change the encoding.
	public static String encode(String s, int mode)
	{
		if (s == null)
			return "";
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (Exception e) {
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * Chat sanitiser, used before a channel prefix is put in front: line breaks would split the
	 * chat line, a channel prefix left in the field (".全." after a world line, ".name." after a
	 * private one) would stand before the new one, and a leading '.', '#', '*' or '。' would be read
	 * as a channel or command marker.
	 */
	public static String escape(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\n' && c != '\r')
				sb.append(c);
		}
		String t = sb.toString();
		int start = t.startsWith(".") && t.indexOf('.', 1) > 1 ? t.indexOf('.', 1) + 1 : 0;
		while (start < t.length() && ".#*\u3002".indexOf(t.charAt(start)) >= 0)
			start++;
		return t.substring(start);
	}

	/**
	 * What stays in the chat field after a line is sent: the channel prefix (".全." for ".全.hi",
	 * ".name." for a private line), "" for plain text. A prefix with nothing after it, and any other
	 * line starting with '.', '#', '*' or '。', come back unchanged, so sendChat drops them.
	 */
	public static String filterText(String s)
	{
		if (s.startsWith(".")) {
			int end = s.indexOf('.', 1);
			if (end > 1)
				return s.substring(0, end + 1);
			return s;
		}
		if (s.startsWith("#") || s.startsWith("*") || s.startsWith("\u3002"))
			return s;
		return "";
	}

	public static String[] describeRace(int race)
	{
		if (race < 0 || race >= RACES.length)
			return null;
		return RACES[race];
	}

	public static int random(int n)
	{
		return rnd.nextInt(n);
	}

	public static String[] loadTips()
	{
		return TIPS[random(TIPS.length)];
	}

	public static void closeQuietly(InputStream in)
	{
		if (in == null)
			return;
		try {
			in.close();
		} catch (Exception e) { }
	}

	public static void readFully(DataInputStream in, byte[] b, int off, int len) throws java.io.IOException
	{
		in.readFully(b, off, len);
	}

	/** Caches a raw packet 16 under key 0xE00000 | map << 8 | script. */
	public static void saveScriptRecord(int key, byte[] data)
	{
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(key);
			out.write(data);
			byte[] rec = bos.toByteArray();
			rs = RecordStore.openRecordStore(SCRIPT_STORE, true);
			int id = findRecord(rs, key);
			if (id > 0)
				rs.setRecord(id, rec, 0, rec.length);
			else
				rs.addRecord(rec, 0, rec.length);
		} catch (Exception e) {
		}
		closeStore(rs);
	}

	public static byte[] loadScriptRecord(int key)
	{
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(SCRIPT_STORE, true);
			int id = findRecord(rs, key);
			if (id > 0) {
				byte[] rec = rs.getRecord(id);
				data = new byte[rec.length - 4];
				System.arraycopy(rec, 4, data, 0, data.length);
			}
		} catch (Exception e) {
			data = null;
		}
		closeStore(rs);
		return data;
	}

	/** Id of the script record with that key, 0 if none. */
	private static int findRecord(RecordStore rs, int key) throws Exception
	{
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		try {
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				byte[] rec = rs.getRecord(id);
				if (rec != null && rec.length >= 4 && new DataInputStream(new ByteArrayInputStream(rec)).readInt() == key)
					return id;
			}
		} finally {
			en.destroy();
		}
		return 0;
	}

	public static byte[] packMail(int id, String from, String time, String text, byte flag, byte protect)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(id);
			out.writeUTF(from);
			out.writeUTF(time);
			out.writeUTF(text);
			out.writeByte(flag);
			out.writeByte(protect);
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Field n of a packed mail: 1 Integer id, 2 sender, 3 time, 4 content, 5 Integer flag, 6 Integer protect. */
	public static Object mailField(int n, byte[] mail)
	{
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(mail));
			Integer id = new Integer(in.readInt());
			String from = in.readUTF();
			String time = in.readUTF();
			String text = in.readUTF();
			Integer flag = new Integer(in.readByte());
			Integer protect = new Integer(in.readByte());
			switch (n) {
				case 1: return id;
				case 2: return from;
				case 3: return time;
				case 4: return text;
				case 5: return flag;
				case 6: return protect;
			}
		} catch (Exception e) { }
		return null;
	}

	public static String mailText(byte[] mail)
	{
		return "发件人:" + mailField(2, mail) + "\n" + "时间:" + mailField(3, mail) + "\n" + "内容:" + mailField(4, mail);
	}

	/** Drops the saved hotkeys (saveHotkeys writes them again). */
	public static void clearHotkeys()
	{
		try {
			RecordStore.deleteRecordStore(HOTKEY_STORE);
		} catch (Exception e) { }
	}

	public static void saveHotkeys(byte[] skillKeys, int[] itemKeys)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			for (int i = 0; i < 3; i++)
				out.writeByte(skillKeys[i]);
			for (int i = 0; i < 3; i++)
				out.writeInt(itemKeys[i]);
			writeStore(HOTKEY_STORE, bos.toByteArray());
		} catch (Exception e) { }
	}

	public static void saveProfile()
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeUTF(rememberAccount && userName != null ? userName : "");
			out.writeUTF(rememberPassword && password != null ? password : "");
			out.writeByte(regionIndex);
			out.writeByte(serverIndex);
			out.writeBoolean(rememberAccount);
			out.writeBoolean(rememberPassword);
			writeStore(PROFILE_STORE, bos.toByteArray());
		} catch (Exception e) { }
	}

	/** Loads the saved profile and the hotkeys (into AppConfig). */
	public static void loadProfile()
	{
		byte[] b = readStore(PROFILE_STORE);
		if (b != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				String name = in.readUTF();
				String pw = in.readUTF();
				byte region = in.readByte();
				byte server = in.readByte();
				rememberAccount = in.readBoolean();
				rememberPassword = in.readBoolean();
				userName = name;
				password = pw;
				regionIndex = region;
				serverIndex = server;
			} catch (Exception e) { }
		}
		b = readStore(HOTKEY_STORE);
		if (b != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				for (int i = 0; i < 3; i++)
					AppConfig.skillHotkeys[i] = in.readByte();
				for (int i = 0; i < 3; i++)
					AppConfig.itemHotkeys[i] = in.readInt();
			} catch (Exception e) { }
		}
	}

	/** The login/register form is filled from the saved profile. */
	public static void beginFormInput()
	{
		loadProfile();
	}

	/** The form's values have been parsed: keep them. */
	public static void endFormInput()
	{
		saveProfile();
	}

	private static void writeStore(String name, byte[] rec)
	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(rec, 0, rec.length);
			else
				rs.setRecord(1, rec, 0, rec.length);
		} catch (Exception e) { }
		closeStore(rs);
	}

	private static byte[] readStore(String name)
	{
		RecordStore rs = null;
		byte[] rec = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0)
				rec = rs.getRecord(1);
		} catch (Exception e) {
			rec = null;
		}
		closeStore(rs);
		return rec;
	}

	private static void closeStore(RecordStore rs)
	{
		if (rs == null)
			return;
		try {
			rs.closeRecordStore();
		} catch (Exception e) { }
	}

	/** Rest of the r=60/61 reply: the &server= value of each server, then operator and version. */
	public static void readServerData(DataInputStream in)
	{
		try {
			int n = in.readShort();
			serverNames = new String[n];
			for (int i = 0; i < n; i++)
				serverNames[i] = in.readUTF();
			operator = in.readUTF();
			version = in.readUTF();
		} catch (Exception e) {
			// the reply may end anywhere
		}
	}

	/** Per-login state, cleared before r=62. */
	public static void resetSession()
	{
		session = 0;
		scriptId = -1;
		selectedId = -1;
		selectedName = null;
		pendingAction = -1;
		shopOwnerId = 0;
		arenaInfoId = 0;
		arenaOwnerId = -1;
		objectId = -1;
		battleId = -1;
		battleOutcome = -1;
		selectedTarget = -1;
		selectedItem = -1;
		lastError = "";
		AppConfig.mailNotified = false;
		reset();
	}

	/** Drops the cached map, so the next request (lf flags, m= list) asks for it again. */
	public static void reset()
	{
		GameState.dataMapId = -1;
		GameState.mapData = null;
		GameState.loadedMaps.clear();
		if (GameState.instance != null) {
			GameState.instance.mapTiles = null;
			GameState.instance.mapObjects = null;
		}
	}

	/** The map's NPCs were replaced (packet 27): link them and set their looks. */
	public static void refreshMap()
	{
		AppConfig.refreshAll();
	}

	/** Decimal value, -1 for bad input. */
	public static int parseInt(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** n of a "%n" speaker; bad input gives Integer.MAX_VALUE, which the caller treats as no message. */
	public static int messageIndex(String s)
	{
		try {
			int n = Integer.parseInt(s.trim());
			if (n >= 0)
				return n;
		} catch (Exception e) { }
		return Integer.MAX_VALUE;
	}

	/** The tile in front of (x, y) facing dir: 0 up, 1 right, 2 down, 3 left. */
	public static byte[] tileInFront(int x, int y, int dir)
	{
		switch (dir) {
			case 0: y--; break;
			case 1: x++; break;
			case 2: y++; break;
			case 3: x--; break;
		}
		return new byte[] { (byte) x, (byte) y };
	}

	public static String professionName(int p)
	{
		int i = p & 0xFF;
		return i < PROFESSIONS.length ? PROFESSIONS[i] : "";
	}

	/** Battle units were (re)read: start each from the plain pose. */
	public static void resetPoses(AppConfig[] units)
	{
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].pose = 0;
				units[i].blink = 0;
				units[i].frame = 0;
			}
		}
	}
}
