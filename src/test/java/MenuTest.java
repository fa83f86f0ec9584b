import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The title menu through the MIDlet: the options' sound switch, help's scroll arrows, the new game
// Play starts in slot 1, which writes the slot's record, and the town that record keeps, loaded
// without the tutorial of the game played before.
public class MenuTest {
	@Test(timeout = 60000)
	public void optionsHelpAndSlotSave() throws Exception {
		Emulator.start();
		// From the title (17) this tap opens the options (20). There, 160,88 turns the sound off
		// and 160,184 goes back to the title.
		Emulator.tap(160, 148);
		assertEquals(20, Emulator.num("GameState", "screenState"));
		Emulator.tap(160, 88);
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "soundOn"));
		Emulator.tap(160, 184);
		assertEquals(17, Emulator.num("GameState", "screenState"));
		// Help opens with its notice; each tap on the down arrow scrolls page 0 one row.
		Emulator.tap(160, 176);
		Emulator.tap(160, 160);
		Emulator.tap(296, 184);
		Emulator.tap(296, 184);
		assertEquals(2, Emulator.num("GameState", "scrollRow"));
		Emulator.tap(264, 214);
		assertEquals(17, Emulator.num("GameState", "screenState"));
		// Play with no game in play starts slot 1's, saved at once, and the intro's notice shows.
		Emulator.tap(160, 92);
		assertEquals(55, Emulator.num("GameState", "screenState"));
		assertEquals(1, Emulator.num("GameState", "slotInPlay"));
		// Index 0 of slotHasSave is slot 1.
		assertTrue(((boolean[]) Emulator.get("Data", "slotHasSave"))[0]);
		TutorialTest.intro();
		// A Cottage bought for 100 coins; the title menu saves the game. A new game in slot 2
		// starts without it, and slot 1 continued brings it back.
		ShopTest.openShop();
		Emulator.tap(79, 180);
		// Slot 2's row is at y 106 and slot 1's at y 76; a new game starts with 500 coins.
		slot(106);
		assertEquals(2, Emulator.num("GameState", "slotInPlay"));
		assertEquals(500, Emulator.num("GameState", "coins"));
		assertEquals(0, ShopTest.count(0));
		TutorialTest.intro();
		slot(76);
		// 500 - 100 for the Cottage saved into slot 1.
		assertEquals(400, Emulator.num("GameState", "coins"));
		assertEquals(1, ShopTest.count(0));
		// The tutorial of slot 2's new game ends with the load: the bakery opens.
		ProductionTest.open(400);
		assertEquals(45, Emulator.num("GameState", "screenState"));
	}

	// Menu, the title menu, Save slots, the slot at y, Yes.
	private static void slot(int y) throws Exception {
		Emulator.tap(32, 16);
		Emulator.tap(68, 160);
		Emulator.tap(160, 120);
		Emulator.tap(160, y);
		// 104,160 is the Yes button, as in the pack and goods popups.
		Emulator.tap(104, 160);
	}
}
