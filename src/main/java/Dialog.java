import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * In-screen menu and message box: a list of rows with a focus bar, optional numbers beside the
 * rows, and a panel that shows the text of the focused row. Dialog.activeDialog is the open menu;
 * GameCanvas.errorDialog (the error box) is a second Dialog whose mode picks the text shown:
 * 0 the focused row's text, 1 the first text, 2 the second text (details).
 * Box (x, y, w, h) and panel (tx, ty, tw, th): -1 = placed and sized automatically; h is the
 * largest height, the box is as tall as its rows need. Values of -999999 are not shown.
 */
public final class Dialog
{
	public static Dialog activeDialog;
	// row chosen by the last handleKey (-1 none)
	public static int selectedIndex = -1;
	// text for the chat input, taken by GameCanvas.refreshChat
	public static String pendingChatText;
	public int focusIndex, itemCount, mode;

	private static final int NO_VALUE = -999999;
	private String[] rows, texts;
	private int[] values;
	private int x, y, w, h, tx, ty, tw, th;
	// first row shown and number of rows the box can show
	private int top, visibleRows;

	public Dialog(int x, int y, int w, int h, String[] rows, int[] values, int tx, int ty, int tw, int th, String[] texts)
	{
		Font f = font();
		int lh = lineHeight(f);
		int sw = GameConfig.screenWidth > 0 ? GameConfig.screenWidth : 176;
		int sh = GameConfig.screenHeight > 0 ? GameConfig.screenHeight : 176;
		this.rows = rows != null ? rows : new String[0];
		this.values = values;
		this.texts = texts != null && texts.length > 0 ? texts : null;
		itemCount = this.rows.length;
		int rowsH = itemCount * lh + 4;
		boolean panel = this.texts != null;

		// width: widest row plus the value column
		if (w < 0)
		{
			int rw = 0, vw = 0;
			for (int i = 0; i < itemCount; i++)
			{
				if (this.rows[i] != null)
				{
					rw = Math.max(rw, f.stringWidth(this.rows[i]));
				}
				if (hasValue(i))
				{
					vw = Math.max(vw, f.stringWidth(String.valueOf(values[i])) + 8);
				}
			}
			w = Math.max(rw + vw + 12, sw >> 1);
		}
		if (w > sw - 4)
		{
			w = sw - 4;
		}
		if (x < 0)
		{
			x = (sw - w) >> 1;
		}
		if (x + w > sw)
		{
			w = sw - x;
		}
		if (panel)
		{
			if (tw < 0)
			{
				tw = tx < 0 ? sw - 8 : sw - tx - 4;
			}
			if (tx < 0)
			{
				tx = (sw - tw) >> 1;
			}
		}

		// height: as the rows need, at most h
		if (h < 0 || h > rowsH)
		{
			h = rowsH;
		}
		if (panel && ty < 0)
		{
			// panel below the list; the list keeps at least half the room
			int lines = 1;
			for (int i = 0; i < this.texts.length; i++)
			{
				lines = Math.max(lines, wrap(this.texts[i], f, tw - 6).size());
			}
			int need = lines * lh + 4;
			int start = y < 0 ? 2 : y;
			int room = sh - start - 4;
			th = Math.min(th < 0 ? need : Math.min(th, need), room - Math.min(h, room >> 1));
			h = Math.min(h, room - th);
			if (y < 0)
			{
				y = start + ((room - h - th) >> 1);
			}
			ty = y + h + 2;
		}
		else
		{
			if (panel && (th < 0 || ty + th > sh))
			{
				th = sh - ty;
			}
			if (h > sh - 4)
			{
				h = sh - 4;
			}
			if (y < 0)
			{
				if (!panel)
				{
					y = (sh - h) >> 1;
				}
				else if (ty - 4 >= h)
				{
					// above the given panel
					y = (ty - h) >> 1;
				}
				else if (sh - ty - th - 4 >= h)
				{
					// below it
					y = ty + th + ((sh - ty - th - h) >> 1);
				}
				else
				{
					// no room: at the bottom, over the panel
					y = sh - h - 2;
				}
			}
			if (y + h > sh)
			{
				h = sh - y;
			}
		}
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.tx = tx;
		this.ty = ty;
		this.tw = tw;
		this.th = th;
		visibleRows = Math.max(1, (h - 4) / lh);
	}

	public Dialog(String[] rows, int[] values, String[] texts) { this(-1, -1, -1, -1, rows, values, -1, -1, -1, -1, texts); }

