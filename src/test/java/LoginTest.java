import static org.junit.Assert.*;

import org.junit.Test;

/** Login and server choice into the map. */
public class LoginTest
{
	@Test
	public void loginChoosesServerAndEntersMap() throws Exception
	{
		Phone.restart();
		Phone.login("test", "12345678");
		assertEquals("勇者", AppConfig.self.name);
		assertEquals(1001, GameConfig.playerId);
		assertTrue(GameConfig.session != 0);
		assertEquals(Integer.valueOf(1001), Phone.server.sessions.get(GameConfig.session));
		assertEquals(1, GameState.mapId);
	}

	/** 二区's game servers are the region's URL with the server number appended. */
	@Test
	public void loginInSecondRegionEntersMap() throws Exception
	{
		Phone.restart();
		Phone.login("test", "12345678", 1);
		assertEquals(1, GameConfig.regionIndex);
		assertEquals("http://127.0.0.1:" + Phone.server.port() + "/server1", GameConfig.serverUrls[0]);
		assertEquals(Integer.valueOf(1001), Phone.server.sessions.get(GameConfig.session));
		assertEquals(1, GameState.mapId);
	}
}
