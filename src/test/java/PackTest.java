import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The town's Gems button: the pack shop pages its tiers with the arrows, and a pack confirmed in
// the popup pays its gem price for its coins.
public class PackTest {

	// Frame of a tier arrow (layer 50, row 28 forward, 29 back).
	static int arrow(int row) throws Exception {
		// Column 7 of a row holds the frame it draws.
		return Emulator.cell(50, row, 7);
	}

	@Test(timeout = 60000)
	public void confirmedGemPackPaysItsPriceForItsCoins() throws Exception {
		Emulator.play();
		// 20 gems pay for a 10-gem pack and leave 10.
		Emulator.set("GameState", "gems", new Integer(20));
		int coins = Emulator.num("GameState", "coins");
		Emulator.tap(284, 156);
		assertEquals(50, Emulator.num("GameState", "screenState"));
		// Frame 10 is the back arrow while the first tiers show. Frame 11 is the greyed forward
		// arrow, and frame 8 is the back arrow once it can page.
		assertEquals(10, arrow(29));
		// Three steps forward reach the last tiers and grey the forward arrow; two back show tiers 1..3.
		for (int i = 0; i < 3; i++) {
			Emulator.tap(178, 220);
		}
		assertEquals(11, arrow(28));
		Emulator.tap(16, 220);
		Emulator.tap(16, 220);
		assertEquals(8, arrow(29));
		// The first row's pack is now tier 1: 520 coins for 10 gems, confirmed with Yes.
		Emulator.tap(160, 64);
		// popupReason 8 is the pack's confirm popup.
		assertEquals(8, Emulator.num("SpriteDraw", "popupReason"));
		Emulator.tap(104, 160);
		assertEquals(coins + 520, Emulator.num("GameState", "coins"));
		assertEquals(10, Emulator.num("GameState", "gems"));
		// 24 is the town.
		assertEquals(24, Emulator.num("GameState", "screenState"));
	}
}
