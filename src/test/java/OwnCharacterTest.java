/*
 * Covers the own character's map screens by pressing keys and checking both the client's copy and
 * the server's Chr. record() builds the 24-digit type-15 record the client sends, so a request can
 * be matched by its content. itemAction() walks the bag menus and waits until packet 20 has
 * replaced the bag entry under key 6, which marks the reply as handled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The own character's screens on the map: info and refresh, settings, hotkeys, inventory. */
public class OwnCharacterTest
{
	static final int HERO = 1001;

	static GameServer.Chr hero()
	{
		return Phone.server.characters.get(HERO);
	}

	/** A type-15 record of the own character as the client sends it: 24 hex digits. */
	static String record(int sub, int arg, int value)
	{
		// record(7, 0, f) gives "0f", "000003e9" for 1001, "07", "0000", then f in eight hex
		// digits. sub and arg are masked so they fit two and four digits.
		return String.format("0f%08x%02x%04x%08x", HERO, sub & 255, arg & 0xFFFF, value);
	}

	@Test
	public void playerInfoShowsOwnDataAndRefreshReloadsIt() throws Exception
	{
		Phone.inGame();
		GameServer.Chr h = hero();
		Phone.key('1');
		Phone.waitMenu(5);
		assertEquals("更新(*8)", Phone.rows()[1]);
		String info = Phone.texts()[0];
		assertTrue(info, info.startsWith("勇者\n公会:勇者公会\n联盟 等级: " + h.level + "\n人类男"));
		assertTrue(info, info.contains("0金5银0铜\n生命: " + h.hp + "/" + h.maxHp + "\n魔法: " + h.mp + "/" + h.maxMp));
		assertTrue(info, info.contains("经验: 40/300\n荣誉: 10\n力量: 5\n敏捷: 5\n耐力: 5\n智慧: 5"));

		// Money is changed only on the server and the log is cleared, so the r=13 request followed
		// by 777 on the client shows that the refresh reloaded the data.
		h.money = 777;
		Phone.server.requests.clear();
		Phone.choose(1);
		Phone.request("r=13");
		mapAgainWalkable();
		assertEquals(777, AppConfig.money);

		// A second refresh in a row (key *8) asks for the whole map again too.
		Phone.server.requests.clear();
		Phone.keys("*8");
		Phone.request("r=13");
		mapAgainWalkable();
	}

	/** Back on the map after a refresh: its tiles are held and the hero walks one tile right. */
	static void mapAgainWalkable() throws Exception
	{
		// The data flag, map state 15 and no deferred event must all hold, so the step below is
		// taken on the reloaded map.
		Phone.waitFor("the map again", () -> AppConfig.dataReady && Phone.canvas.screenState == 15 && Phone.canvas.deferredEvent == 0);
		assertNotNull(GameState.instance.mapTiles);
		int x = AppConfig.self.x;
		Phone.step('6');
		assertEquals(x + 1, AppConfig.self.x);
	}

	@Test
	public void settingsChangeOwnFlags() throws Exception
	{
		Phone.inGame();
		int flags = AppConfig.self.flags;
		boolean details = GameState.textOnly;
		Phone.key('9');
		Phone.waitMenu(16);
		assertEquals("确认", Phone.rows()[0]);
		Phone.choose(Phone.rowOf("决斗"));
		// The label follows the original bit 0x100: a clear bit gives 关, a set bit gives 开.
		assertEquals("决斗:" + ((flags & 0x100) == 0 ? "关" : "开"), Phone.rows()[3]);
		Phone.choose(Phone.rowOf("文字显示"));
		assertEquals(!details, GameState.textOnly);

		Phone.server.requests.clear();
		// Confirming sends the toggled flags as a sub-7 record, while textOnly stays flipped on
		// the client alone.
		Phone.choose(0);
		Phone.request("r=12", "&d=" + record(7, 0, flags ^ 0x100));
		Phone.waitFor("the server's flags", () -> hero().flags == (flags ^ 0x100));
		assertEquals(flags ^ 0x100, AppConfig.self.flags);
		assertEquals(!details, GameState.textOnly);
	}

