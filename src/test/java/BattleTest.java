import static org.junit.Assert.*;

import org.junit.Test;

/** Random battles on the field east of the village: one fought to a victory, one fled. */
public class BattleTest
{
	static boolean seeded;

	@Test
	public void randomBattleFoughtToVictory() throws Exception
	{
		encounter();
		GameServer.Chr hero = Phone.server.characters.get(1001);
		int money = hero.money, exp = hero.exp, mp = hero.mp;
		// Round 1 through the command menu (key 5, then 选单): defend, then an item of the item list.
		Phone.key('5');
		assertEquals(10, GameCanvas.menuState);
		assertEquals("防御(*4)", Phone.rows()[3]);
		Phone.choose(3);
		Phone.command("homeCommand");
		Phone.choose(4);
		assertEquals(6, GameCanvas.menuState);
		assertEquals("止血草", Phone.rows()[1]);
		Phone.choose(1);
		String plan = Phone.request("r=31", "19000003e903ffffffffffff");   // (25, 1001, 3 defend, -1, -1)
		assertTrue(plan, plan.contains("19000003e907") && plan.contains("0000000c"));   // item 12
		Phone.waitState(21);
		assertEquals(2, hero.bag.get(7).count);
		// Round 2 by the hotkeys: move, then a skill of the skill list (state 11).
		Phone.keys("*6*2");
		assertEquals(11, GameCanvas.menuState);
		assertEquals("火球术", Phone.rows()[1]);
		Phone.choose(1);
		plan = Phone.request("r=31", "19000003e905ffffffffffff");
		assertTrue(plan, plan.contains("19000003e902") && plan.contains("0000001e"));   // skill 30
		Phone.waitState(21);
		assertEquals(mp - 6, hero.mp);
		// Then attack the monster under the cursor until the battle is won.
		String attack = "19000003e901" + hex4(GameCanvas.targetSlot);
		while (nextRound())
			Phone.keys("*1*1");
		Phone.request("r=31", attack);
		assertEquals(0, GameConfig.battleOutcome);   // 战斗完结:胜利
		String[] reward = Phone.rows();
		assertEquals("经验", reward[0]);
		assertEquals("铜币", reward[1]);
		Phone.key('5');
		Phone.waitState(15);
		assertTrue(hero.money > money && hero.exp > exp);
		assertEquals(0, hero.battleId);
		Phone.waitFor("the reward on the client", new Phone.Condition() { public boolean holds() { return AppConfig.money == Phone.server.characters.get(1001).money; } });
		assertEquals(hero.exp, AppConfig.exp);
	}

	@Test
	public void randomBattleFled() throws Exception
	{
		encounter();
		while (nextRound())
			Phone.keys("*3*3");   // 逃跑 twice: the monsters let 7 in 10 go
		Phone.request("r=31", "19000003e906ffffffffffff");
		assertEquals(3, GameConfig.battleOutcome);
		Phone.waitState(15);
		GameServer.Chr hero = Phone.server.characters.get(1001);
		assertEquals(0, hero.battleId);
		assertEquals(0, hero.flags & 1);
		assertEquals(3, GameState.mapId);
	}

	/** From the map to the field (map 3) and one step onto its grass: into the planning state of a random battle. */
	static void encounter() throws Exception
	{
		Phone.start();
		if (!seeded)
		{
			synchronized (Phone.server)
			{
				Phone.server.maps.get(3).rates[0] = 100;   // the field's grass: a battle at every step
				GameServer.Chr hero = Phone.server.characters.get(1001);
				hero.hp = hero.maxHp = 400;
				hero.bag.put(7, new GameServer.Item(7, 12, 3));   // a battle item
				for (int i = 0; i < GameServer.MONSTERS.length; i++)
					GameServer.MONSTERS[i][2] = Integer.valueOf(40);   // a monster outlives a fireball
			}
			seeded = true;
		}
		GameCanvas c = Phone.inGame();
		for (int i = 0; i < 40 && GameState.mapId != 3; i++)   // east along the road to the gate
		{
			Phone.step('6');   // the gate's step goes on to the new map
			Phone.waitFor("the map", () -> { synchronized (c) { return c.deferredEvent == 0 && c.screenState == 15; } });
		}
		Phone.waitState(15);
		Phone.server.requests.clear();
		for (int i = 0; i < 3 && c.screenState == 15; i++)
			Phone.key('6');
		Phone.request("r=37", "0b000003e900ffffffffffff");   // (11, 1001, grass, -1, -1)
		Phone.waitState(21);
		assertTrue(Phone.server.characters.get(1001).battleId != 0);
		assertTrue("the cursor starts on a monster", AppConfig.units[GameCanvas.targetSlot].id < 1000);
	}

	/** Waits for the planning state (true) or the result screen (false). */
	static boolean nextRound() throws Exception
	{
		Phone.waitFor("a round or the result", new Phone.Condition() { public boolean holds() { return Phone.canvas.screenState == 21 || Phone.canvas.screenState == 24; } });
		return Phone.canvas.screenState == 21;
	}

	static String hex4(int v)
	{
		return Integer.toHexString(0x10000 | v).substring(1);
	}

}
