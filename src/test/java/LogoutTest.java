import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Logging out from the map: the 登出 row of the 选单 menu, r=18, then the application ends. */
public class LogoutTest
{
	@Test
	public void logoutAndExit() throws Exception
	{
		GameCanvas c = Phone.inGame();
		final int session = GameConfig.session;
		assertTrue(Phone.server.sessions.containsKey(session));

		// 选单 (the map's only soft command), then its last row 登出.
		Phone.command("homeCommand");
		assertEquals("登出", GameCanvas.systemMenuLabels[8]);
		Phone.choose(8);
		Phone.request("r=18", "&p=1001", "&s=" + session);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet; } });
		assertEquals(2, c.screenState);
		assertFalse(Phone.server.sessions.containsKey(session));
		assertEquals(0, Phone.server.characters.get(1001).session);
	}

	/** With the server gone, the fifth failed poll opens the logout screen, which ends after its 15 s wait. */
	@Test
	public void lostConnectionLogsOutAndExits() throws Exception
	{
		final GameCanvas c = Phone.inGame();
		Phone.server.stop();
		Phone.waitFor("the logout screen", () -> {
			GameCanvas.nextPollTime = 0;   // poll now
			return c.screenState == 12;
		});
		long shown = System.currentTimeMillis();
		Thread.sleep(10000);
		assertEquals(12, c.screenState);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet);
		assertEquals(2, c.screenState);
		assertTrue(System.currentTimeMillis() - shown >= 14000);
	}
}
