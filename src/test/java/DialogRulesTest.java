/*
 * Drives Dialog through handleKey with key codes and checks focus movement, the chosen row and the
 * static selectedIndex. The second test only needs paint to finish without throwing after the
 * focus reaches row 29.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Dialog: moving the focus, choosing, the text panel. */
public class DialogRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		Phone.device(); // fonts
	}

	@Test
	public void keysMoveTheFocusAndChooseARow()
	{
		Dialog d = new Dialog(new String[] { "a", "b", "c" }, null, new String[] { "one text for all" });
		assertEquals(3, d.itemCount);
		assertEquals(-1, d.handleKey('8', 0));
		assertEquals(1, d.focusIndex);
		// From focus 1, the first '2' moves to 0 and the second wraps to row 2.
		d.handleKey('2', 0);
		d.handleKey('2', 0);
		assertEquals(2, d.focusIndex); // wraps to the last row
		Dialog.selectedIndex = -1;
		// '5' returns the focused row and also sets Dialog.selectedIndex; key code 65536 chooses
		// the same way, while '7' returns -1.
		assertEquals(2, d.handleKey('5', 0));
		assertEquals(2, Dialog.selectedIndex);
		d.setFocus(0);
		assertEquals(0, d.handleKey(65536, 0));
		assertEquals(-1, d.handleKey('7', 0));
	}

	@Test
	public void longListsAndShortTextsPaintWithinTheScreen()
	{
		String[] rows = new String[30];
		int[] values = new int[30];
		for (int i = 0; i < 30; i++)
		{
			rows[i] = "row " + i;
			values[i] = i == 0 ? -999999 : i;
		}
		Dialog d = new Dialog(-1, -1, -1, -1, rows, values, -1, -1, -1, -1, new String[] { "first" });
		for (int i = 0; i < 29; i++)
			d.handleKey('8', 0);
		assertEquals(29, d.focusIndex);
		d.paint(Image.createImage(176, 176).getGraphics());
	}
}