	public void setFocus(int row)
	{
		if (row >= itemCount)
		{
			row = itemCount - 1;
		}
		focusIndex = row < 0 ? 0 : row;
		if (focusIndex < top)
		{
			top = focusIndex;
		}
		if (focusIndex >= top + visibleRows)
		{
			top = focusIndex - visibleRows + 1;
		}
	}

	// 2/8 move the focus (wrapping), 4/6 a page up/down, 5 or the OK soft key choose.
	// Returns the chosen row, or -1 while nothing is chosen.
	public int handleKey(int key, int heldKey)
	{
		if (itemCount == 0)
		{
			return -1;
		}
		switch (key)
		{
			case 50:
				setFocus(focusIndex > 0 ? focusIndex - 1 : itemCount - 1);
				break;
			case 56:
				setFocus(focusIndex < itemCount - 1 ? focusIndex + 1 : 0);
				break;
			case 52:
				setFocus(focusIndex - visibleRows);
				break;
			case 54:
				setFocus(focusIndex + visibleRows);
				break;
			case 53:
			case 65536:
				selectedIndex = focusIndex;
				// the error box: the chosen row's text (the Details row shows the details)
				if (mode != 0)
				{
					mode = focusIndex + 1;
				}
				return focusIndex;
			default:
				break;
		}
		return -1;
	}

	public void paint(Graphics g)
	{
		Font f = font();
		int lh = lineHeight(f);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setFont(f);

		// text panel of the focused row
		String text = panelText();
		if (text != null && text.length() > 0 && tw > 0 && th > 0)
		{
			drawBox(g, tx, ty, tw, th);
			g.clipRect(tx + 1, ty + 1, tw - 2, th - 2);
			g.setColor(0xFFFFFF);
			Vector lines = wrap(text, f, tw - 6);
			for (int i = 0; i < lines.size(); i++)
			{
				g.drawString((String) lines.elementAt(i), tx + 3, ty + 2 + i * lh, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(cx, cy, cw, ch);
		}

		// list with the focus bar and the values
		drawBox(g, x, y, w, h);
		g.clipRect(x + 1, y + 1, w - 2, h - 2);
		for (int i = top; i < itemCount && i < top + visibleRows; i++)
		{
			int ry = y + 2 + (i - top) * lh;
			if (i == focusIndex)
			{
				g.setColor(0xAE4910);
				g.fillRect(x + 2, ry, w - 4, lh);
			}
			if (rows[i] != null)
			{
				g.setColor(0xFFFFFF);
				g.drawString(rows[i], x + 5, ry, Graphics.TOP | Graphics.LEFT);
			}
			if (hasValue(i))
			{
				g.setColor(0xFFDD44);
				g.drawString(String.valueOf(values[i]), x + w - 5, ry, Graphics.TOP | Graphics.RIGHT);
			}
		}
		g.setClip(cx, cy, cw, ch);
		// marks when rows are hidden above or below
		g.setColor(0xFFFFFF);
		int mx = x + w - 6;
		if (top > 0)
		{
			g.fillTriangle(mx, y + 1, mx - 3, y + 4, mx + 3, y + 4);
		}
		if (top + visibleRows < itemCount)
		{
			g.fillTriangle(mx, y + h - 2, mx - 3, y + h - 5, mx + 3, y + h - 5);
		}
	}

	private String panelText()
	{
		if (texts == null)
		{
			return null;
		}
		int i = mode != 0 ? mode - 1 : (texts.length == 1 ? 0 : focusIndex);
		return i < texts.length ? texts[i] : null;
	}

	private boolean hasValue(int i)
	{
		return values != null && i < values.length && values[i] != NO_VALUE;
	}

	private static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	private static Font font()
	{
		return GameConfig.font != null ? GameConfig.font : Font.getDefaultFont();
	}

	private static int lineHeight(Font f)
	{
		return GameConfig.lineHeight > 0 ? GameConfig.lineHeight : f.getHeight();
	}

	// Splits s at '\n' and wherever a line would be wider than width.
	private static Vector wrap(String s, Font f, int width)
	{
		Vector lines = new Vector();
		if (s == null)
		{
			return lines;
		}
		int start = 0, len = s.length();
		while (start < len)
		{
			int end = s.indexOf('\n', start);
			if (end < 0)
			{
				end = len;
			}
			int from = start;
			while (true)
			{
				int n = 1;
				while (from + n < end && f.substringWidth(s, from, n + 1) <= width)
				{
					n++;
				}
				if (from + n >= end)
				{
					lines.addElement(s.substring(from, end));
					break;
				}
				lines.addElement(s.substring(from, from + n));
				from += n;
			}
			start = end + 1;
		}
		return lines;
	}
}
