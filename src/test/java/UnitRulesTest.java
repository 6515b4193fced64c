/*
 * Feeds hand-built byte streams to AppConfig.read and readExtra and checks what they build: the
 * map unit table with team links, a battle list placed by slot, and the own money, warehouse, bag
 * and skill slots. The remaining tests cover toggleEquip limits and Item2.encode. Each test writes
 * into one DataOutputStream, and in() reads back every byte written so far. The write order must
 * therefore match the reader's field order exactly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of AppConfig and Item2: unit and item readers, team links, equipping, the sale list. */
public class UnitRulesTest
{
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);

	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device(); // GameCanvas (warehouseUsed, warehouseCapacity) needs the device
	}

	@Before
	public void clean()
	{
		// Units, bag and skill slots live in statics, so each test clears them and marks all five
		// skill slots empty with -1.
		AppConfig.clearAll();
		AppConfig.self = null;
		Item2.bag.clear();
		Item2.all.clear();
		for (int i = 0; i < 5; i++)
			AppConfig.skillSlots[i] = -1;
	}

	DataInputStream in()
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Writes one unit in the order AppConfig.read expects. The bytes 2 and 3 are the position
	 * findStallAt looks up. leaderId is 0 for no team, or the unit's own id for a leader.
	 */
	void unit(int id, String name, int leaderId) throws Exception
	{
		out.writeInt(id);
		out.writeUTF(name);
		out.writeUTF("");
		out.writeUTF("");
		out.writeByte(3); // race 1, sex 1
		out.writeShort(4);
		out.writeShort(0);
		out.writeInt(0);
		out.writeByte(2);
		out.writeByte(3);
		out.writeByte(1);
		for (int i = 0; i < 5; i++)
			out.writeInt(50);
		out.writeShort(0);
		out.writeInt(leaderId);
		out.writeInt(0);
		out.writeInt(0);
	}

	void item(int slot, int id, int kind, int count) throws Exception
	{
		out.writeByte(slot);
		out.writeShort(id);
		out.writeByte(kind);
		out.writeUTF("item" + id);
		out.writeUTF("");
		out.writeByte(count);
		out.writeInt(10);
		out.writeByte(0);
	}

	@Test
	public void mapUnitsAreLinkedIntoTeams() throws Exception
	{
		// The leading short is the unit count, 3 here. With true and 1001, the reader makes unit
		// 1001 AppConfig.self.
		out.writeShort(3);
		unit(1001, "me", 0);
		unit(2000, "leader", 2000);
		unit(2001, "member", 2000);
		AppConfig.read(in(), true, 1001);
		AppConfig me = AppConfig.self, leader = AppConfig.findById(2000), member = AppConfig.findByName("member");
		assertEquals(1001, me.id);
		assertEquals(1 + 2 * 1, me.look);
		assertTrue(leader.isTeamLeader() && !leader.isFollower());
		assertTrue(member.isFollower() && !member.canJoinTeam() && !member.hasNoTeam());
		assertTrue(me.canJoinTeam() && me.hasNoTeam());
		assertSame(member, leader.members.elementAt(0));
		// All three units were written at (2,3), and member, the last one written, is the one
		// found.
		assertSame(member, AppConfig.findStallAt((byte) 2, (byte) 3));
	}

	@Test
	public void battleListPutsTheOwnCharacterInItsSlot() throws Exception
	{
		AppConfig me = new AppConfig();
		me.id = 1001;
		AppConfig.self = me;
		out.writeShort(2);
		unit(1001, "me", 0);
		// In a battle list, read with false, each unit is followed by its slot byte. The own unit
		// keeps the existing self object and takes slot 12.
		out.writeByte(12);
		unit(101, "wolf", 0);
		out.writeByte(2);
		AppConfig.read(in(), false, 1001);
		assertSame(me, AppConfig.units[12]);
		assertEquals(12, me.slot);
		assertEquals("wolf", AppConfig.units[2].name);
	}

	@Test
	public void ownBlockFillsTheBagAndItsGroups() throws Exception
	{
		// Money 500 leads, and warehouse used 3 and capacity 10 follow the four shorts. Three bag
		// items and one skill item with slot -1 come next, then five skill slot ids with only the
		// first set.
		out.writeInt(500);
		out.writeInt(10);
		out.writeInt(100);
		for (int i = 0; i < 4; i++)
			out.writeShort(5);
		out.writeShort(3);
		out.writeShort(10);
		out.writeByte(2);
		out.writeByte(3);
		item(0, 20, 6, 5);
		item(1, 30, 4, 1);
		item(2, 31, 4, 1);
		out.writeByte(1);
		item(-1, 40, 3, 1);
		for (int i = 0; i < 5; i++)
			out.writeShort(i == 0 ? 40 : -1);
		AppConfig.readExtra(in());
		assertEquals(500, AppConfig.money);
		assertEquals(3, GameCanvas.warehouseUsed);
		assertEquals(10, GameCanvas.warehouseCapacity);
		assertTrue(AppConfig.dataReady);
		// The two kind 4 items count in group 1, and the kind 6 item counts in group 2.
		assertEquals(2, Item2.categoryCounts[1]);
		assertEquals(1, Item2.categoryCounts[2]);
		assertEquals(3, Item2.typeOf(40));
		assertSame(Item2.findBySlot(0), Item2.findByTemplate(20));
		assertEquals(40, AppConfig.skillSlots[0]);
	}

	@Test
	public void equippingKeepsFiveSkillsAndOneItemOfAKind() throws Exception
	{
		AppConfig me = new AppConfig();
		Item2[] skills = new Item2[6];
		for (int i = 0; i < 6; i++)
		{
			skills[i] = new Item2();
			skills[i].id = 40 + i;
			skills[i].kind = 3;
			// toggleEquip returns the item it put on. Only five kind 3 skills fit, so the sixth
			// returns null and sets lastError to skillmax.
			assertSame(i < 5 ? skills[i] : null, me.toggleEquip(skills[i]));
		}
		assertEquals("skillmax", GameConfig.lastError);
		// Toggling an equipped skill takes it off and still returns it.
		assertSame(skills[0], me.toggleEquip(skills[0])); // off again
		assertFalse(me.isEquipped(40, (byte) 0));
		Item2 sword = new Item2(), axe = new Item2();
		sword.kind = axe.kind = 4;
		sword.slot = 1;
		axe.slot = 2;
		Item2.bag.put(new Integer(1), sword);
		Item2.bag.put(new Integer(2), axe);
		me.toggleEquip(sword);
		// Only one kind 4 item can be on at a time: equipping the axe takes the sword off.
		assertSame(sword, me.toggleEquip(axe));
		assertTrue(axe.equipped && !sword.equipped);
	}

	@Test
	public void saleListHoldsOnlyItemsPutOnSale()
	{
		Item2 a = new Item2(), b = new Item2();
		a.slot = 3;
		a.sellCount = 2;
		a.price = 100;
		b.slot = 4;
		Item2.bag.put(new Integer(3), a);
		Item2.bag.put(new Integer(4), b);
		// encode writes slot.sellCount.price and a comma for each item on sale. b, with no
		// sellCount, is left out. Once a's count is reset to 0, the result is empty.
		assertEquals("3.2.100,", Item2.encode(Item2.bag));
		a.sellCount = 0;
		assertEquals("", Item2.encode(Item2.bag));
	}
}
