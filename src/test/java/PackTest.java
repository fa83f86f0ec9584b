import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The town's Gems button: the pack shop pages its tiers with the arrows, and a pack confirmed in
// the popup pays its gem price for its coins.
public class PackTest {
	static int get(String cls, String field) throws Exception {
		return ((Integer) Emulator.get(cls, field)).intValue();
	}

	// Frame of a tier arrow (layer 50, row 28 forward, 29 back).
	static int arrow(int row) throws Exception {
		return ((Short) Emulator.game("SpriteDraw").getMethod("getCell", int.class, int.class, int.class)
				.invoke(null, 50, row, 7)).intValue();
	}

	@Test(timeout = 60000)
	public void confirmedGemPackPaysItsPriceForItsCoins() throws Exception {
		Emulator.start();
		if (get("GameState", "screenState") == 17) {
			Emulator.tap(160, 92);
		} else {
			// An earlier test in this JVM left the game elsewhere: back to the town.
			Emulator.set("SpriteDraw", "hideSlots", Boolean.FALSE);
			Emulator.game("GameState").getMethod("setState", int.class, boolean.class).invoke(null, 24, false);
		}
		Emulator.set("GameState", "gems", new Integer(20));
		int coins = get("GameState", "coins");
		Emulator.tap(284, 156);
		assertEquals(50, get("GameState", "screenState"));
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
		assertEquals(8, get("SpriteDraw", "cameraY"));
		Emulator.tap(104, 160);
		assertEquals(coins + 520, get("GameState", "coins"));
		assertEquals(10, get("GameState", "gems"));
		assertEquals(24, get("GameState", "screenState"));
	}
}
