/*
 * Drives a duel against the seeded neighbour. The hero walks beside the target and picks it from
 * the *4 list. The test then checks the battle the server opened and waits until the client has
 * loaded that same battle by its id, with both fighters in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 决斗 (*4): "和谁决斗?" → 路人甲 → the server's type-11 record → the battle (state 20/21). */
public class DuelTest
{
	@Test
	public void duelNearbyPlayer() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr hero = Phone.server.characters.get(1001);
		// A duel reaches one tile around: walk east along the road up to 路人甲 (8,7)
		for (int i = 0; i < 4; i++)
			Phone.step('6');
		Phone.waitFor("the hero beside 路人甲", new Phone.Condition() { public boolean holds() { return AppConfig.self.x == 7 && AppConfig.self.y == 6; } });

		Phone.keys("*4");
		Phone.waitFor("the target list", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 3; } });
		assertEquals("和谁决斗?", Phone.texts()[0]);
		assertTrue(Phone.rows()[1].endsWith(" 路人甲"));
		Phone.choose(1);
		// Zeroing nextPollTime makes the client poll at once, so the chosen target reaches the
		// server without waiting out the poll interval.
		GameCanvas.nextPollTime = 0;
		Phone.request("r=12", "0b000003e9ff0000000003ea");
		Phone.waitFor("the duel on the server", new Phone.Condition() { public boolean holds() { return hero.battleId != 0; } });
		GameServer.Battle b = Phone.server.battles.get(hero.battleId);
		assertTrue(b.duel);
		assertEquals(1002, b.fighters.get(1).u.id);

		Phone.request("r=37", "battleID=" + b.id);
		Phone.waitFor("the battle screen", new Phone.Condition() { public boolean holds() { return Phone.canvas.screenState == 20 || Phone.canvas.screenState == 21; } });
		assertEquals(b.id, GameConfig.battleId);
		Phone.waitFor("both fighters", new Phone.Condition() { public boolean holds() { return AppConfig.self.slot == 10 && AppConfig.units[0] != null && AppConfig.units[0].id == 1002; } });
	}
}
