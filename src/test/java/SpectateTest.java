import static org.junit.Assert.*;

import org.junit.Test;

/** Watching 路人甲's battle from the nearby players' menu. */
public class SpectateTest
{
	@Test
	public void spectateBattleOfOther() throws Exception
	{
		Phone.inGame();
		GameServer.Chr hero = Phone.server.characters.get(1001);
		// 路人甲 is not fighting: the server answers packet 46 and the client is back on the map.
		watchOther();
		Phone.request("r=46", "&obID=1002");
		Phone.waitFor("the server's answer", new Phone.Condition() { public boolean holds() { return logged("对方没有在战斗"); } });
		Phone.waitState(15);
		assertEquals(0, hero.watching);

		// 路人甲 fights three monsters on the server: watch it (no own slot), then leave.
		int battle = startBattleOfOther();
		watchOther();
		Phone.waitState(34);
		assertEquals(-1, AppConfig.self.slot);
		assertEquals(battle, hero.watching);
		assertTrue(Phone.server.battles.get(battle).spectators.containsKey(1001));
		assertEquals(1002, AppConfig.units[10].id);
		Phone.key('5');
		Phone.choose(2);   // 继续, 聊天, 退出
		Phone.request("r=47");
		Phone.waitState(15);
		assertEquals(0, hero.watching);
		assertEquals(0, hero.flags & 0x10);
		assertFalse(Phone.server.battles.get(battle).spectators.containsKey(1001));
	}

	/** "*5" → 路人甲 → 观战. */
	static void watchOther() throws Exception
	{
		Phone.keys("*5");
		Phone.choose(1);
		Phone.choose(9);
	}

	/** A random battle of 路人甲 (a bot: it acts by itself) against monsters that last. */
	static int startBattleOfOther()
	{
		synchronized (Phone.server)
		{
			GameServer.Chr other = Phone.server.characters.get(1002);
			byte[] rates = Phone.server.maps.get(1).rates;
			rates[0] = 100;
			Phone.server.randomBattle(other, 0);
			rates[0] = 0;
			GameServer.Battle b = Phone.server.battles.get(other.battleId);
			for (GameServer.Fighter f : b.fighters)
				f.u.hp = f.u.maxHp = 5000;
			return b.id;
		}
	}

	static boolean logged(String text)
	{
		for (int i = 0; i < Logger.messages.size(); i++)
			if (text.equals(((Logger) Logger.messages.elementAt(i)).text))
				return true;
		return false;
	}
}
