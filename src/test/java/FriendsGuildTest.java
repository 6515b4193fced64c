/*
 * Seeds friends, a spouse and a guild straight into the server's characters, then walks the
 * client's list pages and member menus. Each step asserts both the rows shown and the server state
 * the action changes. page() ties each list to the r=9 request with its stype and page number.
 * Actions that go out on the next poll are awaited through waitServer, which zeroes nextPollTime
 * so the client polls at once.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Friends, spouse and guild lists (r=9) and the actions on their members. */
public class FriendsGuildTest
{
	/** Waits for the list of a page (menu state 18) and returns its rows. */
	static String[] page(String stype, int n) throws Exception
	{
		// A menu in state 18 left from an earlier page would already satisfy the wait, so the
		// pageIndex check (counted from 0) confirms that the requested page is the one shown.
		Phone.request("r=9", "stype=" + stype, "pageNum=" + n);
		Phone.waitFor("list page " + n, new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 18; } });
		assertEquals(n, AppConfig.pageIndex);
		return Phone.rows();
	}

	static void waitServer(String what, Phone.Condition c) throws Exception
	{
		GameCanvas.nextPollTime = 0;
		Phone.waitFor(what, c);
	}

	@Test
	public void friendsAndSpouse() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr hero = Phone.server.characters.get(1001), last;
		// 路人甲 is already a friend, so four new friends plus 老朋友 make the six rows paged below; 老朋友
		// is also made the spouse on both sides.
		synchronized (Phone.server)
		{
			for (int i = 1; i < 5; i++)
				hero.friends.add(Phone.server.newChr("好友" + i, 0, 1, 0).id);
			last = Phone.server.newChr("老朋友", 1, 1, 0);
			hero.friends.add(last.id);
			hero.partnerId = last.id;
			last.partnerId = hero.id;
		}
		// Six friends: page 1 has five and 下一页, page 2 the sixth after 上一页.
		Phone.key('7');
		String[] p1 = page("1", 0);
		// Five friends in rows 1 to 5 and 下一页 in row 6 make seven rows.
		assertEquals(7, p1.length);
		assertTrue(p1[1], p1[1].startsWith("路人甲 "));
		assertEquals("下一页( 2 )", p1[6]);
		Phone.choose(6);
		String[] p2 = page("1", 1);
		assertEquals(Arrays.asList(p2).toString(), "上一页( 1 )", p2[1]);
		assertTrue(p2[2], p2[2].startsWith("老朋友 "));

		Phone.choose(2);
		assertArrayEquals(new String[] { "返回", "聊天", "删除好友", "邮件" }, Phone.rows());
		Phone.choose(3);   // 邮件: the mail form addressed to the friend
		Phone.waitFor("the mail form to 老朋友", new Phone.Condition() { public boolean holds() { return Phone.current() == Phone.canvas.mailForm && "老朋友".equals(Phone.canvas.nameField.getString()); } });
		Phone.command("backCommand");

		Phone.key('7');
		page("1", 0);
		Phone.choose(1);
		Phone.choose(1);   // 聊天: the chat box addressed to 路人甲
		Phone.waitFor("the chat box to 路人甲", new Phone.Condition() { public boolean holds() { return Phone.current() == GameCanvas.chatForm && ".路人甲.".equals(GameCanvas.chatField.getString()); } });
		Phone.command("backCommand");

		Phone.key('7');
		page("1", 0);
		Phone.choose(1);
		Phone.choose(2);   // 删除好友 rides on the next poll
		// The wait reads only the server's friend list; the r=12 check after it ties the removal
		// to a record the client sent.
		waitServer("路人甲 off the friend list", new Phone.Condition() { public boolean holds() { return !hero.friends.contains(new Integer(1002)); } });
		Phone.request("r=12", "0f000003e90a0002000003ea");

		// 婚姻 through 选单 → 交友菜单: the spouse's list
		Phone.inGame();
		Phone.command("homeCommand");
		Phone.choose(3);
		Phone.choose(4);
		String[] spouse = page("2", 0);
		assertTrue(spouse[1], spouse[1].startsWith("老朋友 "));
		Phone.choose(1);
		// The spouse's menu has only 返回 and 聊天, without a friend's 删除好友 and 邮件.
		assertArrayEquals(new String[] { "返回", "聊天" }, Phone.rows());
		Phone.choose(0);
	}

	@Test
	public void guildMembersAndBoard() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr other = Phone.server.characters.get(1002);
		Phone.keys("*7");
		Phone.waitFor("the guild menu", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 20; } });
		Phone.choose(4);   // 公告板
		Phone.request("r=71");
		Phone.waitFor("the board", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 34; } });
		assertArrayEquals(new String[] { "本周六公会战,请准时参加" }, Phone.texts());
		Phone.choose(0);

		Phone.keys("*7");
		Phone.choose(0);   // 会员名单
		String[] members = page("7", 0);
		assertTrue(members[2], members[2].startsWith("路人甲 Lv5 会员"));
		Phone.choose(2);
		assertArrayEquals(new String[] { "返回", "聊天", "开除会员", "升职降职" }, Phone.rows());
		Phone.choose(3);   // 升职降职
		// The promotion shows on the server as the member's guildRank of 1.
		waitServer("路人甲 promoted", new Phone.Condition() { public boolean holds() { return other.guildRank == 1; } });
		Phone.request("r=12", "0f000003e9080014000003ea");

		Phone.inGame();
		Phone.keys("*7");
		Phone.choose(0);
		page("7", 0);
		Phone.choose(2);
		Phone.choose(2);   // 开除会员
		// An empty guild name on the server means the member was dismissed.
		waitServer("路人甲 out of the guild", new Phone.Condition() { public boolean holds() { return other.guild.length() == 0; } });
		Phone.request("r=12", "0f000003e9080003000003ea");
	}
}
