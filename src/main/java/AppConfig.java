import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A unit (own character, other players, monsters, NPCs; on the map and in battle) and the static
 * tables around it: the map's unit table, the battle's 20 slots and the own character's data.
 *
 * UNIT record (all big-endian):
 *   int id; UTF name; UTF guild; UTF title; byte raceGender; short level; short profession;
 *   int flags; byte x; byte y; byte direction; int hp; int maxHp; int mp; int maxMp; int honor;
 *   short imageId; int leaderId (0 = no team); int partnerId (0 = none); int arenaId (0 = none)
 * read(in, onMap, selfId):  short n; n x UNIT  (battle: each UNIT followed by byte slot)
 * readUnits (packet 12):    short n; n x UNIT
 * readMapObjects (27):      short n; n x UNIT  (the NPCs of the map)
 * readExtra (own block):    int money; int exp; int expNext; short strength; short agility;
 *   short stamina; short wisdom; short warehouseUsed; short warehouseCapacity; byte mailCount;
 *   byte nBag; nBag x ITEM (the bag); byte nKnown; nKnown x ITEM (known templates);
 *   5 x short skillSlots (template ids, -1 empty)
 * readUpdates:              byte n; n x (int unitId; int hp; int mp; short level)
 */
public final class AppConfig
{
	public static AppConfig self;
	public static Hashtable players = new Hashtable();
	public static Hashtable playerIndex = new Hashtable();
	public static AppConfig[] units = new AppConfig[20];
	public static boolean switching, mailNotified, dataReady, battleActive;
	public static int mailCount, money, exp, expNext, strength, agility, stamina, wisdom, totalExperience, pageIndex, tickCount;
	public static byte[] skillSlots = { -1, -1, -1, -1, -1 };
	public static byte[] skillHotkeys = { -1, -1, -1 };
	public static int[] itemHotkeys = { -1, -1, -1 };
	public static int[] usableItemIds;
	public static short battleFlags;
	public static long lastTradeTime;
	public static Vector chatBubbles = new Vector();
	public static byte serverFlag;

	public int id;
	public String name, title, summary = "", guild;
	public int flags, x, y;
	public byte direction, action, status;
	public Vector members;
	public AppConfig team, partner;
	public int slot = -1, facing = -1;
	// the own unit stepped onto (stepX, stepY), which GameCanvas checks for a trigger
	public boolean stepped;
	public byte stepX, stepY;
	public int arenaId, level, hp, maxHp, mp, maxMp, honor, profession, raceGender;
	public byte pose, frame;
	public int blink, speed;
	public short look, imageId;
	public int pendingAction;
	// team and partner ids from the wire; team/partner are linked from them
	int leaderId, partnerId;

	public AppConfig() { }

	// drops every unit; self is left to the caller
	public static void clearAll()
	{
		players.clear();
		playerIndex.clear();
		for (int i = 0; i < units.length; i++)
			units[i] = null;
	}

	// one UNIT record
	private static AppConfig readUnit(DataInputStream in) throws IOException
	{
		AppConfig u = new AppConfig();
		u.id = in.readInt();
		u.readFields(in);
		return u;
	}

	// the UNIT record after the id; position and direction go to x/y/direction
	private void readFields(DataInputStream in) throws IOException
	{
		name = in.readUTF();
		guild = in.readUTF();
		title = in.readUTF();
		raceGender = in.readByte();
		level = in.readShort();
		profession = in.readShort();
		flags = in.readInt();
		x = in.readByte();
		y = in.readByte();
		direction = in.readByte();
		hp = in.readInt();
		maxHp = in.readInt();
		mp = in.readInt();
		maxMp = in.readInt();
		honor = in.readInt();
		imageId = in.readShort();
		leaderId = in.readInt();
		partnerId = in.readInt();
		arenaId = in.readInt();
		setLook();
	}

	private void setLook()
	{
		look = (short) (raceGender % 2 + 2 * ((raceGender / 2) % 4));
	}

	private static void put(AppConfig u)
	{
		players.put(new Integer(u.id), u);
		playerIndex.put(u.name, u);
	}

	public static void read(DataInputStream in, boolean onMap, int selfId) throws IOException
	{
		if (onMap)
		{
			keepLinks();
			int n = in.readShort();
			for (int i = 0; i < n; i++)
			{
				int id = in.readInt();
				// the own unit is read into the same object, so references to it stay valid
				AppConfig u = self != null && self.id == id ? self : new AppConfig();
				u.id = id;
				u.readFields(in);
				if (u.id == selfId)
					self = u;
				put(u);
			}
			link(players.elements());
			return;
		}
		// battle: units[slot]
		for (int i = 0; i < units.length; i++)
			units[i] = null;
		if (self != null)
			self.slot = -1;
		Vector fresh = new Vector();
		int n = in.readShort();
		for (int i = 0; i < n; i++)
		{
			AppConfig u = readUnit(in);
			byte s = in.readByte();
			u.slot = s;
			if (u.id == selfId && self != null)
			{
				self.hp = u.hp;
				self.mp = u.mp;
				self.maxHp = u.maxHp;
				self.maxMp = u.maxMp;
				self.slot = s;
				self.flags = u.flags;
				u = self;
			}
			else
			{
				if (u.id == selfId)
					self = u;
				fresh.addElement(u);
			}
			if (s >= 0 && s < units.length)
				units[s] = u;
		}
		link(fresh.elements());
	}

