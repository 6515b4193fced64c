import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One 12-byte action record as the client and the server exchange it, and the static machinery
 * around it: the outgoing queues, map playback, battle replay, NPC scripts and the message log.
 *
 * Wire layout (12 bytes, big-endian):
 *   [0] byte type; [1..4] int target (the actor id); [5] byte sub; [6..7] short arg; [8..11] int value
 * sub is a short here and narrowed to a byte on the wire.
 *
 * Text form (URL-safe, unchanged by URL encoding): each record is the 24 lowercase hex digits of
 * its 12 bytes, records concatenated with nothing between, e.g. "02000003e900000000000001".
 */
public final class Logger
{
	public static Logger[] script;
	public static int scriptPos = -1, scriptMapId, subIndex = -1, pendingStep;
	public static byte itemCount;
	public static int moneySnapshot;
	public static Vector pendingQueue = new Vector(), scriptReplies = new Vector(), outQueue = new Vector(), pending = new Vector(), messages = new Vector();

	// Texts of the running script (packet 16), the last ASK choice, and whether a step dialog waits.
	static String[] texts = new String[0];
	static int lastChoice = -1;
	static boolean waiting;

	// Map playback: Integer(unit id) -> Long(time its last step or turn was played).
	static Hashtable stepTimes = new Hashtable();
	static final long STEP_TIME = 150L;

	// Battle replay: the record being shown and the calls left until the next one.
	static Logger shown;
	static int showTicks;

	public byte type;
	public short sub, arg;
	public int target, value, flag;
	public AppConfig[] refs;
	public String text;

