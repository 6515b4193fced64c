import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the stand-in server and MainMidlet in MicroEmulator's Headless host (one MIDlet
 * per test JVM; surefire forks one JVM per test class) and presses the keys a player would.
 */
final class Phone
{
	static GameServer server;
	static GameCanvas canvas;

	interface Condition { boolean holds(); }

	/** Starts the server and the MIDlet, unless one is running, and waits for the title screen (state 3). */
	static GameCanvas start() throws Exception
	{
		if (canvas != null && org.microemu.MIDletBridge.getCurrentMIDlet() == MainMidlet.midlet)
			return canvas;
		server = GameServer.start(0);
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		StringBuffer text = new StringBuffer();
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream("game.jad"), "UTF-8"));
		for (String line; (line = in.readLine()) != null; )
			text.append(line.startsWith("Game-Regions:") ? line.replaceAll(":18080", ":" + server.port()) : line).append('\n');
		in.close();
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		w.write(text.toString());
		w.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "MainMidlet" });
		waitFor("the canvas", new Condition() { public boolean holds() { return MainMidlet.canvas != canvas; } });
		canvas = MainMidlet.canvas;
		safeEvents();
		waitState(3);
		return canvas;
	}

	/**
	 * MicroEmulator 2.0.4's event thread clears its pending paint under another lock than put()
	 * checks it with, so a repaint asked for at that moment throws a NullPointerException inside the
	 * game (a soft key change ends in Display.repaint). The display gets a dispatcher whose put()
	 * tries once more; the emulator's own goes.
	 */
	static void safeEvents() throws Exception
	{
		Field f = Display.class.getDeclaredField("eventDispatcher");
		f.setAccessible(true);
		EventDispatcher old = (EventDispatcher) f.get(MainMidlet.display);
		EventDispatcher safe = new EventDispatcher() {
			public void put(EventDispatcher.Event e)
			{
				try { super.put(e); } catch (NullPointerException x) { super.put(e); }
			}
		};
		Thread t = new Thread(safe, "event-thread");
		t.setDaemon(true);
		t.start();
		f.set(MainMidlet.display, safe);
		old.cancel();
		old.put(new Runnable() { public void run() { } });
		MainMidlet.display.setCurrent(MainMidlet.canvas);
	}

	/** The host's device (fonts, record stores, connections) with the MIDlet's run loop ended, for rules tests. */
	static void device() throws Exception
	{
		start();
		end();
	}

	/** Ends the running MIDlet; the next start() starts a new one with a new server. */
	static void end() throws Exception
	{
		canvas.screenState = 2;
		waitFor("the MIDlet to end", new Condition() { public boolean holds() { return org.microemu.MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet; } });
	}

	/** A new MIDlet at the title screen, with a new server. */
	static GameCanvas restart() throws Exception
	{
		if (canvas != null)
			end();
		return start();
	}

	static void waitFor(String what, Condition c) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + (canvas == null ? -1 : canvas.screenState) + ", menu " + GameCanvas.menuState + ", error box " + (GameCanvas.errorDialog != null) + ", cursor " + (canvas == null ? -1 : canvas.menuCursor) + ")");
			Thread.sleep(20);
		}
	}

	static void waitState(final int state) throws Exception
	{
		waitFor("state " + state, new Condition() { public boolean holds() { return canvas.screenState == state; } });
	}

	/** One frame of the run loop is 50 ms; a key is taken on the next frame. */
	static void frames(int n) throws Exception
	{
		Thread.sleep(60L * n);
	}

	/** Presses and releases a key once the run loop has taken it (a press before that would replace it). */
	static void key(int code) throws Exception
	{
		canvas.keyPressed(code);
		taken();
		frames(1);
		canvas.keyReleased(code);
		frames(1);
	}

	/** Waits until the run loop has taken the last key (a slow frame must not lose it to the next). */
	static void taken() throws Exception
	{
		final Field f = GameCanvas.class.getDeclaredField("key");
		f.setAccessible(true);
		waitFor("the key to be taken", new Condition() { public boolean holds() { try { return f.getInt(canvas) == 0 || MainMidlet.canvas.screenState == 2; } catch (Exception e) { return true; } } });
	}

	/** Presses a direction key once the own character may act, and waits until the step or turn is played and handled. */
	static void step(char dir) throws Exception
	{
		final AppConfig me = AppConfig.self;
		waitFor("the last step to end", () -> Logger.canAct(me));
		final int x = me.x, y = me.y, d = me.direction;
		key(dir);
		waitFor("the step", () -> (me.x != x || me.y != y || me.direction != d) && !me.stepped);
	}

	/** Presses the keys of a string: digits, '*' and '#'. */
	static void keys(String s) throws Exception
	{
		for (int i = 0; i < s.length(); i++)
			key(s.charAt(i));
	}

	/** Gives the command held in GameCanvas's static field of that name to the current screen. */
	static void command(String field) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		canvas.commandAction((Command) f.get(null), MainMidlet.display.getCurrent());
		frames(3);
		taken();
	}

	static Form form() throws Exception
	{
		waitFor("a form", new Condition() { public boolean holds() { return MainMidlet.display.getCurrent() instanceof Form; } });
		return (Form) MainMidlet.display.getCurrent();
	}

	/** Sets the n-th text field of the current form. */
	static void type(int n, String text) throws Exception
	{
		Form f = form();
		for (int i = 0, k = 0; i < f.size(); i++)
			if (f.get(i) instanceof TextField && k++ == n)
			{
				((TextField) f.get(i)).setString(text);
				return;
			}
		throw new AssertionError("no text field " + n);
	}

	static Displayable current()
	{
		return MainMidlet.display.getCurrent();
	}

	/** Main menu row (0 login, 1 register, 2 recharge, 3 SMS help, 4 help, 5 exit), from state 5. */
	static void mainMenu(int row) throws Exception
	{
		waitState(5);
		for (int i = (row - canvas.menuCursor + 6) % 6; i > 0; i--)
			key('8');
		key('5');
	}

	/** From the title screen or main menu into the map (state 15) as the given account. */
	static void login(String user, String password) throws Exception
	{
		login(user, password, 0);
	}

	/** The same in the region of that index on the login form. */
	static void login(String user, String password, int region) throws Exception
	{
		if (canvas.screenState == 3)
			key('5');
		mainMenu(0);
		waitState(6);
		type(0, user);
		type(1, password);
		Form f = form();
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof ChoiceGroup && ((ChoiceGroup) f.get(i)).size() > 1)
				((ChoiceGroup) f.get(i)).setSelectedIndex(region, true);
		command("okCommand");
		waitState(8);
		command("okCommand");
		waitState(13);
		waitFor("the server's message", new Condition() { public boolean holds() { return Dialog.activeDialog != null; } });
		key('5');
		waitState(15);
		waitFor("the own character", new Condition() { public boolean holds() { return AppConfig.dataReady && canvas.deferredEvent == 0; } });
	}

	/** Logs in as the seeded account once per JVM and leaves the map screen with no menu open. */
	static GameCanvas inGame() throws Exception
	{
		start();
		if (canvas.screenState != 15)
			login("test", "12345678");
		waitFor("no menu", new Condition() { public boolean holds() { return Dialog.activeDialog == null && GameCanvas.menuState == 0 && canvas.deferredEvent == 0; } });
		return canvas;
	}

	/** A private String[] of a dialog, its rows or texts, read for the checks. */
	static String[] strings(Dialog d, String field) throws Exception
	{
		Field f = Dialog.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String[]) f.get(d);
	}

	static String[] rows() throws Exception
	{
		return strings(dialog(), "rows");
	}

	static String[] texts() throws Exception
	{
		return strings(dialog(), "texts");
	}

	/** The first row of the open dialog that holds the text. */
	static int rowOf(String text) throws Exception
	{
		String[] rows = rows();
		for (int i = 0; i < rows.length; i++)
			if (rows[i] != null && rows[i].indexOf(text) >= 0)
				return i;
		throw new AssertionError("no row " + text + " in " + java.util.Arrays.toString(rows));
	}

	/** Waits until the map screen shows the menu of that state. */
	static void waitMenu(final int state) throws Exception
	{
		waitFor("menu " + state, new Condition() { public boolean holds() { return GameCanvas.menuState == state && Dialog.activeDialog != null && current() == canvas; } });
	}

	static Dialog dialog() throws Exception
	{
		waitFor("a dialog", new Condition() { public boolean holds() { return Dialog.activeDialog != null; } });
		return Dialog.activeDialog;
	}

	/** Moves the focus of the open dialog to the row and chooses it. */
	static void choose(int row) throws Exception
	{
		Dialog d = dialog();
		for (int i = 0; d.focusIndex != row && i < 40; i++)
			key('8');
		assertTrue("row " + row + " of " + d.itemCount, d.focusIndex == row);
		key('5');
	}

	/** Waits until the stand-in server has received a request whose query holds all the parts. */
	static String request(final String... parts) throws Exception
	{
		final String[] found = new String[1];
		waitFor("a request with " + java.util.Arrays.toString(parts), new Condition() {
			public boolean holds() {
				synchronized (server.requests) {
					for (int i = server.requests.size() - 1; i >= 0; i--) {
						String q = (String) server.requests.get(i);
						boolean all = true;
						for (String p : parts)
							all &= q.contains(p);
						if (all) { found[0] = q; return true; }
					}
				}
				return false;
			}
		});
		return found[0];
	}
}
