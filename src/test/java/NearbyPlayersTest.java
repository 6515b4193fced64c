import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** 附近的人 (*5): the player menu's team actions, invite / leave and join / leave. */
public class NearbyPlayersTest
{
	/** *5, then 路人甲 from the list (state 3) and an action of the player menu (state 4). */
	static void playerMenu(String action) throws Exception
	{
		Phone.keys("*5");
		Phone.waitFor("the nearby list", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 3; } });
		String[] list = Phone.rows();
		assertEquals(2, list.length);
		assertTrue(list[1], list[1].endsWith(" 路人甲"));
		Phone.choose(1);
		assertEquals(4, GameCanvas.menuState);
		Phone.choose(Arrays.asList(Phone.rows()).indexOf(action));
	}

	/** Lets the client poll and waits until server and client agree on the teams. */
	static void teams(final int heroLeader, final int otherLeader) throws Exception
	{
		final GameServer.Chr hero = Phone.server.characters.get(1001), other = Phone.server.characters.get(1002);
		GameCanvas.nextPollTime = 0;
		Phone.waitFor("the teams " + heroLeader + "/" + otherLeader, new Phone.Condition() {
			public boolean holds() {
				AppConfig me = AppConfig.self, him = AppConfig.findById(1002);
				return hero.leaderId == heroLeader && other.leaderId == otherLeader
					&& (me.team == null ? 0 : me.team.id) == heroLeader && (him.team == null ? 0 : him.team.id) == otherLeader;
			}
		});
	}

	@Test
	public void inviteJoinAndLeaveTeam() throws Exception
	{
		Phone.inGame();
		playerMenu("邀请入队");   // (32, me, 1002)
		teams(1001, 1001);
		Phone.request("r=12", "20000003e9000000000003ea");
		AppConfig me = AppConfig.self, him = AppConfig.findById(1002);
		assertTrue(me.isTeamLeader());
		assertTrue(me.members.contains(him));

		// The leader picks who leaves: (33, me, 1002)
		Phone.keys("*9");
		Phone.waitFor("the member list", new Phone.Condition() { public boolean holds() { return GameCanvas.menuState == 3; } });
		assertEquals("让哪一位离队?", Phone.texts()[0]);
		String member = Phone.rows()[1];
		assertTrue(member, member.startsWith("[队友]") && member.endsWith(" 路人甲"));
		Phone.choose(1);
		teams(0, 0);
		Phone.request("r=12", "21000003e9000000000003ea");

		playerMenu("加入队伍");   // when in no team: (7, me, 1002)
		teams(1002, 1002);
		Phone.request("r=12", "07000003e9000000000003ea");
		assertTrue(AppConfig.self.isFollower());
		assertTrue(AppConfig.findById(1002).members.contains(AppConfig.self));

		Phone.keys("*9");   // a member leaves by itself: (8, me, 1002)
		teams(0, 0);
		Phone.request("r=12", "08000003e9000000000003ea");
		assertTrue(AppConfig.self.canJoinTeam());
	}
}
