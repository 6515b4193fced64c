/*
 * Exercises GameConfig's static helpers by calling them directly and checking their return values
 * or the static fields they fill, with no game loop running. The class setup prepares the device
 * once before any test, because the profile, hotkey and script tests read and write the phone's
 * record stores. The tests share only GameConfig and AppConfig statics; each one sets the fields
 * it later asserts on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameConfig: URL and chat text, parsing, the tile in front, packed mail, the record stores, the server data. */
public class ConfigRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device(); // the record stores
	}

	@Test
	public void textIsUrlEncodedAndChatLinesKeepTheirChannel()
	{
		// The space and the Chinese character come out as percent-encoded UTF-8 bytes, while the
		// dot is left as it is.
		assertEquals("a%20b.%E4%B8%AD", GameConfig.encode("a b.中"));
		// The leading dots, the '#' and the newline are all dropped, so only the words and the
		// space between them remain.
		assertEquals("hi there", GameConfig.escape("..#hi\n there"));
		assertEquals(".全.", GameConfig.filterText(".全.hello"));
		assertEquals(".路人甲.", GameConfig.filterText(".路人甲.hi"));
		assertEquals(".全.", GameConfig.filterText(".全."));  // nothing after the prefix: kept whole, so it is dropped
		// Text with no leading dot has no channel prefix, so the result is empty.
		assertEquals("", GameConfig.filterText("hello"));
		assertEquals("#x", GameConfig.filterText("#x"));
		assertEquals(12, GameConfig.parseInt("12"));
		// Non-numeric text gives a negative result instead of throwing.
		assertTrue(GameConfig.parseInt("x1") < 0);
	}

	@Test
	public void tileInFrontFollowsTheDirection()
	{
		// Row dir holds the expected tile from (5,5): 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1.
		// For example, direction 1 gives (6,5).
		int[][] expect = { { 5, 4 }, { 6, 5 }, { 5, 6 }, { 4, 5 } };
		for (int dir = 0; dir < 4; dir++)
		{
			byte[] t = GameConfig.tileInFront(5, 5, dir);
			assertEquals(expect[dir][0], t[0]);
			assertEquals(expect[dir][1], t[1]);
		}
	}

	@Test
	public void packedMailGivesBackItsFields()
	{
		byte[] m = GameConfig.packMail(7, "路人甲", "12:00", "hello", (byte) 0, (byte) 1);
		// Field 1 is the leading int, field 2 the sender, and field 6 the last byte passed to
		// packMail.
		assertEquals(new Integer(7), GameConfig.mailField(1, m));
		assertEquals("路人甲", GameConfig.mailField(2, m));
		assertEquals(new Integer(1), GameConfig.mailField(6, m));
		assertEquals("发件人:路人甲\n时间:12:00\n内容:hello", GameConfig.mailText(m));
	}

	@Test
	public void profileHotkeysAndScriptsSurviveInTheRecordStores()
	{
		GameConfig.userName = "test";
		GameConfig.password = "12345678";
		GameConfig.rememberAccount = true;
		GameConfig.rememberPassword = false;
		GameConfig.saveProfile();
		// The byte array lands in skillHotkeys and the int array in itemHotkeys, as the assertions
		// after loadProfile show.
		GameConfig.saveHotkeys(new byte[] { 1, -1, 2 }, new int[] { 20, -1, 21 });
		GameConfig.userName = GameConfig.password = null;
		AppConfig.itemHotkeys[0] = AppConfig.skillHotkeys[2] = 0;
		GameConfig.loadProfile();
		assertEquals("test", GameConfig.userName);
		// With rememberPassword off, the password comes back as an empty string, not null.
		assertEquals("", GameConfig.password);
		assertEquals(20, AppConfig.itemHotkeys[0]);
		assertEquals(2, AppConfig.skillHotkeys[2]);
		GameConfig.clearHotkeys();
		AppConfig.itemHotkeys[0] = 0;
		GameConfig.loadProfile();
		assertEquals(0, AppConfig.itemHotkeys[0]);

		// Shift binds tighter than |, so the key is 0xE00102. The second save replaces the first
		// under the same key, and the neighbouring key has no record.
		int key = 0xE00000 | 1 << 8 | 2;
		GameConfig.saveScriptRecord(key, new byte[] { 16, 1 });
		GameConfig.saveScriptRecord(key, new byte[] { 16, 2 });
		assertArrayEquals(new byte[] { 16, 2 }, GameConfig.loadScriptRecord(key));
		assertNull(GameConfig.loadScriptRecord(key + 1));
	}

	@Test
	public void serverDataToleratesAShortReply() throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The reply holds only a count of one and a single name, then ends; readServerData still
		// reads the name and leaves version as it was set.
		out.writeShort(1);
		out.writeUTF("s1");
		GameConfig.version = "v";
		GameConfig.readServerData(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertArrayEquals(new String[] { "s1" }, GameConfig.serverNames);
		assertEquals("v", GameConfig.version);
	}
}
