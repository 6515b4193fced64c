import static org.junit.Assert.*;

import org.junit.Test;

/** Registering an account: the form, the race and sex screen, r=61, then the server choice. */
public class RegisterTest
{
	@Test
	public void registerWithRaceAndSex() throws Exception
	{
		GameCanvas c = Phone.start();
		Phone.key('5');
		Phone.mainMenu(1);
		Phone.waitState(7);
		Phone.type(0, "newbie");
		Phone.type(1, "法师");
		Phone.type(2, "87654321");
		// MicroEmulator's NUMERIC fields take only values that fit an int.
		Phone.type(3, "1390000000");
		Phone.type(4, "1390000000");
		Phone.command("okCommand");
		Phone.waitState(9);

		// Row 0: race two steps on; row 1: sex toggled (女).
		Phone.keys("68");
		Phone.key('6');
		Phone.key('2');
		Phone.key('6');
		assertEquals(1 + 2 * 2, AppConfig.self.look);
		Phone.key('5');
		assertEquals(9, c.screenState);
		Phone.key('5');
		Phone.waitState(8);

		Phone.request("r=61", "&icon=5");
		GameServer.Account a = Phone.server.accounts.get("newbie");
		assertNotNull(a);
		assertEquals("87654321", a.password);
		assertEquals("1390000000", a.phone);
		GameServer.Chr ch = Phone.server.characters.get(a.playerId);
		assertEquals("法师", ch.name);
		assertEquals(5, ch.raceGender);
		assertEquals(a.playerId, GameConfig.playerId);
	}
}
