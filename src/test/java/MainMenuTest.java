import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title, main menu, help and exit, through MainMidlet in MicroEmulator. */
public class MainMenuTest
{
	@Test
	public void titleMenuHelpAndExit() throws Exception
	{
		GameCanvas c = Phone.start();
		assertEquals(3, c.screenState);
		Phone.key('1');
		Phone.waitState(5);
		assertEquals("1.0.4", GameCanvas.appVersion);
		// Six rows: the cursor wraps after the sixth.
		for (int i = 0; i < 6; i++)
			Phone.key('8');
		assertEquals(0, c.menuCursor);

		Phone.mainMenu(4);
		Phone.waitState(4);
		Form help = Phone.form();
		assertEquals(GameCanvas.stringTable[2], help.getTitle());
		Phone.command("backCommand");
		Phone.waitState(5);
		assertSame(c, Phone.current());

		Phone.mainMenu(5);
		// The run loop ends the MIDlet; the host then shows its launcher.
		Phone.waitFor("the MIDlet to end", new Phone.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet; } });
		assertEquals(2, c.screenState);
	}
}
