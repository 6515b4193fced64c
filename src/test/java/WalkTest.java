import static org.junit.Assert.*;

import java.util.Collections;
import org.junit.Test;

/** Walking on the map: the own steps ride the r=12 poll, another player's steps come back with it. */
public class WalkTest
{
	@Test
	public void walkingRidesThePollAndOthersMovesShow() throws Exception
	{
		GameCanvas canvas = Phone.inGame();
		final GameServer server = Phone.server;
		final GameServer.Chr hero = server.characters.get(1001), other = server.characters.get(1002);
		final int x0 = AppConfig.self.x, y0 = AppConfig.self.y;
		assertEquals(hero.x, x0);

		// Hold '6' (right) until three tiles are walked, then let go and let the steps play out.
		canvas.keyPressed('6');
		Phone.waitFor("three steps right", () -> AppConfig.self.x >= x0 + 3);
		canvas.keyReleased('6');
		Phone.waitFor("the steps played", () -> Logger.pending.isEmpty());
		final int x = AppConfig.self.x;
		assertEquals(y0, AppConfig.self.y);
		assertEquals(1, AppConfig.self.direction);

		// The next poll carries the steps (type 2, unit 1001 = 0x3e9, right) and the server walks them.
		GameCanvas.nextPollTime = 0;
		Phone.request("r=12", "&d=02000003e900000000000001");
		Phone.waitFor("the server's character at x " + x, () -> { synchronized (server) { return hero.x == x && hero.y == y0; } });

		// 路人甲 (no client) steps right on the server; the next poll shows it on the client.
		final AppConfig u = AppConfig.findById(1002);
		final int ox = u.x, oy = u.y;
		synchronized (server) {
			server.applyRecords(other, Collections.singletonList(new GameServer.Rec(2, 1002, 0, 0, 1)));
			assertEquals(ox + 1, other.x);
		}
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("路人甲 one tile right", () -> AppConfig.findById(1002).x == ox + 1);
		assertEquals(oy, AppConfig.findById(1002).y);
		assertEquals(1, AppConfig.findById(1002).direction);
	}
}
