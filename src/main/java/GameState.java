import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map the player walks on, and the drawing of every game screen (map, battle, HUD, log).
 * GameCanvas keeps one instance (gameData, also GameState.instance); flags and images are static.
 * Only Graphics primitives are used; units are coloured boxes, the map is coloured squares.
 *
 * Packet 13, after AppConfig.read: readPlayers(in, false):
 *   int mapId; byte hasMap; then the AppConfig.readExtra block. When hasMap != 0 it goes on:
 * readMap(in):
 *   byte w; byte h; h x w bytes tiles [row][col] (low 7 bits terrain 0..15: 0 grass, 1 road, 2 sand,
 *   3 forest, 4 water (blocked), 5 wall (blocked), 6 floor, ...; bit 7 = blocked);
 *   byte n; n x byte encounter rate in percent per terrain index
 * readObjects(in), the triggers:
 *   short n; n x (byte x; byte y; byte kind; byte mode; byte id; byte arg)
 *   kind low nibble: 2 teleport (id = target map, arg = entry), 3 script on key 5 (id = script id),
 *   4 script on stepping (id = script id)
 * Packet 32/37: readPlayers(in, true): byte unlimitedActions.
 * loadMap(bytes):     UTF mapName; UTF notice
 * loadObjects(bytes): short n; n x (byte x; byte y; byte kind) decorations: 1 tree, 2 house, 3 rock
 *                     (all block movement)
 * readImage(in):      short len; len bytes PNG
 */
public final class GameState
{
	public static GameState instance;
	public static int mapId, dataMapId = -1;
	// own unit for drawing (set by GameCanvas)
	public static AppConfig player;
	public static boolean restored, syncDisabled, encountersOff, unlimitedActions;
	// "文字显示": true hides the chat bubbles
	public static boolean textOnly;
	// "高显模式": larger HUD with numbers, hp numbers in battle
	public static boolean highDisplay;
	// map id -> Object[] {tiles, rates, triggers, decorations} of every map the client holds
	public static Hashtable loadedMaps = new Hashtable();
	public static Object mapData, pending;
	public static String mapNotice;
	public static Hashtable imageCache = new Hashtable();

	public byte[][] mapTiles;
	public byte[] encounterRates;
	// decorations, byte[3] {x, y, kind}
	public Vector mapObjects;
	// triggers, byte[6] {x, y, kind, mode, id, arg}
	private Vector triggers;
	// entry of the current map in loadedMaps
	private Object[] held = new Object[4];