	@Test
	public void mapAndBattleHotkeysAreSavedAndUsed() throws Exception
	{
		Phone.inGame();
		// Clearing the hotkey before the choice shows the choice was stored; clearing it again
		// before loadProfile shows it was saved.
		AppConfig.itemHotkeys[0] = -1;
		AppConfig.skillHotkeys[0] = -1;
		Phone.command("homeCommand");
		Phone.choose(Phone.rowOf("热键设置"));
		Phone.choose(Phone.rowOf("设置地图热键"));
		Phone.waitMenu(25);
		Phone.choose(Phone.rowOf("*1"));
		Phone.waitMenu(26);
		Phone.choose(Phone.rowOf("小红药"));
		assertEquals(10, AppConfig.itemHotkeys[0]);
		AppConfig.itemHotkeys[0] = -1;
		GameConfig.loadProfile();
		assertEquals(10, AppConfig.itemHotkeys[0]);

		final GameServer.Item potion = GameServer.find(hero().bag, 10);
		final int count = potion.count;
		Phone.server.requests.clear();
		Phone.keys("*1");
		// *1 sends a sub-4 record with the potion's slot and -1, which %08x prints as ffffffff.
		Phone.request("r=20", "&d=" + record(4, potion.slot, -1));
		Phone.waitFor("the potion used", () -> potion.count == count - 1);

		Phone.command("homeCommand");
		Phone.choose(Phone.rowOf("热键设置"));
		Phone.choose(Phone.rowOf("设置战斗热键"));
		Phone.waitMenu(22);
		Phone.choose(Phone.rowOf("*7"));
		Phone.waitMenu(23);
		Phone.choose(Phone.rowOf("火球术"));
		assertEquals(0, AppConfig.skillHotkeys[0]);
		AppConfig.skillHotkeys[0] = -1;
		GameConfig.loadProfile();
		assertEquals(0, AppConfig.skillHotkeys[0]);
	}

	/** Opens the bag on key 3, a group, an item and one of its actions; waits for packet 20. */
	static void itemAction(String group, String item, String action) throws Exception
	{
		// The entry under key 6 is kept so that the wait ends once packet 20 has put a new one
		// there.
		final Object mark = Item2.bag.get(new Integer(6));
		Phone.key('3');
		Phone.waitMenu(21);
		Phone.choose(Phone.rowOf(group));
		Phone.waitMenu(6);
		Phone.choose(Phone.rowOf(item));
		Phone.waitMenu(7);
		Phone.server.requests.clear();
		Phone.choose(Phone.rowOf(action));
		Phone.request("r=20");
		Phone.waitFor("packet 20", () -> Item2.bag.get(new Integer(6)) != mark);
	}

	@Test
	public void inventoryUseDropAndEquip() throws Exception
	{
		Phone.inGame();
		GameServer.Chr h = hero();
		GameServer.Item potion = GameServer.find(h.bag, 10);
		int count = potion.count;
		// The hero loses 30 hp on the server, so the heal shows as maxHp on both sides.
		h.hp = h.maxHp - 30;
		itemAction("消耗品", "小红药", "使用");
		assertEquals(count - 1, potion.count);
		assertEquals(h.maxHp, h.hp);
		assertEquals(count - 1, Item2.findByTemplate(10).count);
		assertEquals(h.maxHp, AppConfig.self.hp);

		itemAction("消耗品", "小蓝药", "丢全部");
		assertNull(GameServer.find(h.bag, 11));
		assertNull(Item2.findByTemplate(11));

		itemAction("装备", "布甲", "装备/卸掉");
		assertTrue(h.bag.get(3).equipped);
		assertTrue(Item2.findBySlot(3).equipped);
		assertTrue(AppConfig.self.isEquipped(21, (byte) 3));
	}
}
