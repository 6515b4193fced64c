import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** 密信: a private line to the player is kept in the 密信 list; mark read, reply and delete from it. */
public class PrivateLetterTest
{
	@Test
	public void privateLetterReadReplyDelete() throws Exception
	{
		final GameCanvas canvas = Phone.inGame();
		final GameServer server = Phone.server;
		final int unread = canvas.newLetterCount;
		synchronized (server) {   // 路人甲 says a private line to 勇者
			server.say(server.characters.get(1002), ".勇者.今晚组队吗");
		}
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("the letter", () -> canvas.newLetterCount == unread + 1);

		// 选单 → 邮箱 (the 密信 row shows the unread count) → 密信 → the newest letter → 标记为已读
		assertEquals("密信[" + (unread + 1) + "]", openLetters());
		assertEquals("路人甲(新)", Phone.rows()[1]);
		pickLetter(0);
		Phone.waitFor("the menu closed", () -> GameCanvas.menuState == 0);
		assertEquals(unread, canvas.newLetterCount);
		openLetters();
		assertEquals("路人甲", Phone.rows()[1]);
		final int rows = Dialog.activeDialog.itemCount;

		// 回复 opens the chat room with the private prefix filled in.
		pickLetter(1);
		Form chat = Phone.form();
		assertEquals("聊天室", chat.getTitle());
		assertEquals(".路人甲.", ((TextField) chat.get(0)).getString());
		Phone.command("backCommand");
		Phone.waitFor("the map", () -> Phone.current() == canvas && GameCanvas.menuState == 0);

		// 删除 takes it off the list.
		openLetters();
		pickLetter(2);
		Phone.waitFor("the menu closed", () -> GameCanvas.menuState == 0);
		openLetters();
		assertEquals(rows - 1, Dialog.activeDialog.itemCount);
	}

	/** 选单 → 邮箱 → 密信: leaves the letter list (state 27) open; returns the 密信 row's label. */
	static String openLetters() throws Exception
	{
		Phone.command("homeCommand");
		Phone.choose(1);
		Phone.waitFor("the mail menu", () -> GameCanvas.menuState == 37);
		String label = Phone.rows()[1];
		Phone.choose(1);
		Phone.waitFor("the letter list", () -> GameCanvas.menuState == 27);
		return label;
	}

	/** Picks the newest letter (row 1) and then the action row (0 标记为已读, 1 回复, 2 删除). */
	static void pickLetter(int action) throws Exception
	{
		Phone.choose(1);
		Phone.waitFor("the letter's actions", () -> GameCanvas.menuState == 28);
		assertEquals("标记为已读", Phone.rows()[0]);
		Phone.choose(action);
	}

}