	private static final int TILE = 16;
	private static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };
	private static final int[] TERRAIN = { 0x3C8C3C, 0xB4A078, 0xDCC88C, 0x1E5A1E, 0x2850B4, 0x505050, 0x8C6E50, 0xE6E6F0,
		0x6E8C3C, 0x785A3C, 0xA0A0A0, 0x4682B4, 0x8C3C3C, 0x3C3C6E, 0xC8B43C, 0x646464 };
	private static final int[] RACE = { 0xC03C3C, 0x3C64C8, 0x3CA03C, 0xA03CA0 };
	private static final String[] MODES = { "！", "？", "…", "♪" };
	private static final int TL = Graphics.TOP | Graphics.LEFT, BL = Graphics.BOTTOM | Graphics.LEFT,
		BC = Graphics.BOTTOM | Graphics.HCENTER;
	private static Font smallFont;

	public GameState()
	{
		instance = this;
	}

	/* ------------------------------ sizes ------------------------------ */

	static int sw()
	{
		return GameConfig.screenWidth > 0 ? GameConfig.screenWidth : 176;
	}

	static int sh()
	{
		return GameConfig.screenHeight > 0 ? GameConfig.screenHeight : 176;
	}

	static Font font()
	{
		return GameConfig.font != null ? GameConfig.font : Font.getDefaultFont();
	}

	private static Font small()
	{
		if (smallFont == null)
		{
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return smallFont;
	}

	/* ------------------------------ readers ------------------------------ */

	public boolean readPlayers(DataInputStream in, boolean battle) throws java.io.IOException
	{
		if (battle)
		{
			unlimitedActions = in.readByte() != 0;
			return true;
		}
		mapId = in.readInt();
		// back on the map: the last battle's outcome is spent (packet 37 goes to 24 while it is set)
		GameConfig.battleOutcome = -1;
		boolean hasMap = in.readByte() != 0;
		AppConfig.readExtra(in);
		Integer key = new Integer(mapId);
		held = (Object[]) loadedMaps.get(key);
		if (held == null)
		{
			held = new Object[4];
			loadedMaps.put(key, held);
		}
		// the held map; readMap/readObjects replace its parts when the map is sent
		mapTiles = (byte[][]) held[0];
		encounterRates = (byte[]) held[1];
		triggers = (Vector) held[2];
		mapObjects = (Vector) held[3];
		return hasMap;
	}

	public void readMap(DataInputStream in) throws java.io.IOException
	{
		int w = in.readByte() & 0xFF;
		int h = in.readByte() & 0xFF;
		mapTiles = new byte[h][w];
		for (int r = 0; r < h; r++)
		{
			in.readFully(mapTiles[r]);
		}
		encounterRates = new byte[in.readByte() & 0xFF];
		in.readFully(encounterRates);
		held[0] = mapTiles;
		held[1] = encounterRates;
	}

	public void readObjects(DataInputStream in) throws java.io.IOException
	{
		int n = in.readShort();
		triggers = new Vector();
		for (int i = 0; i < n; i++)
		{
			byte[] t = new byte[6];
			in.readFully(t);
			triggers.addElement(t);
		}
		held[2] = triggers;
	}

	public void loadMap(byte[] data)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			mapData = in.readUTF();
			mapNotice = in.readUTF();
			dataMapId = mapId;
		}
		catch (Exception e)
		{
		}
	}

	public void loadObjects(byte[] data)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int n = in.readShort();
			Vector v = new Vector();
			for (int i = 0; i < n; i++)
			{
				byte[] o = new byte[3];
				in.readFully(o);
				v.addElement(o);
			}
			mapObjects = v;
			held[3] = v;
		}
		catch (Exception e)
		{
		}
	}

	public static Image readImage(DataInputStream in) throws java.io.IOException
	{
		int len = in.readShort();
		if (len <= 0)
		{
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		try
		{
			return Image.createImage(b, 0, len);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/* ------------------------------ map rules ------------------------------ */

	/** The trigger on tile (x, y): {x, y, kind, mode, id, arg}, or null. */
	public byte[] triggerAt(byte x, byte y)
	{
		return find(triggers, x, y);
	}

	private static byte[] find(Vector v, int x, int y)
	{
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				byte[] t = (byte[]) v.elementAt(i);
				if (t[0] == x && t[1] == y)
				{
					return t;
				}
			}
		}
		return null;
	}

	/** The tile in front of the unit is inside the map and blocked neither by terrain nor a decoration. */
	public boolean canMove(AppConfig a, byte dir)
	{
		if (mapTiles == null)
		{
			return false;
		}
		int x = a.x + DX[dir & 3];
		int y = a.y + DY[dir & 3];
		if (y < 0 || y >= mapTiles.length || x < 0 || x >= mapTiles[y].length)
		{
			return false;
		}
		int t = mapTiles[y][x];
		if ((t & 0x80) != 0 || (t & 0x7F) == 4 || (t & 0x7F) == 5)
		{
			return false;
		}
		return find(mapObjects, x, y) == null;
	}

	/* ------------------------------ basic drawing ------------------------------ */

	public static void resetGraphics(Graphics g)
	{
		g.setClip(0, 0, sw(), sh());
		g.setFont(font());
		g.setColor(0xFFFFFF);
	}

	/** Runs on the paint after a screen marked the canvas dirty: a cleared screen and fresh settings. */
	public static void init(Graphics g)
	{
		g.setClip(0, 0, sw(), sh());
		g.setColor(0);
		g.fillRect(0, 0, sw(), sh());
		resetGraphics(g);
	}

	/** Text with a 1-px dark outline. */
	public static void drawText(Graphics g, int rgb, String s, int x, int y, int anchor)
	{
		if (s == null)
		{
			return;
		}
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/** A double border with corner studs; the inside is left as it is. */
	public static void drawFrame(Graphics g)
	{
		int w = sw(), h = sh();
		g.setColor(0x6E5A3C);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(2, 2, w - 5, h - 5);
		g.setColor(0xC8A050);
		g.drawRect(1, 1, w - 3, h - 3);
		g.fillRect(0, 0, 5, 5);
		g.fillRect(w - 5, 0, 5, 5);
		g.fillRect(0, h - 5, 5, 5);
		g.fillRect(w - 5, h - 5, 5, 5);
	}

	private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int rgb)
	{
		g.setColor(0x404040);
		g.fillRect(x, y, w, h);
		if (max > 0 && value > 0)
		{
			g.setColor(rgb);
			g.fillRect(x, y, value >= max ? w : value * w / max, h);
		}
	}

	/** Own name with hp/mp bars at the top of the map screen (numbers as well in 高显模式). */
	public static void drawHud(Graphics g)
	{
		AppConfig a = AppConfig.self;
		if (a == null)
		{
			return;
		}
		Font f = small();
		int fh = f.getHeight(), w = sw(), y = GameConfig.topOffset;
		g.setColor(0x202020);
		g.fillRect(0, y, w, (highDisplay ? fh << 1 : fh) + 2);
		g.setFont(f);
		// the mail icon sits at x 7
		drawText(g, 0xFFFFFF, a.name, 18, y + 1, TL);
		int bh = Math.max(2, (fh - 4) >> 1);
		drawBar(g, w >> 1, y + 2, (w >> 1) - 4, bh, a.hp, a.maxHp, 0xD02020);
		drawBar(g, w >> 1, y + 4 + bh, (w >> 1) - 4, bh, a.mp, a.maxMp, 0x2050D0);
		if (highDisplay)
		{
			drawText(g, 0xFFFFFF, "Lv" + a.level + " HP " + a.hp + "/" + a.maxHp + " MP " + a.mp + "/" + a.maxMp, 2, y + fh + 1, TL);
		}
		g.setFont(font());
	}

	/** Bottom line: the pending '*' or '#' prefix at the left, a blinking dot at the right while busy. */
	public void drawStatus(Graphics g, char prefix, boolean busy)
	{
		int w = sw(), h = sh();
		if (prefix != 0)
		{
			g.setFont(small());
			drawText(g, 0xFFFF00, String.valueOf(prefix), 2, h - 1, BL);
			g.setFont(font());
		}
		if (busy)
		{
			g.setColor(((System.currentTimeMillis() >> 8) & 1) == 0 ? 0x00FF00 : 0x006000);
			g.fillRect(w - 7, h - 7, 5, 5);
		}
	}

	/** Mail icon, shown 4 ticks and hidden 4 ticks. */
	public void drawIndicator(Graphics g, int rgb, int x, int y, int w, int h, int tick)
	{
		if (((tick >> 2) & 1) != 0)
		{
			return;
		}
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawLine(x, y, x + (w >> 1), y + (h >> 1));
		g.drawLine(x + w - 1, y, x + (w >> 1), y + (h >> 1));
	}

	/** Foreground: chat bubbles (unless 文字显示 is on) and the message log at the bottom. */
	public void drawOverlay(Graphics g)
	{
		Font f = small();
		g.setFont(f);
		if (!textOnly)
		{
			for (int i = 0; i < AppConfig.chatBubbles.size(); i++)
			{
				String[] b = (String[]) AppConfig.chatBubbles.elementAt(i);
				drawBubble(g, f, b[0], b[1]);
			}
		}
		int y = sh() - 8;
		int shown = 0;
		for (int i = Logger.messages.size() - 1; i >= 0 && shown < 5; i--)
		{
			Object o = Logger.messages.elementAt(i);
			if (o instanceof Logger && ((Logger) o).text != null)
			{
				drawText(g, 0xFFFFFF, ((Logger) o).text, 2, y, BL);
				y -= f.getHeight();
				shown++;
			}
		}
		g.setFont(font());
	}

	private void drawBubble(Graphics g, Font f, String name, String text)
	{
		int[] p = null;
		if (inBattle())
		{
			for (int s = 0; s < AppConfig.units.length; s++)
			{
				if (AppConfig.units[s] != null && name.equals(AppConfig.units[s].name))
				{
					p = slotPos(s);
					p[1] -= f.getHeight();
				}
			}
		}
		else
		{
			AppConfig me = own();
			AppConfig a = me != null && name.equals(me.name) ? me : (AppConfig) AppConfig.playerIndex.get(name);
			if (a != null)
			{
				p = new int[] { scrollX() + a.x * TILE + (TILE >> 1), scrollY() + a.y * TILE - f.getHeight() };
			}
		}
		if (p == null || text == null)
		{
			return;
		}
		int w = sw();
		while (text.length() > 1 && f.stringWidth(text) > w - 8)
		{
			text = text.substring(0, text.length() - 1);
		}
		int tw = f.stringWidth(text) + 4, th = f.getHeight() + 2;
		int x = Math.max(0, Math.min(w - tw, p[0] - (tw >> 1)));
		int y = Math.max(0, p[1] - th);
		g.setColor(0xFFFFFF);
		g.fillRoundRect(x, y, tw, th, 6, 6);
		g.setColor(0);
		g.drawRoundRect(x, y, tw - 1, th - 1, 6, 6);
		g.drawString(text, x + 2, y + 1, TL);
	}

	/* ------------------------------ scenes ------------------------------ */

	private static boolean inBattle()
	{
		for (int i = 0; i < AppConfig.units.length; i++)
		{
			if (AppConfig.units[i] != null)
			{
				return true;
			}
		}
		return false;
	}

	private static AppConfig own()
	{
		return player != null ? player : AppConfig.self;
	}

	// screen position of tile (0, 0): the own unit is centred
	private static int scrollX()
	{
		AppConfig a = own();
		return (sw() >> 1) - (a == null ? 0 : a.x * TILE + (TILE >> 1));
	}

	private static int scrollY()
	{
		AppConfig a = own();
		return (sh() >> 1) - (a == null ? 0 : a.y * TILE + (TILE >> 1));
	}

	/** The scene: the map with its units, or in battle the battle field with the units. */
	public void drawBackground(Graphics g)
	{
		paintMap(g);
		paintObjects(g);
	}

	/** The map scene with its units, also while a battle is being set up (states 20, 35). */
	public void drawMap(Graphics g)
	{
		drawTiles(g);
		drawMapObjects(g);
	}

	/** Background layer: the map tiles, or a plain dark field in battle. */
	public void paintMap(Graphics g)
	{
		if (inBattle())
		{
			g.setColor(0x181820);
			g.fillRect(0, 0, sw(), sh());
			return;
		}
		drawTiles(g);
	}

	/** Object layer: decorations and units of the map, or the battle units. */
	public void paintObjects(Graphics g)
	{
		if (inBattle())
		{
			drawUnits(g, (byte) -1);
			return;
		}
		drawMapObjects(g);
	}

	private void drawTiles(Graphics g)
	{
		int w = sw(), h = sh();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (mapTiles == null)
		{
			return;
		}
		int ox = scrollX(), oy = scrollY();
		int r1 = Math.min(mapTiles.length - 1, (h - oy) / TILE);
		for (int r = Math.max(0, -oy / TILE); r <= r1; r++)
		{
			byte[] row = mapTiles[r];
			int c1 = Math.min(row.length - 1, (w - ox) / TILE);
			for (int c = Math.max(0, -ox / TILE); c <= c1; c++)
			{
				int x = ox + c * TILE, y = oy + r * TILE;
				int rgb = TERRAIN[(row[c] & 0x7F) % TERRAIN.length];
				g.setColor(rgb);
				g.fillRect(x, y, TILE, TILE);
				if ((row[c] & 0x80) != 0)
				{
					g.setColor((rgb >> 1) & 0x7F7F7F);
					g.drawRect(x + 1, y + 1, TILE - 3, TILE - 3);
				}
			}
		}
		if (triggers != null)
		{
			g.setColor(0xC040FF);
			for (int i = 0; i < triggers.size(); i++)
			{
				byte[] t = (byte[]) triggers.elementAt(i);
				if ((t[2] & 0x0F) == 2)
				{
					g.drawArc(ox + t[0] * TILE + 2, oy + t[1] * TILE + 2, TILE - 5, TILE - 5, 0, 360);
				}
			}
		}
	}

	private void drawMapObjects(Graphics g)
	{
		int ox = scrollX(), oy = scrollY();
		if (mapObjects != null)
		{
			for (int i = 0; i < mapObjects.size(); i++)
			{
				byte[] o = (byte[]) mapObjects.elementAt(i);
				int x = ox + o[0] * TILE, y = oy + o[1] * TILE;
				switch (o[2])
				{
					case 1:
						g.setColor(0x6E4628);
						g.fillRect(x + 6, y + 9, 4, 6);
						g.setColor(0x1E7828);
						g.fillArc(x + 2, y + 1, 12, 11, 0, 360);
						break;
					case 2:
						g.setColor(0xA07850);
						g.fillRect(x + 2, y + 7, 12, 8);
						g.setColor(0xB43C28);
						g.fillTriangle(x + 1, y + 8, x + 8, y + 1, x + 15, y + 8);
						g.setColor(0x503218);
						g.fillRect(x + 7, y + 10, 3, 5);
						break;
					default:
						g.setColor(0x8C8C8C);
						g.fillRoundRect(x + 2, y + 5, 12, 9, 6, 6);
						g.setColor(0x5A5A5A);
						g.drawRoundRect(x + 2, y + 5, 11, 8, 6, 6);
						break;
				}
			}
		}
		// the own unit last, on top of the others
		AppConfig me = own();
		g.setFont(small());
		for (Enumeration e = AppConfig.players.elements(); e.hasMoreElements();)
		{
			AppConfig a = (AppConfig) e.nextElement();
			if (me == null || a.id != me.id)
			{
				drawMapUnit(g, a, ox, oy, false);
			}
		}
		if (me != null)
		{
			drawMapUnit(g, me, ox, oy, true);
		}
		g.setFont(font());
	}

	// A unit on the map: a box coloured by kind (own, player, monster, NPC) with a dot on the side it
	// looks at, its name (and the advert of a stall), marks for battle and arena, its display mode.
	private void drawMapUnit(Graphics g, AppConfig a, int ox, int oy, boolean self)
	{
		int x = ox + a.x * TILE, y = oy + a.y * TILE - (a.frame & 1);
		if (x < -TILE || x > sw() || y < -TILE || y > sh())
		{
			return;
		}
		g.setColor(self ? 0xFFD700 : a.id >= 1000 ? 0x3C78FF : a.id >= 100 ? 0xE03C3C : 0x3CC83C);
		g.fillRect(x + 3, y + 3, TILE - 6, TILE - 6);
		g.setColor(0);
		g.drawRect(x + 3, y + 3, TILE - 7, TILE - 7);
		int cx = x + (TILE >> 1), cy = y + (TILE >> 1);
		g.setColor(0xFFFFFF);
		g.fillRect(cx - 1 + DX[a.direction & 3] * 3, cy - 1 + DY[a.direction & 3] * 3, 3, 3);
		int fh = small().getHeight();
		drawText(g, self ? 0xFFFF80 : 0xFFFFFF, a.name, cx, y + 3, BC);
		if ((a.flags & 0x80) != 0 && a.title != null)
		{
			drawText(g, 0xFFFF00, "[" + a.title + "]", cx, y + 3 - fh, BC);
		}
		String mark = (a.flags & 1) != 0 ? "战" : (a.flags & 4) != 0 ? "擂" : null;
		drawText(g, 0xFF4040, mark, x + TILE - 2, y - 2, TL);
		if (a.facing >= 0 && a.facing < MODES.length)
		{
			drawText(g, 0xFFFFFF, MODES[a.facing], x - 2, y - 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// centre x and top y of battle slot s: slots 0..9 left, 10..19 right, two columns of five each
	private static int[] slotPos(int s)
	{
		int w = sw(), fh = small().getHeight();
		int i = s % 10, col = i / 5;
		int eighths = s < 10 ? (col == 0 ? 3 : 1) : (col == 0 ? 5 : 7);
		int top = fh + 4;
		int rowH = Math.max(1, (sh() - top - (fh << 1)) / 5);
		return new int[] { w * eighths / 8, top + (i % 5) * rowH };
	}

	/** Battle units as boxes (monsters with their server image) with name and hp; cursor on cursorSlot. */
	public void drawUnits(Graphics g, byte cursorSlot)
	{
		Font f = small();
		g.setFont(f);
		for (int s = 0; s < AppConfig.units.length; s++)
		{
			AppConfig a = AppConfig.units[s];
			if (a == null)
			{
				continue;
			}
			int[] p = slotPos(s);
			// victory poses jump, a blink lifts the unit by a pixel and lights its outline
			int x = p[0] - 6, y = p[1] - a.pose * 2 - (a.blink & 1);
			Image img = a.id >= 100 && a.id < 1000 ? (Image) imageCache.get(new Integer(a.imageId)) : null;
			if (img != null)
			{
				g.drawImage(img, p[0], y + 12, BC);
			}
			else
			{
				g.setColor(a.hp <= 0 ? 0x606060 : a == AppConfig.self ? 0xFFD700 : a.id >= 1000 ? 0x3C78FF : a.id >= 100 ? 0xE03C3C : 0x3CC83C);
				g.fillRect(x, y, 12, 12);
				g.setColor((a.blink & 1) != 0 ? 0xFFFFFF : 0);
				g.drawRect(x, y, 11, 11);
			}
			drawBar(g, x, p[1] + 13, 12, 2, a.hp, a.maxHp, 0x20C020);
			drawText(g, 0xFFFFFF, a.name, p[0], y, BC);
			if (highDisplay)
			{
				drawText(g, 0xFFFFFF, String.valueOf(a.hp), p[0], p[1] + 16, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (cursorSlot >= 0 && cursorSlot < AppConfig.units.length)
		{
			int[] p = slotPos(cursorSlot);
			g.setColor(((System.currentTimeMillis() >> 8) & 1) == 0 ? 0xFFFF00 : 0xFF8000);
			g.drawRect(p[0] - 9, p[1] - 3, 17, 20);
		}
		g.setFont(font());
	}

	/**
	 * Race/sex preview of the register screen: a 16 x 24 figure whose left edge is unit.x and middle
	 * is unit.y; look = sex + 2 * race picks the clothes, direction the face, frame the legs.
	 */
	public void drawAvatar(Graphics g, AppConfig a)
	{
		int x = a.x, y = a.y;
		int sex = a.look % 2, dir = a.direction & 3;
		g.setColor(0x3C3C3C);
		g.fillRect(x + 5, y + 6, 2, a.frame == 0 ? 6 : 4);
		g.fillRect(x + 9, y + 6, 2, a.frame == 0 ? 4 : 6);
		g.setColor(RACE[(a.look / 2) % 4]);
		if (sex == 1)
		{
			g.fillTriangle(x + 8, y - 3, x + 2, y + 8, x + 14, y + 8);
		}
		else
		{
			g.fillRect(x + 4, y - 2, 8, 9);
		}
		g.setColor(0xF0C8A0);
		g.fillArc(x + 3, y - 12, 10, 10, 0, 360);
		g.setColor(sex == 1 ? 0x802040 : 0x503010);
		if (dir == 0)
		{
			g.fillArc(x + 3, y - 12, 10, 10, 0, 360);
		}
		else
		{
			g.fillRect(x + 4, y - 12, 8, 3);
		}
		g.setColor(0);
		if (dir == 2)
		{
			g.fillRect(x + 5, y - 7, 2, 2);
			g.fillRect(x + 9, y - 7, 2, 2);
		}
		else if (dir != 0)
		{
			g.fillRect(dir == 1 ? x + 10 : x + 4, y - 7, 2, 2);
		}
	}
}
