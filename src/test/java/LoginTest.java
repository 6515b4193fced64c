import static org.junit.Assert.*;

import org.junit.Test;

/** Login and server choice into the map. */
public class LoginTest
{
	@Test
	public void loginChoosesServerAndEntersMap() throws Exception
	{
		Phone.start();
		Phone.login("test", "12345678");
		assertEquals("勇者", AppConfig.currentBattle.name);
		assertEquals(1001, GameConfig.playerId);
		assertTrue(GameConfig.session != 0);
		assertEquals(Integer.valueOf(1001), Phone.server.sessions.get(GameConfig.session));
		assertEquals(1, GameState.mapId);
	}
}
