/*
 * Runs the stall flow against the in-process server: pricing a bag item and sending the sale list
 * with r=22, buying from another player's stall, and closing the own stall with r=24. Client state
 * is read from AppConfig and GameCanvas statics. Server characters are read inside a lock on the
 * server, the same lock the test takes whenever it changes server state. logged and requests let
 * the tests wait on chat output and count sent requests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The stall: open one from the bag, view another player's and buy from it, close one. */
public class StallTest
{
	/**
	 * Matches any chat line containing the text, not only an exact line.
	 */
	static boolean logged(String text)
	{
		for (int i = 0; i < GameCanvas.chatLines.size(); i++)
			if (((String) GameCanvas.chatLines.elementAt(i)).indexOf(text) >= 0)
				return true;
		return false;
	}

	/**
	 * Scans a toArray copy of the server's request list and counts the requests containing part.
	 */
	static int requests(String part)
	{
		int n = 0;
		for (Object q : Phone.server.requests.toArray())
			n += ((String) q).contains(part) ? 1 : 0;
		return n;
	}

	@Test
	public void openStall() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr me = Phone.server.characters.get(1001);
		Phone.keys("*6");
		Phone.waitMenu(12);
		Phone.choose(Phone.rowOf("小红药"));
		Phone.type(0, "15");
		Phone.type(1, "3");
		Phone.type(2, "好药便宜");
		Phone.command("okCommand");
		Phone.waitMenu(12);
		// Once priced, the bag row gets a [卖] prefix, and rowOf on the plain name finds that same
		// row.
		assertEquals(Phone.rowOf("[卖]小红药"), Phone.rowOf("小红药"));
		Phone.choose(0);
		String q = Phone.request("r=22", "&shopID=1001");
		// The sale list uses the bag's encode form slot.count.price, here slot 0 with 3 for sale
		// at 15.
		assertTrue(q, q.contains("&d=0.3.15,"));
		assertTrue((AppConfig.self.flags & 0x80) != 0);
		// The advert goes with the next request as the chat line "# advert".
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("the advert", new Phone.Condition() { public boolean holds() { return "好药便宜".equals(me.title); } });
		synchronized (Phone.server)
		{
			// The server keys the stall by bag slot 0 and stores {count, price}.
			assertArrayEquals(new int[] { 3, 15 }, me.stall.get(0));
			assertEquals(1, me.stall.size());
			assertTrue((me.flags & 0x80) != 0);
			boolean said = false;
			for (GameServer.Chat c : Phone.server.chat)
				said |= c.from == 1001 && c.text.equals("# 好药便宜");
			assertTrue(said);
		}
	}

	@Test
	public void viewStallAndBuy() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr me = Phone.server.characters.get(1001), seller = Phone.server.characters.get(1002);
		final int money, sellerMoney, stock, have;
		synchronized (Phone.server)
		{
			money = me.money;
			sellerMoney = seller.money;
			stock = seller.bag.get(0).count;
			have = GameServer.find(me.bag, 10) == null ? 0 : GameServer.find(me.bag, 10).count;
		}
		Phone.keys("*5");
		Phone.choose(Phone.rowOf("路人甲"));
		Phone.choose(Phone.rowOf("查看摊位"));
		Phone.request("r=23", "&shopID=1002");
		Phone.waitMenu(14);
		Phone.choose(Phone.rowOf("小红药"));
		Phone.waitMenu(15);
		Phone.choose(Phone.rowOf("买1个"));
		Phone.request("r=22", "&shopID=1002", "&d=0.1.15,");
		Phone.waitFor("the money after the reply", new Phone.Condition() { public boolean holds() { return AppConfig.money == money - 15; } });
		synchronized (Phone.server)
		{
			assertEquals(money - 15, me.money);
			assertEquals(sellerMoney + 15, seller.money);
			assertEquals(stock - 1, seller.bag.get(0).count);
			assertEquals(have + 1, GameServer.find(me.bag, 10).count);
		}
		// A second buy at once is refused by the client: one trade per 30 s.
		int buys = requests("&shopID=1002&d=");
		Phone.keys("*5");
		Phone.choose(Phone.rowOf("路人甲"));
		Phone.choose(Phone.rowOf("查看摊位"));
		Phone.waitMenu(14);
		Phone.choose(Phone.rowOf("小红药"));
		Phone.waitFor("the refusal", new Phone.Condition() { public boolean holds() { return logged("买卖过于频繁"); } });
		// After the refusal the menu is closed (state 0) instead of offering the buy choice.
		assertEquals(0, GameCanvas.menuState);
		// The count of buy requests is unchanged, so the client refused without sending one.
		assertEquals(buys, requests("&shopID=1002&d="));
	}

	@Test
	public void closeStall() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr me = Phone.server.characters.get(1001);
		synchronized (Phone.server)
		{
			// The open stall is set up on the server only. Zeroing nextPollTime makes the client
			// poll at once, and the wait confirms that the 0x80 flag reached AppConfig.self.
			me.stall.put(1, new int[] { 1, 12 });
			me.flags |= 0x80;
			Phone.server.touch(me);
		}
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("the own stall", new Phone.Condition() { public boolean holds() { return (AppConfig.self.flags & 0x80) != 0; } });
		Phone.command("homeCommand");
		Phone.waitMenu(13);
		Phone.choose(Phone.rowOf("收起摊位"));
		Phone.request("r=24");
		Phone.waitFor("the stall closed", new Phone.Condition() { public boolean holds() { return (AppConfig.self.flags & 0x80) == 0 && AppConfig.dataReady; } });
		synchronized (Phone.server)
		{
			assertTrue(me.stall.isEmpty());
			assertEquals(0, me.flags & 0x80);
		}
	}
}
