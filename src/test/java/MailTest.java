/*
 * Tests the mailbox against mails placed straight into the server. seed() fills the own box with
 * rising ids, mailMenu() opens a row of the mail menu, and waitList() binds the shown list to the
 * newest and oldest ids the client holds. Each action is matched to the op code and mail id the
 * client sends. box() then reads back the ids the server kept.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The mailbox: send a mail, list and page the server's mails, protect, delete, delete all, reply. */
public class MailTest
{
	/** 选单 → 邮箱 → the row of the mail menu (state 37). */
	static void mailMenu(int row) throws Exception
	{
		Phone.command("homeCommand");
		Phone.waitMenu(1);
		Phone.choose(Phone.rowOf("邮箱"));
		Phone.waitMenu(37);
		Phone.choose(row);
	}

	/** Waits for the mail list (state 35) showing the mails from the newest to the oldest id. */
	static void waitList(final int newest, final int oldest) throws Exception
	{
		// Matching both ends of the id range keeps a list still on screen from an earlier step
		// from passing for the one that follows an action.
		Phone.waitFor("the mail list " + newest + ".." + oldest, new Phone.Condition() { public boolean holds() {
			return GameCanvas.menuState == 35 && Dialog.activeDialog != null && GameCanvas.newestMailId == newest && GameCanvas.oldestMailId == oldest; } });
	}

	/** The ids of the own mailbox on the server. */
	static List<Integer> box()
	{
		List<Integer> l = new ArrayList<Integer>();
		// The ids are copied under the server's lock, so the returned list stays fixed while the
		// test compares it.
		synchronized (Phone.server)
		{
			for (GameServer.Mail m : Phone.server.characters.get(1001).mailbox)
				l.add(m.id);
		}
		return l;
	}

	@Test
	public void sendMail() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr me = Phone.server.characters.get(1001), to = Phone.server.characters.get(1002);
		final int money = AppConfig.money, serverMoney = me.money;
		mailMenu(2);
		Phone.form();
		Phone.type(0, "路人甲");
		Phone.type(1, "明天见 & 再会");
		Phone.command("sendCommand");
		Phone.request("r=28", "&receiver=");
		// Sending costs one unit of money, seen first on the client and then on the server.
		Phone.waitFor("the postage", new Phone.Condition() { public boolean holds() { return AppConfig.money == money - 1; } });
		assertSame(Phone.canvas, Phone.current());
		synchronized (Phone.server)
		{
			assertEquals(serverMoney - 1, me.money);
			GameServer.Mail m = to.mailbox.get(to.mailbox.size() - 1);
			assertEquals("勇者", m.from);
			assertEquals("明天见 & 再会", m.text);
		}
	}

	@Test
	public void listAndPageMails() throws Exception
	{
		Phone.inGame();
		// Seven mails make two pages: ids[6] down to ids[2], then ids[1] and ids[0]. The first
		// page holds the five mails and three other rows, giving eight items.
		int[] ids = seed(7);
		mailMenu(4);
		Phone.request("r=29", "&op=0");
		// The newest page of five, newest first.
		waitList(ids[6], ids[2]);
		assertEquals(8, Phone.dialog().itemCount);
		// Row 1 sends op 5 with the oldest id shown and gets the two older mails. The last row
		// then sends op 4 with ids[1] and brings back the newest five.
		Phone.choose(1);
		Phone.request("&op=5&mailID=" + ids[2]);
		waitList(ids[1], ids[0]);
		Phone.choose(Phone.dialog().itemCount - 1);
		Phone.request("&op=4&mailID=" + ids[1]);
		waitList(ids[6], ids[2]);
		Phone.choose(0);
	}

	@Test
	public void protectDeleteAndReply() throws Exception
	{
		Phone.inGame();
		int[] ids = seed(5);
		mailMenu(4);
		waitList(ids[4], ids[0]);
		// Rows: 返回, 上一页, the mails newest first, 下一页.
		Phone.choose(2);
		Phone.waitMenu(36);
		Phone.choose(2);
		Phone.request("&op=2&mailID=" + ids[4]);
		Phone.waitFor("the protected mail", new Phone.Condition() { public boolean holds() {
			try { return GameCanvas.menuState == 35 && Phone.rowOf("[保护]") == 2; } catch (Throwable e) { return false; } } });
		// Index 4 is ids[4], because seed() adds the mails oldest first.
		assertEquals(1, Phone.server.characters.get(1001).mailbox.get(4).protect);

		Phone.choose(2);
		Phone.waitMenu(36);
		Phone.choose(3);
		Phone.waitFor("the refusal", new Phone.Condition() { public boolean holds() { return StallTest.logged("不能删除受保护邮件"); } });
		// The client refuses the delete by itself: no delete request for the protected mail
		// reaches the server.
		assertEquals(0, StallTest.requests("&op=1&mailID=" + ids[4]));
		Phone.choose(0);

		mailMenu(4);
		waitList(ids[4], ids[0]);
		Phone.choose(3);
		Phone.choose(3);
		Phone.request("&op=1&mailID=" + ids[3]);
		waitList(ids[4], ids[0]);
		assertEquals(java.util.Arrays.asList(ids[0], ids[1], ids[2], ids[4]), box());

		Phone.choose(3);
		// Row 4 sends op 3 with this mail's id and the oldest id; only the protected ids[4] is
		// left.
		Phone.choose(4);
		Phone.request("&op=3&mailID=" + ids[4] + "&minMailID=" + ids[0]);
		waitList(ids[4], ids[4]);
		assertEquals(java.util.Arrays.asList(ids[4]), box());

		Phone.choose(2);
		Phone.choose(1);
		Form f = Phone.form();
		assertEquals("路人甲4", ((TextField) f.get(0)).getString());
		Phone.command("backCommand");
	}

	/** Puts n mails into the own mailbox on the server (older first) and returns their ids. */
	static int[] seed(int n)
	{
		int[] ids = new int[n];
		synchronized (Phone.server)
		{
			List<GameServer.Mail> box = Phone.server.characters.get(1001).mailbox;
			box.clear();
			for (int i = 0; i < n; i++)
			{
				GameServer.Mail m = new GameServer.Mail();
				// The ids come from the server's counter, so they rise with each mail.
				m.id = ids[i] = Phone.server.nextMailId++;
				m.from = "路人甲" + i;
				m.text = "信" + i;
				m.time = "2024-01-0" + (i + 1) + " 12:00";
				box.add(m);
			}
		}
		return ids;
	}
}
