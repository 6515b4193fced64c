import java.io.DataInputStream;
import java.util.Hashtable;

public final class Item2
{
	public static Hashtable bag = new Hashtable();
	public static Hashtable shop = new Hashtable();
	public static Hashtable all = new Hashtable();
	public static String[] typeNames = new String[13];
	public static String[] categoryNames = new String[6];
	public static int[] categoryCounts = new int[6];

	public int id;
	public byte itemId;
	public String name, desc;
	public byte count, sellCount;
	public int price;
	public byte kind;

	public static Item2 get(int id) { return null; }
	public static Item2 findById(int slot) { return null; }
	public static Item2 findByCode(int id) { return null; }
	public static byte typeOf(int id) { return 0; }
	public static int groupOf(int id) { return 0; }
	public static String encode(Hashtable items) { return ""; }
	public static Item2 read(DataInputStream in) throws java.io.IOException { return null; }
}