	public static void readExtra(DataInputStream in) throws IOException
	{
		money = in.readInt();
		exp = in.readInt();
		expNext = in.readInt();
		strength = in.readShort();
		agility = in.readShort();
		stamina = in.readShort();
		wisdom = in.readShort();
		GameCanvas.warehouseUsed = in.readShort();
		GameCanvas.warehouseCapacity = in.readShort();
		mailCount = in.readByte();
		// old bag items stay in Item2.all as templates, owning none
		Enumeration e = Item2.bag.elements();
		while (e.hasMoreElements())
			((Item2) e.nextElement()).count = 0;
		Item2.bag.clear();
		int n = in.readByte() & 0xFF;
		for (int i = 0; i < n; i++)
		{
			Item2 it = Item2.read(in);
			Item2.bag.put(new Integer(it.slot), it);
			Item2.all.put(new Integer(it.id), it);
		}
		n = in.readByte() & 0xFF;
		for (int i = 0; i < n; i++)
			Item2.read(in);
		for (int i = 0; i < 5; i++)
			skillSlots[i] = (byte) in.readShort();
		dataReady = true;
		Item2.countGroups();
	}

	public static void rebuild(boolean b)
	{
		keepLinks();
		link(players.elements());
	}

	public static void refreshAll()
	{
		keepLinks();
		link(players.elements());
		Enumeration e = players.elements();
		while (e.hasMoreElements())
			((AppConfig) e.nextElement()).setLook();
	}

	// Records played since the last read may have changed team/partner links: take the ids from the
	// links so that relinking keeps them.
	private static void keepLinks()
	{
		Enumeration e = players.elements();
		while (e.hasMoreElements())
		{
			AppConfig u = (AppConfig) e.nextElement();
			u.leaderId = u.team == null ? 0 : u.team.id;
			if (u.partner != null)
				u.partnerId = u.partner.id;
		}
	}

	// links team, members and partner among the given units from leaderId / partnerId
	private static void link(Enumeration pool)
	{
		Hashtable byId = new Hashtable();
		while (pool.hasMoreElements())
		{
			AppConfig u = (AppConfig) pool.nextElement();
			byId.put(new Integer(u.id), u);
			u.members = null;
		}
		Enumeration e = byId.elements();
		while (e.hasMoreElements())
		{
			AppConfig u = (AppConfig) e.nextElement();
			u.team = u.leaderId == 0 ? null : (AppConfig) byId.get(new Integer(u.leaderId));
			u.partner = u.partnerId == 0 ? null : (AppConfig) byId.get(new Integer(u.partnerId));
		}
		e = byId.elements();
		while (e.hasMoreElements())
		{
			AppConfig u = (AppConfig) e.nextElement();
			if (u.team == null)
				continue;
			if (u.team.members == null)
				u.team.members = new Vector();
			if (u.team != u)
				u.team.members.addElement(u);
		}
	}

	// packet 12: updates or inserts each unit; the array is in wire order
	public static AppConfig[] readUnits(DataInputStream in) throws IOException
	{
		keepLinks();
		int n = in.readShort();
		AppConfig[] list = new AppConfig[n < 0 ? 0 : n];
		for (int i = 0; i < n; i++)
		{
			AppConfig u = readUnit(in);
			AppConfig old = (AppConfig) players.get(new Integer(u.id));
			if (self != null && u.id == self.id)
			{
				// own unit: never its position
				old = self;
				old.hp = u.hp;
				old.maxHp = u.maxHp;
				old.mp = u.mp;
				old.maxMp = u.maxMp;
				old.flags = u.flags;
				old.level = u.level;
				old.leaderId = u.leaderId;
				old.partnerId = u.partnerId;
				old.arenaId = u.arenaId;
				put(old);
			}
			else if (old != null)
			{
				// a known unit keeps its position: the step records move it
				old.name = u.name;
				old.guild = u.guild;
				old.title = u.title;
				old.raceGender = u.raceGender;
				old.level = u.level;
				old.profession = u.profession;
				old.flags = u.flags;
				old.hp = u.hp;
				old.maxHp = u.maxHp;
				old.mp = u.mp;
				old.maxMp = u.maxMp;
				old.honor = u.honor;
				old.imageId = u.imageId;
				old.leaderId = u.leaderId;
				old.partnerId = u.partnerId;
				old.arenaId = u.arenaId;
				old.setLook();
				put(old);
			}
			else
			{
				put(u);
				old = u;
			}
			list[i] = old;
		}
		link(players.elements());
		return list;
	}

