/*
 * Drives the warehouse through the client menus against the in-process server. It deposits a
 * potion, withdraws a fur and buys five more slots at the NPC, then opens the warehouse remotely
 * with a scroll. openWarehouse re-enters the game and walks to the NPC before each step. Each step
 * waits for the client's own view to change before comparing server counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The warehouse menu (state 29): deposit, withdraw and upgrade at the NPC; the remote warehouse. */
public class WarehouseTest
{
	static GameServer.Chr me() { return Phone.server.characters.get(1001); }

	/** Talks to 仓库管理员 (9,3): script 2 says a line and ends with 0x40. */
	static void openWarehouse() throws Exception
	{
		Phone.inGame();
		// Stands the hero at (8,3), beside the NPC at (9,3), before '5' starts the talk.
		NpcScriptTest.stand(8, 3, 1);
		Phone.key('5');
		Phone.choose(0);
		Phone.waitFor("the warehouse menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 29; } });
	}

	@Test
	public void warehouseDepositWithdrawUpgrade() throws Exception
	{
		final GameServer.Chr c = me();
		final int potions = c.bag.get(0).count, furs = c.warehouse.get(0).count, capacity = c.warehouseCapacity;
		openWarehouse();
		Phone.choose(1);   // 寄存物品
		Phone.choose(Phone.rowOf("小红药"));   // bag slot 0
		Phone.choose(1);   // quantity 1
		Phone.request("r=20&", "&d=0f000003e90f0000" + "00000001");
		// Waiting on the client's own potion count shows the reply has arrived before the server's
		// bag and warehouse are checked.
		Phone.waitFor("the deposit", new Phone.Condition() { public boolean holds() { return Item2.findByTemplate(10).count == potions - 1; } });
		assertEquals(potions - 1, c.bag.get(0).count);
		assertEquals(1, GameServer.find(c.warehouse, 10).count);

		openWarehouse();
		Phone.choose(2);   // 提取物品
		Phone.request("r=41&");
		Phone.choose(Phone.rowOf("狼皮"));   // warehouse slot 0
		Phone.choose(1);   // quantity 1
		Phone.request("r=20&", "&d=0f000003e90e0000" + "00000001");
		// Template 50 was not in the bag before, so its appearance marks the reply.
		Phone.waitFor("the withdrawal", new Phone.Condition() { public boolean holds() { return Item2.findByTemplate(50) != null; } });
		assertEquals(furs - 1, c.warehouse.get(0).count);
		assertEquals(1, GameServer.find(c.bag, 50).count);

		openWarehouse();
		final int coupons = c.specials.get(GameServer.COUPON).count;
		Phone.choose(3);   // 仓库升级
		Phone.choose(0);   // 升级
		Phone.request("r=20&", "&d=0f000003e910ffff" + "00000001");
		// The upgrade adds five slots for one coupon. The client's capacity changing shows that
		// the reply has come.
		Phone.waitFor("the new capacity", new Phone.Condition() { public boolean holds() { return GameCanvas.warehouseCapacity == capacity + 5; } });
		assertEquals(capacity + 5, c.warehouseCapacity);
		assertEquals(coupons - 1, c.specials.get(GameServer.COUPON).count);
	}

	@Test
	public void remoteWarehouseTakesScroll() throws Exception
	{
		Phone.inGame();
		final int scrolls = GameServer.find(me().bag, 40).count;
		Phone.command("homeCommand");   // 选单
		Phone.choose(4);   // 点券
		Phone.choose(1);   // 远程仓库
		Phone.choose(0);   // 开启
		// Opening the remote warehouse uses up one item with template 40 from the bag, as the
		// count check below confirms.
		Phone.request("r=16&", "&e=-100&");
		Phone.waitFor("the warehouse menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 29; } });
		assertEquals(scrolls - 1, GameServer.find(me().bag, 40).count);
		Phone.choose(0);   // back
		Phone.waitFor("the map", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0; } });
	}
}
