import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Storage through the MIDlet: a market stall sells goods over time, and the warehouse expands.
public class StorageTest {

	@Test(timeout = 60000)
	public void stallSellsAndWarehouseExpands() throws Exception {
		Emulator.play();
		int[] counts = (int[]) Emulator.get("ItemData", "counts");
		// Row 0 is the first stall: column 0 holds the good, column 2 the amount, and column 1
		// turns 0 once sold and -1 once paid.
		int[][] rows = (int[][]) Emulator.get("GameScreens", "slotTable");
		// Sell: the stalls. Their next arrow with one stall open stays put; the picker's close
		// comes back to the stalls.
		Emulator.tap(284, 72);
		Emulator.tap(304, 224);
		Emulator.tap(152, 66);
		assertEquals(42, Emulator.num("GameState", "screenState"));
		Emulator.tap(304, 16);
		assertEquals(46, Emulator.num("GameState", "screenState"));
		// Goods 0, 2, 3 | 39, 40, 41: paging past the last page stays there, so back is page one.
		Emulator.tap(152, 66);
		Emulator.tap(268, 68);
		Emulator.tap(268, 68);
		Emulator.tap(52, 68);
		Emulator.tap(160, 68);
		Emulator.tap(198, 136);
		Emulator.tap(160, 212);
		assertEquals(46, Emulator.num("GameState", "screenState"));
		// 4 clay less the 2 put on the stall.
		assertEquals(2, counts[2]);
		assertEquals(13, Emulator.num("GameState", "itemTotal"));
		assertEquals(2, rows[0][0]);
		assertEquals(2, rows[0][2]);
		// A minute of game time sells it; the stall pays 2 x 8 coins and is empty again.
		Emulator.set("GameState", "gameTime", Long.valueOf(((Long) Emulator.get("GameState", "gameTime")).longValue() + 60000));
		Thread.sleep(200);
		assertEquals(0, rows[0][1]);
		Emulator.tap(152, 66);
		// 500 + 2 x 8. This assumes the 500 coins of the new game from play().
		assertEquals(516, Emulator.num("GameState", "coins"));
		assertEquals(-1, rows[0][1]);
		Emulator.tap(304, 16);
		// Storage: tier 1 expands for free, tier 2 takes two of each material (39..41).
		for (int cap = 40; cap <= 50; cap += 10) {
			Emulator.tap(284, 44);
			Emulator.tap(160, 192);
			Emulator.tap(160, 192);
			assertEquals(cap, Emulator.num("GameState", "storageCapacity"));
		}
		assertEquals(0, counts[39]);
		// Tier 3 without materials refuses, and so does buying them (45 gems each) with 20 gems.
		Emulator.tap(284, 44);
		Emulator.tap(160, 192);
		Emulator.tap(160, 192);
		Emulator.tap(232, 72);
		assertEquals(50, Emulator.num("GameState", "storageCapacity"));
		// 20 gems are below one 45-gem purchase, so nothing changes.
		assertEquals(20, Emulator.num("GameState", "gems"));
		Emulator.set("GameState", "gems", Integer.valueOf(200));
		Emulator.tap(232, 72);
		Emulator.tap(232, 116);
		Emulator.tap(232, 160);
		Emulator.tap(160, 192);
		assertEquals(60, Emulator.num("GameState", "storageCapacity"));
		// 200 - 3 x 45 for the three materials.
		assertEquals(65, Emulator.num("GameState", "gems"));
		assertEquals(0, counts[40]);
	}

	@Test(timeout = 60000)
	public void townButtonLeavesViewModeFourThatTheShopsCloseEnds() throws Exception {
		Emulator.play();
		Object world = Emulator.get("GameState", "world");
		java.lang.reflect.Field mode = world.getClass().getField("viewMode");
		// Storage's frame 34 button: back on the town in view mode 4 (the quick bar hidden).
		Emulator.tap(284, 44);
		assertEquals(11, Emulator.num("GameState", "screenState"));
		Emulator.tap(40, 220);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// Mode 4 hides the quick bar until a shop's close resets it to 0.
		assertEquals(4, mode.getInt(world));
		// The shop, from the market notice's OK, and its close (resetMenu) end it.
		Emulator.tap(284, 16);
		Emulator.tap(160, 160);
		assertEquals(7, Emulator.num("GameState", "screenState"));
		Emulator.tap(304, 16);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		assertEquals(0, mode.getInt(world));
	}
}
