/*
 * Checks GameState's decoding and step rules with the run loop ended. mapPacket() writes one
 * packet into a shared byte stream. The first test reads it back through readPlayers, readMap and
 * readObjects in that order, then asks canMove and triggerAt about tiles.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameState: the map packet sections, what blocks a step, triggers, held maps. */
public class MapRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device();
	}

	/**
	 * JUnit creates a new instance for each test, so every test starts with an empty stream.
	 */
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);

	DataInputStream in()
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** Packet 13's map part: header, the own block (empty bag), tiles 4x3 with water at (2,1), one trigger. */
	void mapPacket(int mapId) throws Exception
	{
		out.writeInt(mapId);
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (int i = 0; i < 6; i++)
			out.writeShort(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		for (int i = 0; i < 5; i++)
			out.writeShort(-1);
		out.writeByte(4);
		out.writeByte(3);
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0 });
		out.writeByte(5);
		out.write(new byte[] { 10, 0, 0, 0, 0 });
		out.writeShort(1);
		out.write(new byte[] { 3, 2, 2, 0, 7, 1 });
	}

	@Test
	public void mapSectionsDecideWhereAUnitMayStep() throws Exception
	{
		GameState map = new GameState();
		mapPacket(9);
		DataInputStream in = in();
		assertTrue(map.readPlayers(in, false));
		map.readMap(in);
		map.readObjects(in);
		assertEquals(9, GameState.mapId);
		assertTrue(GameState.loadedMaps.containsKey(new Integer(9)));
		assertEquals(10, map.encounterRates[0]);

		bytes.reset();
		out.writeShort(1);
		out.write(new byte[] { 0, 2, 1 }); // a tree at (0,2)
		// loadObjects takes its own buffer, so the stream is reset before the tree object is
		// written.
		map.loadObjects(bytes.toByteArray());

		AppConfig a = new AppConfig();
		a.x = 1;
		a.y = 1;
		assertFalse(map.canMove(a, (byte) 1)); // water
		assertTrue(map.canMove(a, (byte) 0));
		assertTrue(map.canMove(a, (byte) 3)); // (0,1) is open
		a.x = 0;
		assertFalse(map.canMove(a, (byte) 3)); // the map's edge
		assertFalse(map.canMove(a, (byte) 2)); // the tree
		// The packet's single trigger is found at (3,2); a tile without one gives null.
		byte[] t = map.triggerAt((byte) 3, (byte) 2);
		assertEquals(2, t[2] & 15);
		assertEquals(7, t[4]);
		assertNull(map.triggerAt((byte) 0, (byte) 0));
	}

	@Test
	public void mapDataNamesTheHeldMapAndABadImageIsNone() throws Exception
	{
		// loadMap files the name and notice under the map id already held in GameState.mapId, here
		// 4.
		GameState.mapId = 4;
		out.writeUTF("村");
		out.writeUTF("欢迎");
		new GameState().loadMap(bytes.toByteArray());
		assertEquals(4, GameState.dataMapId);
		assertEquals("欢迎", GameState.mapNotice);
		bytes.reset();
		out.writeShort(3);
		out.write(new byte[] { 1, 2, 3 });
		out.writeByte(42);
		DataInputStream in = in();
		// A length of 3 followed by bytes that are no image makes readImage return null, yet it
		// still reads all three bytes, so the next byte read is 42.
		assertNull(GameState.readImage(in));
		assertEquals(42, in.readByte()); // the whole image was consumed
	}
}
