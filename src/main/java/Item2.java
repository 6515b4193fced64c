import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An item or skill: a bag entry, a stall entry or a known template, and the tables of them.
 *
 * ITEM record (big-endian):
 *   byte slot; short id (template); byte kind (type 0..12); UTF name; UTF desc; byte count;
 *   int price; byte equipped (1 = equipped)
 * encode(): "slot.sellCount.price," for every item with sellCount > 0, "" if none.
 */
public final class Item2
{
	// own bag: Integer(slot) -> item, 30 slots
	public static Hashtable bag = new Hashtable();
	// the viewed stall: Integer(slot) -> item
	public static Hashtable shop = new Hashtable();
	// known items and skills: Integer(template id) -> item (a bag item replaces the template)
	public static Hashtable all = new Hashtable();
	public static String[] typeNames = { "其他", "材料", "任务物品", "技能", "武器", "防具", "药品", "战斗用品", "杂物", "宝石", "卷轴", "饰品", "坐骑" };
	public static String[] categoryNames = { "全部", "装备", "消耗品", "技能", "其他", "全部物品" };
	public static int[] categoryCounts = new int[6];

	public int id;
	public byte slot;
	public String name, desc;
	public byte count, sellCount;
	public int price;
	public byte kind;
	public boolean equipped;

	public static Item2 get(int id)
	{
		return (Item2) all.get(new Integer(id));
	}

	// bag entry by slot
	public static Item2 findBySlot(int slot)
	{
		return (Item2) bag.get(new Integer(slot));
	}

	// first bag entry holding the template id
	public static Item2 findByTemplate(int id)
	{
		Enumeration e = bag.elements();
		while (e.hasMoreElements())
		{
			Item2 it = (Item2) e.nextElement();
			if (it.id == id)
				return it;
		}
		return null;
	}

	public static byte typeOf(int id)
	{
		Item2 it = get(id);
		return it == null ? 0 : it.kind;
	}

	// inventory group: 1 equipment, 2 consumables, 3 skills, 4 other
	public static int groupOf(int id)
	{
		switch (typeOf(id))
		{
		case 4:
		case 5:
		case 11:
		case 12:
			return 1;
		case 6:
		case 7:
			return 2;
		case 3:
			return 3;
		default:
			return 4;
		}
	}

	// items per group of the bag (1..4), after the bag is read
	static void countGroups()
	{
		for (int i = 0; i < categoryCounts.length; i++)
			categoryCounts[i] = 0;
		Enumeration e = bag.elements();
		while (e.hasMoreElements())
			categoryCounts[groupOf(((Item2) e.nextElement()).id)]++;
	}

	public static String encode(Hashtable items)
	{
		StringBuffer sb = new StringBuffer();
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			Item2 it = (Item2) e.nextElement();
			if (it.sellCount > 0)
				sb.append(it.slot).append('.').append(it.sellCount).append('.').append(it.price).append(',');
		}
		return sb.toString();
	}

	// one ITEM record; an unknown template is registered in all
	public static Item2 read(DataInputStream in) throws IOException
	{
		Item2 it = new Item2();
		it.slot = in.readByte();
		it.id = in.readShort();
		it.kind = in.readByte();
		it.name = in.readUTF();
		it.desc = in.readUTF();
		it.count = in.readByte();
		it.price = in.readInt();
		it.equipped = in.readByte() == 1;
		Integer key = new Integer(it.id);
		if (all.get(key) == null)
			all.put(key, it);
		return it;
	}
}
