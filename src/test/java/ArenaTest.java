import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/** The own arena (set up, info, leave) and a challenge of 路人甲's arena. */
public class ArenaTest
{
	@Test
	public void arenaSetUpInfoLeaveAndChallenge() throws Exception
	{
		Phone.inGame();
		final GameServer.Chr hero = Phone.server.characters.get(1001);
		// 选单 → 个人信息菜单 → 摆设擂台: the arena form; six challengers are refused with nothing sent.
		Phone.command("homeCommand");
		Phone.choose(2);
		Phone.choose(4);
		assertEquals("擂台", Phone.form().getTitle());
		Phone.type(0, "100");
		Phone.type(1, "6");
		Phone.type(2, "来打我");
		Phone.command("layoutCommand");
		assertEquals("人数设置有误", ((Alert) Phone.current()).getString());
		assertFalse(sent("r=48"));
		dismissAlert();
		Phone.type(1, "2");
		Phone.command("layoutCommand");
		Phone.request("r=48", "&gbm=100", "&gfn=2");
		Phone.waitState(15);
		assertTrue((hero.flags & 4) != 0);
		assertEquals("来打我", hero.arenaSlogan);
		Phone.waitFor("the own arena", new Phone.Condition() { public boolean holds() { return AppConfig.self.arenaId == 1001; } });
		// 选单 (arena menu 43) → 擂台信息: the own arena's info, 返回 only.
		Phone.command("homeCommand");
		Phone.choose(1);
		Phone.request("r=50", "&gamblingID=1001");
		assertEquals(1, Phone.dialog().itemCount);
		assertTrue(Phone.texts()[0].contains("押金:100铜"));
		Phone.choose(0);
		// 退擂
		Phone.command("homeCommand");
		Phone.choose(2);
		Phone.request("r=49");
		Phone.waitFor("the arena closed", new Phone.Condition() { public boolean holds() { return (hero.flags & 4) == 0 && (AppConfig.self.flags & 4) == 0; } });

		// "*5" → 路人甲 → 查擂 → 挑战: the stake is paid and the duel starts.
		int money = hero.money;
		Phone.keys("*5");
		Phone.choose(1);
		Phone.choose(10);
		Phone.request("r=50", "&gamblingID=1002");
		assertEquals(2, Phone.dialog().itemCount);
		Phone.choose(1);
		Phone.request("r=51", "&gamblingID=1002");
		Phone.waitFor("the server's answer", new Phone.Condition() { public boolean holds() { return logged("挑战路人甲开始! 押金50铜"); } });
		assertEquals(money - 50, hero.money);
		GameCanvas.nextPollTime = 0;   // the next poll brings the battle record
		Phone.waitState(21);
		GameServer.Battle duel = Phone.server.battles.get(hero.battleId);
		assertEquals(1002, duel.arenaOwner);
		assertEquals(1002, AppConfig.units[0].id);
	}

	static boolean sent(String prefix)
	{
		for (Object r : Phone.server.requests.toArray())
			if (((String) r).startsWith(prefix))
				return true;
		return false;
	}

	static boolean logged(String text)
	{
		for (int i = 0; i < Logger.messages.size(); i++)
			if (text.equals(((Logger) Logger.messages.elementAt(i)).text))
				return true;
		return false;
	}

	/** The alert's own dismiss command, as its soft key gives it. */
	static void dismissAlert() throws Exception
	{
		Displayable alert = Phone.current();
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
		Phone.form();
	}

}