	// packet 27: the NPCs of the map replace the old ones
	public static void readMapObjects(DataInputStream in) throws IOException
	{
		keepLinks();
		Vector old = new Vector();
		Enumeration e = players.elements();
		while (e.hasMoreElements())
		{
			AppConfig u = (AppConfig) e.nextElement();
			if (u.id < 100)
				old.addElement(u);
		}
		for (int i = 0; i < old.size(); i++)
		{
			AppConfig u = (AppConfig) old.elementAt(i);
			players.remove(new Integer(u.id));
			if (playerIndex.get(u.name) == u)
				playerIndex.remove(u.name);
		}
		int n = in.readShort();
		for (int i = 0; i < n; i++)
			put(readUnit(in));
		link(players.elements());
	}

	// after the reward items: hp, mp and level of known units; reads to the end
	public static void readUpdates(DataInputStream in) throws IOException
	{
		int n = in.readByte();
		for (int i = 0; i < n && in.available() >= 14; i++)
		{
			int uid = in.readInt();
			int h = in.readInt();
			int m = in.readInt();
			short lv = in.readShort();
			for (int k = 0; k < units.length; k++)
				if (units[k] != null && units[k].id == uid)
					units[k].setStats(h, m, lv);
			AppConfig u = (AppConfig) players.get(new Integer(uid));
			if (u != null)
				u.setStats(h, m, lv);
			if (self != null && self.id == uid)
				self.setStats(h, m, lv);
		}
		while (in.available() > 0)
			in.skip(in.available());
	}

	private void setStats(int h, int m, int lv)
	{
		hp = h;
		mp = m;
		level = lv;
	}

	public static AppConfig findById(int id)
	{
		AppConfig u = (AppConfig) players.get(new Integer(id));
		if (u == null && self != null && self.id == id)
			u = self;
		return u;
	}

	public static AppConfig findByName(String name)
	{
		if (name == null)
			return null;
		AppConfig u = (AppConfig) playerIndex.get(name);
		// units removed from the map by played records may still be in the index
		if (u != null && players.get(new Integer(u.id)) != u)
			return null;
		return u;
	}

	// a unit other than the own one on the tile; one with the flag bit first
	private static AppConfig unitAt(byte x, byte y, int flag)
	{
		AppConfig found = null;
		Enumeration e = players.elements();
		while (e.hasMoreElements())
		{
			AppConfig u = (AppConfig) e.nextElement();
			if (u == self || u.x != x || u.y != y)
				continue;
			if ((u.flags & flag) != 0)
				return u;
			if (found == null)
				found = u;
		}
		return found;
	}

	// stall check (0x80)
	public static AppConfig findStallAt(byte x, byte y)
	{
		return unitAt(x, y, 0x80);
	}

	// arena check (4)
	public static AppConfig findArenaAt(byte x, byte y)
	{
		return unitAt(x, y, 4);
	}

	// a follower: in a team but not its leader
	public boolean isFollower()
	{
		return team != null && team != this;
	}

	public boolean isTeamLeader()
	{
		return team == this;
	}

	public boolean canJoinTeam()
	{
		return team == null;
	}

	// false when in any team ("[队]")
	public boolean hasNoTeam()
	{
		return team == null;
	}

	// consumables, and skills for equipping
	public boolean canUse(Item2 item)
	{
		return item != null && (item.kind == 6 || item.kind == 7 || item.kind == 3);
	}

	public boolean canEquip(int kind, byte slot)
	{
		return kind == 3 || kind == 4 || kind == 5 || kind == 11 || kind == 12;
	}

	/**
	 * Equip/unequip toggle. A skill goes in or out of skillSlots (null and lastError "skillmax"
	 * when five are set). Equipment: one per kind; returns the other item of the kind that was
	 * taken off, else the item itself; null when the item cannot be equipped.
	 */
	public Item2 toggleEquip(Item2 item)
	{
		if (item == null)
			return null;
		if (item.kind == 3)
		{
			int free = -1;
			for (int i = 0; i < skillSlots.length; i++)
			{
				if (skillSlots[i] != -1 && skillSlots[i] == item.id)
				{
					skillSlots[i] = -1;
					return item;
				}
				if (free < 0 && skillSlots[i] == -1)
					free = i;
			}
			if (free < 0)
			{
				GameConfig.lastError = "skillmax";
				return null;
			}
			skillSlots[free] = (byte) item.id;
			return item;
		}
		if (!canEquip(item.kind, item.slot))
			return null;
		if (item.equipped)
		{
			item.equipped = false;
			return item;
		}
		Item2 other = null;
		Enumeration e = Item2.bag.elements();
		while (e.hasMoreElements())
		{
			Item2 it = (Item2) e.nextElement();
			if (it != item && it.kind == item.kind && it.equipped)
			{
				it.equipped = false;
				other = it;
			}
		}
		item.equipped = true;
		return other != null ? other : item;
	}

	// a skill in skillSlots, or the bag item in that slot worn
	public boolean isEquipped(int templateId, byte slot)
	{
		Item2 it = Item2.findBySlot(slot);
		if (it != null && it.id == templateId && it.equipped)
			return true;
		for (int i = 0; i < skillSlots.length; i++)
			if (skillSlots[i] != -1 && skillSlots[i] == templateId)
				return true;
		return false;
	}

	public int faction()
	{
		return (raceGender / 2) % 2;
	}
}
