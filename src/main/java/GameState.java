import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
	public static int mapId, dataMapId = -1;
	public static AppConfig player;
	public static boolean restored, syncDisabled, encountersOff, showDetails, highDisplay, unlimitedActions;
	public static Hashtable loadedMaps = new Hashtable();
	public static Object mapData, pending;
	public static String mapNotice;
	public static Hashtable imageCache = new Hashtable();

	public byte[][] mapTiles;
	public byte[] encounterRates;
	public Object mapObjects;

	public GameState() { }
	public static Image readImage(DataInputStream in) throws java.io.IOException { return null; }
	public static Image loadImage(String name) { return null; }
	public static void drawText(Graphics g, int rgb, String s, int x, int y, int anchor) { }
	public static void drawFrame(Graphics g) { }
	public static void resetGraphics(Graphics g) { }
	public static void init(Graphics g) { }
	public static void drawHud(Graphics g) { }
	public void drawBackground(Graphics g) { }
	public void drawStatus(Graphics g, char prefix, boolean busy) { }
	public void drawMap(Graphics g) { }
	public void drawOverlay(Graphics g) { }
	public void drawUnits(Graphics g, byte cursorSlot) { }
	public void drawIndicator(Graphics g, int rgb, int x, int y, int w, int h, int tick) { }
	public void drawAvatar(Graphics g, AppConfig a) { }
	public void paintMap(Graphics g) { }
	public void paintObjects(Graphics g) { }
	public byte[] triggerAt(byte x, byte y) { return null; }
	public boolean canMove(AppConfig a, byte dir) { return false; }
	public boolean readPlayers(DataInputStream in, boolean battle) throws java.io.IOException { return false; }
	public void readMap(DataInputStream in) throws java.io.IOException { }
	public void readObjects(DataInputStream in) throws java.io.IOException { }
	public void loadMap(byte[] data) { }
	public void loadObjects(byte[] data) { }
}
