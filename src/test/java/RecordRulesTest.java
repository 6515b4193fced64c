/*
 * Checks Logger's static rules without a server. It covers a record's binary and hex forms,
 * running an NPC script one call at a time, playing queued map records against AppConfig units,
 * counting down a battle replay, and trimming the message log. Logger, AppConfig, GameConfig and
 * GameState keep all of this in statics, so clean() rebuilds a known world before every test.
 * host() starts the device once so that dialogs can measure their text.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Logger: the wire record, the NPC script steps, map playback, battle replay, the message log. */
public class RecordRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device(); // fonts for the step dialogs
	}

	@Before
	public void clean()
	{
		// Each test starts with no script and no replies, and only unit 1001 at (5,5) is
		// registered, both as self and in the players table.
		Logger.reset();
		Logger.script = null;
		Logger.scriptPos = -1;
		Logger.scriptReplies.removeAllElements();
		AppConfig.clearAll();
		AppConfig.self = unit(1001, 5, 5);
		AppConfig.players.put(new Integer(1001), AppConfig.self);
		GameConfig.playerId = 1001;
		GameState.instance.mapTiles = new byte[12][12]; // open grass
	}

	static AppConfig unit(int id, int x, int y)
	{
		AppConfig a = new AppConfig();
		a.id = id;
		a.name = "u" + id;
		a.x = x;
		a.y = y;
		return a;
	}

	@Test
	public void recordKeepsItsFieldsOnTheWireAndInText()
	{
		// The negative arg and value check that signs survive the round trip, and -70000 does not
		// fit in a short.
		Logger l = new Logger((byte) 15, 1001, (short) 6, (short) -2, -70000);
		Logger back = new Logger(l.toBytes());
		assertEquals(15, back.type);
		assertEquals(1001, back.target);
		assertEquals(6, back.sub);
		assertEquals(-2, back.arg);
		assertEquals(-70000, back.value);
		Logger.outQueue.addElement(l);
		Logger.outQueue.addElement(new Logger((byte) 2, 7, 1));
		// The expected text is the two queued records back to back, 24 hex digits each, in the
		// order they were added. Passing it through GameConfig.encode must leave it unchanged.
		String text = Logger.encodeQueue(true);
		assertEquals("0f000003e906fffefffeee90" + "020000000700000000000001", text);
		assertEquals(text, GameConfig.encode(text));
	}

	@Test
	public void scriptAsksThenGivesOnlyForTheChosenRowAndEnds() throws Exception
	{
		Logger.script = new Logger[] {
			new Logger((byte) 1, 0, (short) 0, (short) 0, 0),
			new Logger((byte) 2, 0, (short) 2, (short) 1, 0),
			new Logger((byte) 18, 0, (short) 0, (short) 0, 501),
			new Logger((byte) 18, 0, (short) 0, (short) 1, 502),
			new Logger((byte) 20, 0, (short) 0, (short) 0, 0x10) };
		Logger.texts = new String[] { "hello", "want one?", "yes", "no" };
		Logger.scriptPos = 0;
		// runScript returns -1 while a dialog waits. Dialog.selectedIndex is the pick the next
		// call acts on.
		assertEquals(-1, Logger.runScript());
		assertEquals(1, Dialog.activeDialog.itemCount);
		Dialog.selectedIndex = 0;
		assertEquals(-1, Logger.runScript());
		assertEquals(2, Dialog.activeDialog.itemCount);
		assertEquals(-1, Logger.runScript()); // no choice yet
		Dialog.selectedIndex = 1;
		// With row 1 chosen, only the type 18 step whose arg is 1 queues its record, so
		// pendingQueue holds only value 502. The script is then cleared, and a reply whose arg and
		// value are both 1 is kept.
		assertEquals(0x10, Logger.runScript());
		assertNull(Logger.script);
		assertEquals(1, Logger.pendingQueue.size());
		assertEquals(502, ((Logger) Logger.pendingQueue.elementAt(0)).value);
		Logger reply = (Logger) Logger.scriptReplies.elementAt(0);
		assertEquals(1, reply.arg);
		assertEquals(1, reply.value);
	}

	@Test
	public void battleStepAsksTheServerAndWaitsAtTheNextStep()
	{
		// A type 11 step returns 0x04 at once and queues an outgoing record carrying its value 77.
		// It leaves scriptPos on the next step, so the following call runs the end step.
		Logger.script = new Logger[] { new Logger((byte) 11, 0, (short) 0, (short) 0, 77), new Logger((byte) 20, 0, (short) 0, (short) 0, 0x40) };
		Logger.texts = new String[0];
		Logger.scriptPos = 0;
		assertEquals(0x04, Logger.runScript());
		assertEquals(77, ((Logger) Logger.outQueue.elementAt(0)).value);
		assertEquals(1, Logger.scriptPos);
		assertEquals(0x40, Logger.runScript());
	}

	@Test
	public void walkingMovesTeamsAndReportsTheOwnStep() throws Exception
	{
		AppConfig self = AppConfig.self;
		AppConfig other = unit(2000, 1, 1);
		AppConfig.players.put(new Integer(2000), other);
		Logger.enqueue(new Logger((byte) 32, 1001, 2000));
		Logger.enqueue(new Logger((byte) 2, 1001, 1));
		Logger.enqueue(new Logger((byte) 2, 1001, 1));
		// playMap returns 0 here. It applies the type 32 link, which makes 1001 the leader and
		// 2000 its follower, and starts the first step, during which canAct(self) is false.
		assertEquals(0, Logger.playMap());
		assertSame(self, other.team);
		assertTrue(self.isTeamLeader() && other.isFollower());
		assertEquals(6, self.x);
		assertEquals(5, other.x); // the member steps into the tile the leader left
		assertTrue(self.stepped);
		assertEquals(6, self.stepX);
		assertFalse(Logger.canAct(self));
		assertEquals(1, Logger.pending.size()); // the second step waits for the first
		Thread.sleep(200);
		Logger.playMap();
		assertEquals(7, self.x);
		Logger.enqueue(new Logger((byte) 8, 2000, 1001));
		Logger.playMap();
		assertNull(other.team);
		assertNull(self.team);
		Logger.enqueue(new Logger((byte) 4, 1001, (short) 3, (short) 0, 0));
		assertEquals(2, Logger.playMap());
	}

	@Test
	public void followerStartsTheLeadersBattle()
	{
		AppConfig leader = unit(2000, 1, 1);
		AppConfig.players.put(new Integer(2000), leader);
		Logger.joinTeam(leader, AppConfig.self);
		Logger.enqueue(new Logger((byte) 11, 2000, (short) 0, (short) 0, 9));
		assertEquals(4, Logger.playMap());
	}

	@Test
	public void battleReplayAppliesEachRecordAndCountsDown()
	{
		AppConfig monster = unit(101, 0, 0);
		monster.hp = 30;
		monster.maxHp = 30;
		AppConfig.units[3] = monster;
		// Enqueuing a battle record applies it at once. The -50 change leaves the 30 hp monster in
		// slot 3 at 0, not -20, and sets its blink.
		Logger.enqueue(new Logger((byte) 21, 10, (short) 1, (short) 3, -50));
		Logger.enqueue(new Logger((byte) 22, 3, 0));
		assertEquals(2, Logger.pendingCount());
		assertEquals(0, monster.hp);
		assertEquals(1, monster.blink);
		int n = 0;
		// Each pendingCount call advances the replay, so this loop spins it down until the type 22
		// record clears slot 3. The 100-call cap stops a stuck replay from hanging the test.
		while (Logger.pendingCount() > 0 && n++ < 100) { }
		assertNull(AppConfig.units[3]);
		assertTrue(n < 100);
	}

	@Test
	public void messageLogKeepsFiveLinesAndBubblesForUnitsOnTheMap()
	{
		Logger.initScreen();
		AppConfig.playerIndex.put("u1001", AppConfig.self);
		for (int i = 0; i < 7; i++)
			Logger.addMessage("line " + i);
		assertEquals(5, Logger.messages.size());
		assertEquals("line 2", ((Logger) Logger.messages.elementAt(0)).text);
		Logger.addMessage("u1001: hi");
		Logger.addMessage("nobody: hi");
		// A "name: text" line adds a bubble only when the name is in playerIndex. No bubble is
		// added in textOnly mode either.
		assertEquals(1, AppConfig.chatBubbles.size());
		GameState.textOnly = true;
		Logger.addMessage("u1001: again");
		GameState.textOnly = false;
		assertEquals(1, AppConfig.chatBubbles.size());
	}
}
