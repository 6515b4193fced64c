import javax.microedition.lcdui.Graphics;

public final class Dialog
{
	public static Dialog activeDialog;
	public static int selectedIndex = -1;
	public static String pendingChatText;
	public int focusIndex, itemCount, mode;

	public Dialog(int x, int y, int w, int h, String[] rows, int[] values, int tx, int ty, int tw, int th, String[] texts) { }
	public Dialog(String[] rows, int[] values, String[] texts) { this(-1, -1, -1, -1, rows, values, -1, -1, -1, -1, texts); }
	public void setFocus(int row) { }
	public int handleKey(int key, int heldKey) { return -1; }
	public void paint(Graphics g) { }
}
