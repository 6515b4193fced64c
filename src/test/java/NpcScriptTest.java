import static org.junit.Assert.*;

import org.junit.Test;

/**
 * An NPC script on key 5: SAY, ASK, GIVE, END; the script packet is cached in the record store
 * (Headless keeps record stores in memory: none is cached when the JVM starts).
 */
public class NpcScriptTest
{
	@Test
	public void npcScriptGivesItemAndIsCached() throws Exception
	{
		Phone.inGame();
		stand(4, 3, 1);   // west of 村长 (5,3), his trigger tile, facing him
		final int potions = Item2.findByTemplate(10).count;
		Phone.key('5');
		Phone.request("r=16&", "&e=1&");
		assertEquals("欢迎来到新手村,勇士!", Phone.texts()[0]);
		Phone.choose(0);
		Phone.waitFor("the ASK step", new Phone.Condition() { public boolean holds() { return Dialog.activeDialog != null && Dialog.activeDialog.itemCount == 2; } });
		assertEquals("要领取一瓶小红药吗?", Phone.strings(Dialog.activeDialog, "texts")[0]);
		Phone.choose(0);   // 要
		assertEquals("祝你好运!", Phone.texts()[0]);
		Phone.choose(0);
		// END 0x10: r=20 with the GIVE record and the reply to the ASK step (step 1, choice 0)
		Phone.request("r=20&", "&d=0f000003e9120000" + "0000000a", "&in=0f000003e9110001" + "00000000", "&e=1&");
		Phone.waitFor("the potion in the bag", new Phone.Condition() { public boolean holds() { return Item2.findByTemplate(10).count == potions + 1; } });
		assertEquals(potions + 1, GameServer.find(Phone.server.characters.get(1001).bag, 10).count);
		assertNull(Logger.script);
		assertEquals(-1, Logger.scriptPos);
		assertEquals(0, GameCanvas.menuState);

		// Again: the script comes from the record store, with no second r=16.
		Phone.key('5');
		assertEquals("欢迎来到新手村,勇士!", Phone.texts()[0]);
		assertEquals(1, count("r=16&", "&e=1&"));
		Phone.choose(0);
		Phone.choose(1);   // 不要
		Phone.choose(0);
		Phone.waitFor("the script's end", new Phone.Condition() { public boolean holds() { return Logger.script == null && GameCanvas.menuState == 0; } });
	}

	/** Puts the own unit on a tile, facing dir, on the client and the server. */
	static void stand(int x, int y, int dir)
	{
		AppConfig me = AppConfig.self;
		GameServer.Chr c = Phone.server.characters.get(GameConfig.playerId);
		me.x = c.x = x;
		me.y = c.y = y;
		me.direction = (byte) dir;
		c.dir = dir;
	}

	/** Requests the server received that hold all the parts. */
	static int count(String... parts)
	{
		int n = 0;
		synchronized (Phone.server.requests)
		{
			for (int i = 0; i < Phone.server.requests.size(); i++)
			{
				boolean all = true;
				for (String p : parts)
					all &= ((String) Phone.server.requests.get(i)).contains(p);
				n += all ? 1 : 0;
			}
		}
		return n;
	}
}
