/*
 * Opens 选单 → 点券 → 特殊物品 and checks the r=42 request that fills the list. It then drops one coupon
 * and waits until the server's coupon count falls by one and the menu is back on the map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 选单 → 点券 → 特殊物品: the list of packet 42, and dropping one. */
public class SpecialItemsTest
{
	@Test
	public void specialItemIsDropped() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr c = Phone.server.characters.get(1001);
		final int coupons = c.specials.get(GameServer.COUPON).count;
		Phone.command("homeCommand");   // 选单
		Phone.choose(4);   // 点券
		Phone.choose(2);   // 特殊物品
		Phone.request("r=42&");
		Phone.waitFor("the special items", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 38; } });
		// The row label carries the coupon count read from the server beforehand, so the row is
		// found as "点券x" plus that count.
		Phone.choose(Phone.rowOf("点券x" + coupons));
		Phone.waitFor("the discard dialog", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 39; } });
		Phone.choose(1);   // 丢弃
		Phone.request("r=20&", "&d=0f000003e9050064" + "ffffffff");   // (15, pid, 5, id 100, -1)
		Phone.waitFor("the drop", new Phone.Condition() { public boolean holds() { return c.specials.get(GameServer.COUPON).count == coupons - 1; } });
		Phone.waitFor("the map", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 0; } });
	}
}
