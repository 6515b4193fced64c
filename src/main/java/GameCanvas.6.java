import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public int pendingChoice = -1;
	private int keyState = 0; 
	private GameState gameData = null;

	private int animationTick = 0; // 动画帧计数器

	
	private Graphics graphics;

	private String[] itemNames2;

	public static final String[] raceNames = {
		"人类",
		"亡灵",
		"精灵",
		"牛头"
	};

	public static final String[] profileLabels = {
		"名称：",
		"派别：",
		"种族：",
		"性别：",
		"联盟",
		"部落"
	};

	private static final Command okCommand = new Command(commonLabels[0], 
		Command.OK, 1);
	private static final Command cancelCommand = new Command(commonLabels[1], 
		Command.CANCEL, 1);
	
	static int menuState = 0; 
	static Form infoForm = null; 
	static StringItem infoItem = null; 
	static TextField inputField = null; 
	static StringBuffer textBuffer = new StringBuffer(); 


	int pageIndex = 0; int iconStep = 0; int cursorX; int menuCursor;	HttpClient connection = new HttpClient();
	byte[] buffer = null;

	public static int serverTime; 
	public static byte battleResult; 
	public static Vector eventQueue; 
	public static long lastInputTime; 


	Player soundPlayer = null;
	int lastEvent = 0; 

	
	public static int targetId; 
	public static int counterC; 
	public static int[] equipSlots; 
	public static String[] descList; 
	
	public static short hpShort; 
	public static short lastSkillId;  int activeSlot = -1;


	int newMailCount = 0; 
	int[] extraCodes = null; 

	public static int[] chatOptions; 
	public static byte hudTheme; 
	String[] chatRowMarks = new String[2]; 


	public Form helpForm = null; 

	public static final String[] helpPagesA;

	public static final String[] bagMenuLabels;

	public static final String[] chatMenuLabels;

	final void showSkillHotkeys() {
		String[] m = new String[6];
		String[] d = new String[6];
		setSoftCommands(okCommand, null);
		m[0] = commonLabels[6];
		d[0] = "设置战斗热键";
		for (int i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				Item2 it = Item2.get(AppConfig.skillSlots[i]);
				m[i + 1] = it.name;
				d[i + 1] = it.desc;
			}
			else {
				m[i + 1] = "空";
				d[i + 1] = "";
			}
		}
		menuState = 23;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, m, null, -1, -1, -1, -1, d);
	}
	final void showUsableItemHotkeys() {
		Hashtable tb = new Hashtable();
		Enumeration elem = Item2.all.elements();
		while (elem.hasMoreElements()) {
			Item2 it = (Item2)elem.nextElement();
			if (Item2.categoryOf(it.id) == 6 
				|| Item2.categoryOf(it.id) == 7)
				{
				// Entries are keyed by kindId, so one item per kind is listed and a later item
				// replaces an earlier one. Hashtable order decides the menu order.
				tb.put(new Integer(it.kindId), it);
			}
		}
		String[] m = new String[tb.size() + 1];
		String[] d = new String[tb.size() + 1];
		AppConfig.usableItemIds = null;
		AppConfig.usableItemIds = new int[tb.size() + 1];
		m[0] = commonLabels[6];
		d[0] = commonLabels[6];
		// usableItemIds runs parallel to the menu, so it holds -1 at the header row.
		AppConfig.usableItemIds[0] = -1;
		int ii = 0;
		elem = tb.elements();
		while (elem.hasMoreElements()) {
			Item2 it = (Item2)elem.nextElement();
			AppConfig.usableItemIds[ii + 1] = it.id;
			m[ii + 1] = it.name;
			d[ii + 1] = it.desc;
			ii++;
		}
		menuState = 26;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, m, null, -1, -1, -1, -1, d);
	}
	final void showItemHotkeys() {
		String[] m = new String[4];
		String[] d = new String[4];
		setSoftCommands(okCommand, null);
		m[0] = commonLabels[6];
		d[0] = "设置物品热键";
		for (int i = 0; i < 3; i++) {
			Item2 it;
			if ((it = Item2.fromBag(AppConfig.itemHotkeys[i])) == null) {
				m[i + 1] = "*" + (i + 1) + ":空";
				d[i + 1] = "未设置";
			}
			else {
				m[i + 1] = "*" + (i + 1) + ":" + it.name;
				d[i + 1] = it.desc;
			}
		}
		menuState = 25;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, m, null, -1, -1, -1, -1, d);
	}
	final void showSkillHotkeyList() {
		String[] m = new String[4];
		String[] d = new String[4];
		setSoftCommands(okCommand, null);
		m[0] = commonLabels[6];
		d[0] = "设置技能热键";
		for (int i = 0; i < 3; i++) {
			Item2 it;
			if ((it = unitForSlot(i)) == null) {
				m[i + 1] = "*" + (i + 7) + ":空";
				d[i + 1] = "未设置";
			}
			else {
				m[i + 1] = "*" + (i + 7) + ":" + it.name;
				d[i + 1] = it.desc;
			}
		}
		menuState = 22;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, m, null, -1, -1, -1, -1, d);
	}
	final void showSkillSelection() {
		String[] m = null;
		String[] d = null;
		String[] emptyMenu = {
			"没有技能"
		};
		int i;
		int num = 0;
		for (i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				num++;
			}
		}
		if (num <= 0) {
			menuState = 11;
			Dialog.activeDialog = new Dialog(
				-1, -1, -1, -1, emptyMenu, null, -1, -1, -1, -1, null);
			extraCodes = new int[] { -99 };
			return;
		}
		m = new String[num + 1];
		d = new String[num + 1];
		// extraCodes runs parallel to the menu. -99 marks the header row and the empty-list entry.
		extraCodes = new int[num + 1];
		m[0] = commonLabels[6];
		String prefix_mp = "魔法:";
		// Profession 512 shows rage in place of mana.
		if (AppConfig.currentBattle.profession == 512) {
			prefix_mp = "怒气:";
		}
		d[0] = prefix_mp + 
			AppConfig.currentBattle.mp;
		extraCodes[0] = -99;
		int jj = 1;
		for (i = 0; i < 5; i++) {
			if (AppConfig.skillSlots[i] != -1) {
				Item2 it;
				if ((it = (Item2)Item2.all.get
					(new Integer(AppConfig.skillSlots[i]))) != null) {
					m[jj] = it.name;
					d[jj] = it.desc;
					extraCodes[jj] = it.id;
				}
				// jj advances even when a skill id is not found. That row stays null, and later
				// rows keep their slot order.
				jj++;
			}
		}
		menuState = 11;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, m, null, -1, -1, -1, -1, d);
	}
	/**
	 * 10000 copper make a gold and 100 make a silver, so 1234567 gives 123金45银67铜. Silver is shown
	 * whenever gold is, so 10005 gives 1金0银5铜. Copper always appears, so 0 gives 0铜.
	 */
	public static final String formatMoney(int money) {
		int gold = money / 10000;
		int silver = (money % 10000) / 100;
		int copper = (money % 10000) % 100;
		return (gold > 0 ? gold + "金" : "") 
			+ ((silver > 0 || gold > 0) ? silver + "银" : "") 
			+ copper + "铜";
	}
	final void showPlayerInfo(AppConfig a) {
		if (a == null) return;
		int gold = AppConfig.money / 10000;
	    int silver = (AppConfig.money % 10000) / 100;
        int copper = AppConfig.money  % 100;
        String prefix_mp = "魔法: ";
		if (a.profession == 512) {
			prefix_mp = "怒气: ";
		}
		String s1 = a.name + "\n" +
			((a.guild == null
				|| a.guild.length() == 0) ? "" : ("公会:" + a.guild + "\n"))
			+ (((a.raceGender / 2) % 2 == 0) ? 
				profileLabels[4] : profileLabels[5]);
		// Level, health and mana are hidden for players of another faction.
		if (a.faction() == 
			AppConfig.currentBattle.faction()) {
			s1 += " 等级: " + a.level + "\n";
		}
		else {	s1 += " 等级: ??? \n";
		}
		s1 +=
			raceNames[((a.raceGender / 2) %
				raceNames.length)] +
			((a.raceGender % 2 == 0)
			? commonLabels[4] : commonLabels[3]) +
			GameConfig.professionName(a.profession) + "\n";
  // Money, experience and attributes appear only for the current player, and only once stats are
  // loaded.
  if (a == AppConfig.currentBattle
   && AppConfig.statsLoaded) {
				s1 += gold + "金"
			+ silver + "银" + copper
			+ "铜" + "\n";
		}
		if (a.faction() == 
			AppConfig.currentBattle.faction()) {
			s1 +=
				 "生命: " +
				a.hp + "/" + a.maxHp + "\n" + prefix_mp
				+ a.mp + "/" + a.maxMp + "\n";
		}
		else {
			s1 += "生命: ???/??? \n" + prefix_mp + "???/???\n";
		}
		if (a == AppConfig.currentBattle
			&& AppConfig.statsLoaded) {
			s1 +=
				 "经验: "
				 + AppConfig.exp + "/" + AppConfig.expNext + "\n"
				 + "荣誉: " + a.honor + "\n"
				+ "力量: " + AppConfig.strength + "\n" +
				"敏捷: " + AppConfig.agility + "\n" +
				"耐力: " + AppConfig.stamina + "\n" +
				"智慧: " + AppConfig.wisdom + "\n";
		}
		if (a == 
			AppConfig.currentBattle
			&& !AppConfig.statsLoaded) {
			s1 += "资料更新中...\n";
		}
		else if (a.faction()
			!= AppConfig.currentBattle.faction()) {
			s1 += "异族细则保密...\n";
		}
		menuState = 5;
		Dialog.activeDialog =
			new Dialog(
			-1, -1, -1, -1, helpPagesA, null,
			-1, (GameConfig.screenWidth >> 1) - GameConfig.panelHalf,
			-1, (GameConfig.screenWidth >> 1) + GameConfig.panelHalf,

		new String[]{ s1 });
		setSoftCommands(okCommand, cancelCommand);
	}
	final void showSettings(int choice, int filters) {
		String[] ss = null;
		String[] m = new String[] {
			"文字显示",
			"高显模式",
			"决斗",
			"组队",
			"战斗动画",
			"滚动聊天",
			"世界聊天",
			"本地聊天",
			"公会聊天",
			"声音"
		};
		ss = new String[m.length + 1];
		ss[0] = commonLabels[0];
		ss[1] =
			m[0] + (GameState.showText ? ":开" : ":关");
		ss[2] =
			m[1] + (GameState.highDisplay ? ":开" : ":关");
		// 其余开关依次对应 filters 中从 0x100 起的各位
		int k = 256;
		for (int i = 2; i < m.length; i++) {
			ss[i + 1] =
				m[i] + (((filters & k) == 0)
				? ":开" : ":关");
			k <<= 1;
		}
		menuState = 16;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, ss, null, -1, -1, -1, -1, null);
		Dialog.activeDialog.setSelection(choice);
	}
	final void showHelpPageB() {
		menuState = 94;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, bagMenuLabels,
			null, -1, -1, -1, -1, null);
		setSoftCommands(okCommand, null);
	}
	final void showHelpPageC() {
		menuState = 95;
		Dialog.activeDialog = new Dialog(
			-1, -1, -1, -1, chatMenuLabels,
			null, -1, -1, -1, -1, null);
		setSoftCommands(okCommand, null);
	}
	final Logger createLogEntry(AppConfig a, byte oldmapid, byte kind) {
		Logger log = null;
		byte[] data = gameData.triggerAt(oldmapid, kind);
		if (data == null) {
			return null;
		}
		// The low nibble of data[2] selects the trigger kind. Kind 4 changes map and returns null,
		// kind 2 builds a log entry, and other kinds return null.
		switch (data[2] & 0x0f) {
			case 4:
				loadMapData(data[4]);
				if (Logger.script == null) {
					lastEvent = 271;
				}
				else {
					enterCancelState();
				}
				break;
			case 2:
				short mode;
				// Bits 4 to 7 of data[2] become bits 8 to 11 of mode, and data[3] fills the low
				// byte, e.g. 0x32 and 0x05 give 0x305. The mask also drops the sign extension of a
				// negative byte.
				mode = (short)((data[2] << 4) & 0xf00);
				mode |= (data[3] & 0xff);
				log = new Logger((byte) 4, a.id,
					(short) data[4], (short) data[5], mode);
				break;
			default:
				break;
		}
		return log;
	}
	private String buildRequestUrl(int p, int tag) {
		// A type 19 entry is queued only when nothing else is pending. Resetting pendingMap to -1
		// makes sure it is added once.
		if (Logger.pending.isEmpty()
			&& AppConfig.currentBattle != null
			&& AppConfig.currentBattle.pendingMap >= 0) {
			AppConfig.currentBattle.pendingMap = -1;
			Logger log = new Logger(
				(byte) 19, GameConfig.localPlayer, -1);
			Logger.pending.addElement(log);
		}
   		String data = Logger.encodeQueue(true);
   		byte filters = getFlags();
   		String ns = "";
		Enumeration en = GameState.loadedMaps.keys();
		// Loaded map ids are sent comma-terminated, e.g. "3,7,". With no maps the parameter is
		// empty.
		while (en.hasMoreElements()) {
			int which = ((Integer)en.nextElement()).intValue();
			ns += which + ",";
		}
		String host = GameConfig.servers[GameConfig.serverIndex];
   		  String url =
   		 	  host + "/servlet/h?" + "r=12" + "&" +
   		  	  "p=" + p + "&" +
   		  	  "t=" + tag + "&" +
   		  	  "mapID=" + GameState.mapId + "&" + 
   		  	  "lf=" + filters + "&" +
   		  	  "m=" + ns;
   		  if (data != null && data.length() > 0) {
			 url += "&" + "d=" + data;
   		  }
   		  url += buildMessageParam();
   		  url += "&s=" + GameConfig.sessionId;
   		  return url;
	}
	static final String buildMessageParam() {
		// The buffered text is consumed here, so it goes out only with the first URL built after
		// it was typed. It is URL-encoded twice.
		if (textBuffer.length() <= 0) return "";
   		String msg = textBuffer.toString();
   		textBuffer.setLength(0);
   		return "&msg=" +
   			GameConfig.urlEncode(GameConfig.urlEncode(msg));
	}
	static final String buildStypeUrl(int s, int pid) {
   		String url = buildBaseUrl((byte) 9, GameConfig.localPlayer);
		url += "&stype=" + s;
		url += "&pageNum=" + pid;
		url += "&s=" + GameConfig.sessionId;
		return url;
	 }
	static final String buildPageUrl(int s) {
   		String url = buildBaseUrl((byte) 9, GameConfig.localPlayer);
		url += "&stype=" + s;
		url += "&pageNum=" + 0;
		url += "&s=" + GameConfig.sessionId;
		return url;
	 }
	final void sendRequest(boolean removeAll) {
		String url = buildBaseUrl((byte)13, GameConfig.localPlayer);
  		url += "&mapID=" + GameState.mapId;
   		url += "&t=" + serverTime;
   		String data;
   		// Either queue is emptied as soon as it is encoded, before the request is sent.
   		if (removeAll) {
   			data = Logger.encodeQueue(true);
   			Logger.queue.removeAllElements();
   		}
   		else {
			data = GameConfig.urlEncode(Logger.encodeAll(eventQueue.
				elements(), true));
   			eventQueue.removeAllElements();
   		}
   		if (data != null && data.length() > 0) {
			url += "&d=" + data;
   		}
   		url += buildMessageParam();
   		byte filters = getFlags();
   		String ns = "";
		Enumeration en = GameState.loadedMaps.keys();
		while (en.hasMoreElements()) {
			int which = ((Integer)en.nextElement()).intValue();
			ns += which + ",";
		}
   		url += "&lf=" + filters;
   		url += "&m=" + ns;
   		url += "&s=" + GameConfig.sessionId;
		connection.send(url);
	}
	public final byte getFlags() {
		byte filters = GameConfig.defaultFlags;
		if (AppConfig.currentBattle != null) {
			// Bits 8 to 15 of the player flags act as a mask. A set bit n+8 clears bit n of the
			// defaults, e.g. flags 0x0100 clears bit 0.
			filters &=
				(byte)(~(AppConfig.currentBattle.flags >> 8));
		}
		// 缺少的地图数据由服务器补发
		filters |= 
   			(gameData.mapTiles == null 
				? (byte)12 : 0);
	    filters |= 
   			(gameData.mapObjects == null
				? (byte)1 : 0);
   		// Bit 2 is set whenever the loaded map id differs from the current one or no map data is
   		// held.
   		if (GameState.dataMapId != GameState.mapId
   			|| GameState.mapData == null) {
   			filters |= 2;
   		}
   		return filters;
	}
	private void toggleMusic() {
		try {
			// Bit 15 clear means sound on. An existing player is restarted rather than recreated.
			// Turning sound off closes the player and drops it, so the next start builds a new
			// one.
			if ((AppConfig.currentBattle.flags & (1 << 15)) == 0) {
				if (soundPlayer != null) {
					soundPlayer.start();
					return;
				}
				soundPlayer = Manager.createPlayer("".getClass().
					getResourceAsStream("/c.mid"),
					"audio/midi");
   				// A loop count of -1 repeats the tune until it is stopped.
   				soundPlayer.setLoopCount(-1);
   				soundPlayer.start();
			}
			else if (soundPlayer != null) {
				soundPlayer.stop();
				soundPlayer.close();
				soundPlayer = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	final int handleStateAction(final int state, int key) {
		switch (state) {
			case 1:
				itemNames2 = GameConfig.loadTips();
				if (!connection.isBusy()) {
					sendRequest(true);
				}
				Logger.clearQueues();
				AppConfig.refreshAll();
				animationTick = 0;
				break;
			case 2:
				if (!connection.isBusy()) {
					sendRequest(true);
				}
				// A null reply means nothing has arrived yet. The state waits 300 ms and returns 0
				// so it runs again.
				buffer = connection.receive();
				if (buffer == null) {
					sleepAtLeast(300L);
					break;
				}
				// A first byte of 19 is treated as an error and moves to state 5.
				if (buffer[0] == 19) {
					showError(commonLabels[9] + buffer[0], (Exception) null);
					buffer = null;
					return 5;
				}
				try {
					int r;
					if ((r = handlePacket()) != 0) {
						return r;
					}
					toggleMusic();
					if (Logger.scriptPos >= 0
						&& Logger.script != null) {
						return 271;
					}
					return 15;
				}
				catch (Exception e) {
					// A failure while parsing falls through to return 0, so this state runs again.
					break;
				}
			case 3:
				Logger.initScreen();
				if ((AppConfig.currentBattle.flags & 0x800) == 0)
					Logger.addMessage(GameState.mapNotice);
				// The mail notice is given once. mailNotified is set even when flag 0x800 hides
				// the message.
				if (!AppConfig.mailNotified && AppConfig.mailCount > 0) {
					if ((AppConfig.currentBattle.flags & 0x800) == 0)
						Logger.addMessage("你有" + AppConfig.mailCount + "封邮件,请注意查收!");
					AppConfig.mailNotified = true;
				}
				itemNames2 = null;
				break;
			case 4:	drawWaiting(graphics);
				break;
		}
		return 0;
	}

	public final void readPlayerData(DataInputStream dis) throws Exception {
		// The player tables are cleared first, so entries absent from this packet do not survive.
		serverTime = dis.readInt(); 		AppConfig.players.clear();
		AppConfig.playerIndex.clear();
		AppConfig.read(dis, true, GameConfig.localPlayer); 		AppConfig.rebuild(true);
		// When readPlayers returns false, the map and object sections are left unread.
		if (!gameData.readPlayers(dis, false)) {
			return;
		}
		gameData.readMap(dis);
		gameData.readObjects(dis);
	}

	public final void loadPacketData(byte[] mapData, byte[] mapObjs) throws Exception {
		if (mapData != null && mapData.length > 0) {
			gameData.loadMap(mapData);
		}
		if (mapObjs != null && mapObjs.length > 0) {
			gameData.loadObjects(mapObjs);
		}
	}
	/**
	 * Fields are read in the order the server writes them: time, error byte, turn code, turn
	 * delay, record count, 12-byte records, outcome, item flag, then an optional stats menu.
	 * Reordering any read misaligns everything after it.
	 */
	private int readMapState(DataInputStream dis) throws Exception {
		serverTime = dis.readInt();
		byte errorNum = dis.readByte();
		AppConfig.turnCode = dis.readShort();
		battleResult = errorNum;
		// The stored delay is 5000 ms shorter than the value received, e.g. 30000 becomes 25000.
		GameConfig.turnDelay = dis.readInt() - 5000; 
		GameConfig.turnTime = System.currentTimeMillis();
		short logCount = dis.readShort();
		Logger.pending.removeAllElements();
		for (short m = 0; m < logCount; m++) {
			byte[] bb = new byte[12];
			GameConfig.readFully(dis, bb, 0, bb.length);
			Logger cmd;
			// Records with opcode 0 are still read, which keeps the stream aligned, but they are
			// not queued.
			if ((cmd = new Logger(bb)).opcode != 0) {
				Logger.add(cmd);
			}
		}
		GameConfig.battleOutcome = dis.readByte();
		byte haveItems = dis.readByte();
		// The stats menu bytes are read only when the outcome is not -1 and haveItems is positive.
		if (GameConfig.battleOutcome != -1
			&& haveItems > 0) {
			Dialog.activeDialog = readStatsMenu(dis);
		}
		return 0;
	}

	final int handleGameEvent(int code, int key) {
		switch (code) {
			case 1: 
				if (MainMidlet.display.getCurrent() == infoForm) {
					String s = "战斗完结:";
					switch (GameConfig.battleOutcome) {
					case 0:
						s += "胜利";
						break;
					case 1:
					case 2:
						s += "死亡";
						break;
					case 3:
						s += "平手";
						break;
					}
					appendChat(s);
				}
				animationTick = 0;
				GameConfig.turnTime =
					System.currentTimeMillis() + 10000;
				// The bounds check keeps scriptPos-1 inside the script before its type is read.
				if (Logger.scriptPos > 0
					&& (Logger.scriptPos - 1 < Logger.script.length)
					&& Logger.script[Logger.scriptPos - 1].type == 11) {
					Logger.replies.addElement(
						Logger.makeReply((byte)(Logger.scriptPos - 1), (byte) 11, GameConfig.selectedTarget));
				}
				break;
			case 2: 
				if (key == Canvas.POUND) {
					key = 8995;
				}
				hudTheme = applyCommand(key, hudTheme, false);
				if (GameConfig.turnTime < System.currentTimeMillis()) {
					return 14;
				}
				animationTick++;
				if (GameConfig.battleOutcome == 0) {
					int offset =
						0;
					// Only the player's own side is animated: slots 10 to 19 when the player's
					// slot is 10 or more, otherwise slots 0 to 9.
					if (AppConfig.currentBattle.slot >= 10)
						offset = 10;
					for (int m = 0 + offset; m < 10 + offset; m++) {
						AppConfig a;
						if ((a = AppConfig.battleSlots[m]) != null) {
							// The victory pose changes every two ticks and cycles 2, 1, 0, 1 as
							// animationTick>>1 runs from 0 to 3.
							a.pose =
								(byte)(((animationTick >> 1) & 3) == 0
									? 2 : ((animationTick >> 1) & 1));
						}
					}
				}
				Logger.tick();
				if (Dialog.activeDialog != null) {
					// Dialog keys are handled only while this canvas is on screen. A non-negative
					// result closes the dialog.
					if (MainMidlet.display.getCurrent() != this)
						break;
					if ((Dialog.activeDialog.handleKey(key, keyState)) >= 0) {
						Dialog.activeDialog = null;
						return 14;
					}
				}
				break;
			case 3: 
				Dialog.activeDialog = null;
				GameConfig.selectedTarget = -1;
				AppConfig.currentBattle.pose = 0;
				break;
			case 4: 
				if (Dialog.activeDialog != null) {
					gameData.paintMap(graphics);
				gameData.paintObjects(graphics);
					Dialog.activeDialog.paint(graphics);
				}
				break;
		}
		return 0;
	}
}