	public Logger(byte[] data)
	{
		type = data[0];
		target = ((data[1] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		sub = data[5];
		arg = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
		value = ((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
	}

	public Logger(byte type, int actor, int value)
	{
		this(type, actor, (short) 0, (short) 0, value);
	}

	public Logger(byte type, int actor, short sub, short arg, int value)
	{
		this.type = type;
		this.target = actor;
		this.sub = sub;
		this.arg = arg;
		this.value = value;
	}

	/** The 12 wire bytes of this record. */
	final byte[] toBytes()
	{
		return new byte[] { type, (byte) (target >> 24), (byte) (target >> 16), (byte) (target >> 8), (byte) target,
				(byte) sub, (byte) (arg >> 8), (byte) arg,
				(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** Rest of packet 16 after the steps: byte n; n × UTF, the texts of the script. */
	public static void readScriptTexts(DataInputStream in) throws java.io.IOException
	{
		int n = in.readByte();
		texts = new String[n];
		for (int i = 0; i < n; i++)
			texts[i] = in.readUTF();
		// A new script starts: no choice, no dialog, no replies left from an abandoned one.
		lastChoice = -1;
		waiting = false;
		scriptReplies.removeAllElements();
	}

	/** Text form of the records: 24 hex digits each. The boolean is not used. */
	public static String join(Enumeration e, boolean b)
	{
		String hex = "0123456789abcdef";
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements()) {
			byte[] data = ((Logger) e.nextElement()).toBytes();
			for (int i = 0; i < data.length; i++) {
				sb.append(hex.charAt((data[i] >> 4) & 15));
				sb.append(hex.charAt(data[i] & 15));
			}
		}
		return sb.toString();
	}

	public static String joinVector(Vector v)
	{
		return join(v.elements(), false);
	}

	/** outQueue in text form, for &d= (not cleared here). */
	public static String encodeQueue(boolean b)
	{
		return join(outQueue.elements(), b);
	}

	public static void clear()
	{
		outQueue.removeAllElements();
	}

	/** Play a record locally: map playback (playMap) or battle replay (replayBattle). */
	public static void enqueue(Logger l)
	{
		pending.addElement(l);
	}

	/** Reply to script step `step`; the server knows the step type, so kind is not sent. */
	public static Logger makeReply(byte step, byte kind, int value)
	{
		return new Logger((byte) 15, GameConfig.playerId, (short) 17, (short) step, value);
	}

	/**
	 * Before packets 13 and 32/37 and at the main menu. The running script and its replies are
	 * kept: a script outlives its battle step and the map reload after it (state 14 returns 271,
	 * state 15 drops it when the map changed); the main menu clears the script itself.
	 */
	public static void reset()
	{
		clearQueues();
		shown = null;
		showTicks = 0;
		stepTimes.clear();
	}

	public static void clearQueues()
	{
		pending.removeAllElements();
		outQueue.removeAllElements();
		pendingQueue.removeAllElements();
	}

	/**
	 * Battle replay, called every battle frame: every 8th call the shown record ends and the next
	 * one of pending is applied (21: target slot arg gets value added to its hp and blinks; 22: the
	 * unit in slot target leaves the battle).
	 */
	public static void replayBattle()
	{
		if (showTicks > 0) {
			showTicks--;
			return;
		}
		if (shown != null) {
			if (shown.type == 21 && shown.arg >= 0 && shown.arg < AppConfig.units.length && AppConfig.units[shown.arg] != null)
				AppConfig.units[shown.arg].blink = 0;
			shown = null;
		}
		if (pending.isEmpty())
			return;
		Logger l = (Logger) pending.elementAt(0);
		pending.removeElementAt(0);
		if (l.type == 21) {
			AppConfig a;
			if (l.arg >= 0 && l.arg < AppConfig.units.length && (a = AppConfig.units[l.arg]) != null) {
				a.hp += l.value;
				if (a.hp < 0)
					a.hp = 0;
				if (a.maxHp > 0 && a.hp > a.maxHp)
					a.hp = a.maxHp;
				a.blink = 1;
			}
		}
		else if (l.type == 22) {
			if (l.target >= 0 && l.target < AppConfig.units.length)
				AppConfig.units[l.target] = null;
		}
		else {
			// Other records (map leftovers) are not shown.
			return;
		}
		shown = l;
		showTicks = 7;
	}

	/** Every 100th map tick: chat bubbles older than 5 s go. */
	public static void dropOldBubbles()
	{
		long now = System.currentTimeMillis();
		for (int i = AppConfig.chatBubbles.size() - 1; i >= 0; i--) {
			String[] b = (String[]) AppConfig.chatBubbles.elementAt(i);
			if (b.length < 3 || now - Long.parseLong(b[2]) > 5000L)
				AppConfig.chatBubbles.removeElementAt(i);
		}
	}

	/**
	 * Runs the NPC script. -1 while a step dialog waits for its choice (Dialog.selectedIndex < 0),
	 * otherwise runs steps until one needs the player (-1) or ends: 0x04 after a battle step
	 * (the script then stands at the next step), or the END step's value (0x10 end, 0x40 end and
	 * open the warehouse, 0x02 end and switch map, 0x04 poll now).
	 */
	public static int runScript()
	{
		if (script == null || scriptPos < 0)
			return -1;
		if (waiting) {
			if (Dialog.selectedIndex < 0) {
				// The dialog went away without a choice (the map was left and entered again).
				if (Dialog.activeDialog == null && scriptPos < script.length)
					showStep(script[scriptPos]);
				return -1;
			}
			if (script[scriptPos].type == 2) {
				lastChoice = Dialog.selectedIndex;
				scriptReplies.addElement(makeReply((byte) scriptPos, (byte) 2, lastChoice));
			}
			waiting = false;
			Dialog.activeDialog = null;
			scriptPos++;
		}
		while (scriptPos < script.length) {
			Logger s = script[scriptPos];
			switch (s.type) {
				case 1:
				case 2:
					showStep(s);
					return -1;
				case 18:
				case 19:
					if (s.arg == -1 || s.arg == lastChoice)
						pendingQueue.addElement(new Logger((byte) 15, GameConfig.playerId, (short) s.type, s.arg, s.value));
					break;
				case 11:
					outQueue.addElement(new Logger((byte) 11, GameConfig.playerId, (short) 0, (short) 0, s.value));
					scriptPos++;
					return 0x04;
				case 20:
					script = null;
					scriptPos = -1;
					return s.value;
				default:
					break;
			}
			scriptPos++;
		}
		// Ran off the end without an END step.
		script = null;
		scriptPos = -1;
		return 0x10;
	}

	/** Shows a SAY (1) or ASK (2) step as the step dialog. */
	static void showStep(Logger s)
	{
		String[] rows;
		if (s.type == 1) {
			rows = new String[] { "确认" };
		}
		else {
			rows = new String[s.sub];
			for (int i = 0; i < rows.length; i++)
				rows[i] = text(s.arg + 1 + i);
		}
		Dialog.activeDialog = new Dialog(-1, -1, -1, -1, rows, null, -1, -1, -1, -1, new String[] { text(s.arg) });
		Dialog.selectedIndex = -1;
		waiting = true;
	}

	static String text(int i)
	{
		return i >= 0 && i < texts.length ? texts[i] : "";
	}

	/**
	 * Map playback, every map frame: plays the records of pending whose unit may act, in order
	 * per unit. Returns 2 when the own unit leaves the map (reload), 4 when the own leader starts
	 * a battle.
	 */
	public static int playMap()
	{
		int flags = 0;
		AppConfig self = AppConfig.self;
		Vector blocked = null;
		for (int i = 0; i < pending.size(); ) {
			Logger l = (Logger) pending.elementAt(i);
			Integer id = new Integer(l.target);
			if (blocked != null && blocked.contains(id)) {
				i++;
				continue;
			}
			AppConfig a = unitOf(l.target);
			if ((l.type == 2 || l.type == 3) && a != null && !canAct(a)) {
				// Later records of this unit wait behind this one.
				if (blocked == null)
					blocked = new Vector();
				blocked.addElement(id);
				i++;
				continue;
			}
			pending.removeElementAt(i);
			switch (l.type) {
				case 2:
				case 3:
					if (a != null)
						walk(a, (byte) l.value, l.type == 2);
					break;
				case 19:
					if (a != null)
						a.facing = l.value;
					break;
				case 4:
					if (l.refs != null) {
						for (int k = 0; k < l.refs.length; k++) {
							if (l.refs[k] == null)
								continue;
							if (self != null && l.refs[k].id == self.id)
								flags |= 2;
							else
								removeUnit(l.refs[k]);
						}
					}
					else if (self != null && l.target == self.id) {
						flags |= 2;
					}
					else if (a != null) {
						removeUnit(a);
					}
					break;
				case 32:
					joinTeam(a, unitOf(l.value));
					break;
				case 8:
					leaveTeam(a);
					break;
				case 33:
					leaveTeam(unitOf(l.value));
					break;
				case 11:
					if (self != null && self.isFollower() && self.team != null && self.team.id == l.target)
						flags |= 4;
					break;
				default:
					break;
			}
		}
		return flags;
	}

	static AppConfig unitOf(int id)
	{
		if (AppConfig.self != null && AppConfig.self.id == id)
			return AppConfig.self;
		return AppConfig.findById(id);
	}

	/**
	 * A turn, or a step of one tile in dir unless the map blocks it. A leader's members follow,
	 * each into the tile the one before it left. The own unit's step is reported to GameCanvas.
	 */
	static void walk(AppConfig a, byte dir, boolean step)
	{
		Long now = new Long(System.currentTimeMillis());
		stepTimes.put(new Integer(a.id), now);
		a.direction = dir;
		if (!step)
			return;
		if (GameState.instance != null && !GameState.instance.canMove(a, dir))
			return;
		int px = a.x, py = a.y;
		byte[] to = GameConfig.tileInFront(a.x, a.y, dir);
		a.x = to[0];
		a.y = to[1];
		a.frame = (byte) (1 - a.frame);
		pendingStep++;
		if (a == AppConfig.self) {
			a.stepped = true;
			a.stepX = (byte) a.x;
			a.stepY = (byte) a.y;
		}
		if (a.team != a || a.members == null)
			return;
		for (int i = 0; i < a.members.size(); i++) {
			AppConfig m = (AppConfig) a.members.elementAt(i);
			int mx = m.x, my = m.y;
			if (mx == px && my == py)
				break;
			m.direction = (byte) (px > mx ? 1 : px < mx ? 3 : py > my ? 2 : 0);
			m.x = px;
			m.y = py;
			m.frame = (byte) (1 - m.frame);
			stepTimes.put(new Integer(m.id), now);
			px = mx;
			py = my;
		}
	}

	static void removeUnit(AppConfig a)
	{
		AppConfig.players.remove(new Integer(a.id));
		if (a.name != null)
			AppConfig.playerIndex.remove(a.name);
	}

	/** member joins leader's team. */
	static void joinTeam(AppConfig leader, AppConfig member)
	{
		if (leader == null || member == null || leader == member)
			return;
		if (member.team != null && member.team != leader)
			leaveTeam(member);
		leader.team = leader;
		if (leader.members == null)
			leader.members = new Vector();
		if (!leader.members.contains(member))
			leader.members.addElement(member);
		member.team = leader;
	}

	/** a leaves its team; a leader leaving breaks the team up, as does the last member leaving. */
	static void leaveTeam(AppConfig a)
	{
		AppConfig leader;
		if (a == null || (leader = a.team) == null)
			return;
		a.team = null;
		if (leader != a) {
			if (leader.members != null)
				leader.members.removeElement(a);
			if (leader.members != null && !leader.members.isEmpty())
				return;
		}
		if (leader.members != null) {
			for (int i = 0; i < leader.members.size(); i++)
				((AppConfig) leader.members.elementAt(i)).team = null;
			leader.members.removeAllElements();
		}
		leader.team = null;
	}

	/** Battle records left to replay, plus 1 while one is shown; plays as well (state 23 only calls this). */
	public static int pendingCount()
	{
		replayBattle();
		return pending.size() + (shown != null ? 1 : 0);
	}

	/** The unit finished its last step at least 150 ms ago. */
	public static boolean canAct(AppConfig a)
	{
		if (a == null)
			return false;
		Long t = (Long) stepTimes.get(new Integer(a.id));
		return t == null || System.currentTimeMillis() - t.longValue() >= STEP_TIME;
	}

	/** Adds a line to the message log (last 5 lines kept); "name: text" of a unit on the map also makes a chat bubble. */
	public static void addMessage(String s)
	{
		if (s == null)
			return;
		Logger l = new Logger((byte) 0, 0, 0);
		l.text = s;
		messages.addElement(l);
		int n = 0;
		for (int i = 0; i < messages.size(); i++)
			if (((Logger) messages.elementAt(i)).text != null)
				n++;
		while (n > 5) {
			if (((Logger) messages.elementAt(0)).text != null)
				n--;
			messages.removeElementAt(0);
		}
		int colon = s.indexOf(": ");
		if (colon > 0 && !GameState.textOnly) {
			String name = s.substring(0, colon);
			if (AppConfig.findByName(name) != null) {
				AppConfig.chatBubbles.addElement(new String[] { name, s.substring(colon + 2), String.valueOf(System.currentTimeMillis()) });
				while (AppConfig.chatBubbles.size() > 3)
					AppConfig.chatBubbles.removeElementAt(0);
			}
		}
	}

	public static void notify(String s)
	{
		addMessage(s);
	}

	/** On entering a map: empty log, no bubbles. */
	public static void initScreen()
	{
		messages.removeAllElements();
		AppConfig.chatBubbles.removeAllElements();
	}
}
