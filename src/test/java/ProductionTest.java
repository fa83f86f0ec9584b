import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A building's production from the town: two items queued for their ingredients, one collected
// after its time, a locked item's info popup, and the close back to the town.
public class ProductionTest {
	// Taps building type on the town, the view moved so that it lies left of the HUD.
	static Object open(int type) throws Exception {
		Object b = Emulator.game("ItemData").getMethod("findBuilding", int.class).invoke(null, type);
		int x = b.getClass().getField("posX").getInt(b), y = b.getClass().getField("posY").getInt(b);
		// The camera is clamped at 0, so the building lands at 100,100 on screen unless it lies
		// nearer the corner. For example, posX 350 and posY 180 give camera 250,80 and a tap at
		// 100,100.
		int cx = Math.max(0, x - 100), cy = Math.max(0, y - 100);
		Emulator.set("GameState", "cameraX", cx);
		Emulator.set("GameState", "cameraY", cy);
		Emulator.tap(x - cx, y - cy);
		return b;
	}

	// A SpriteDraw flag the game keeps package-private (infoPopupOpen: the info popup is up).
	static boolean flag(String name) throws Exception {
		java.lang.reflect.Field f = Emulator.game("SpriteDraw").getDeclaredField(name);
		// The field is not public, so reflection needs setAccessible to read it.
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test(timeout = 60000)
	public void itemsQueueProduceAndCollect() throws Exception {
		Emulator.play();
		// At level 3 the bakery's items 9..12 are open, biscuits (13) not yet.
		Emulator.set("GameState", "playerLevel", 3);
		int[] counts = (int[]) Emulator.get("ItemData", "counts");
		// Wood 3, stone 3, clay 4: bread and rolls together take 2 wood, 3 stone and 1 clay,
		// leaving 1, 0 and 3.
		counts[0] = 3;
		counts[1] = 3;
		counts[2] = 4;
		// With no bread held, the collected bread shows as exactly 1.
		counts[9] = 0;
		Object bakery = open(400);
		assertEquals(45, Emulator.get("GameState", "screenState"));
		int[] slots = (int[]) bakery.getClass().getField("slotItems").get(bakery);
		// Bread (9: 2 wood, 1 stone) and rolls (10: 2 stone, 1 clay) fill two slots.
		Emulator.tap(20, 42);
		Emulator.tap(55, 42);
		assertEquals(9, slots[0]);
		assertEquals(10, slots[1]);
		assertEquals(1, counts[0]);
		assertEquals(0, counts[1]);
		assertEquals(3, counts[2]);
		// A minute later the bread is done; its collect button adds it and the rolls move up,
		// started at once: their frame is the running one (61) and their button is back.
		Emulator.set("GameState", "gameTime", (Long) Emulator.get("GameState", "gameTime") + 61000L);
		Thread.sleep(200);
		Emulator.tap(52, 78);
		assertEquals(1, counts[9]);
		assertEquals(10, slots[0]);
		assertEquals(61, Emulator.cell(57, 22, 7));
		assertEquals(1, Emulator.cell(57, 34, 18));
		// Biscuits (13) need level 6: the tap opens the info popup with "Level 6" (layer 46, row 2)
		// and queues nothing.
		Emulator.tap(160, 42);
		assertEquals(true, flag("infoPopupOpen"));
		assertEquals(13, Emulator.get("SpriteDraw", "cursorIndex"));
		assertEquals(1, Emulator.cell(46, 2, 15));
		// -1 is an empty slot and -2 a closed one (see the other test).
		assertEquals(-1, slots[1]);
		Emulator.tap(260, 46);
		assertEquals(false, flag("infoPopupOpen"));
		Emulator.tap(304, 14);
		assertEquals(24, Emulator.get("GameState", "screenState"));
	}

	@Test(timeout = 60000)
	public void aClosedSlotIsBoughtForItsPriceAndTakesAnItem() throws Exception {
		// Play on the title; after the other test the town is up, where that tap opens the weaver.
		Emulator.start();
		// 17 is the title. If the town is already up, this tap must be skipped.
		if (Emulator.num("GameState", "screenState") == 17) {
			Emulator.tap(160, 92);
		}
		Emulator.set("GameState", "playerLevel", 3);
		int[] counts = (int[]) Emulator.get("ItemData", "counts");
		// Enough for three breads at 2 wood and 1 stone each.
		counts[0] = 6;
		counts[1] = 3;
		Object bakery = open(400);
		int[] slots = (int[]) bakery.getClass().getField("slotItems").get(bakery);
		int[] progress = (int[]) bakery.getClass().getField("progress").get(bakery);
		int[] durations = (int[]) bakery.getClass().getField("durations").get(bakery);
		// A bread: slot 0 runs (this bread, or the other test's rolls).
		Emulator.tap(20, 42);
		// Slot 2 is the one to buy (its button, row 38), for 20 gems: with 19 the notice, and no change.
		Emulator.set("GameState", "gems", 19);
		Emulator.tap(52, 136);
		assertEquals(true, Emulator.get("SpriteDraw", "popupOpen"));
		assertEquals(19, Emulator.num("GameState", "gems"));
		assertEquals(-2, slots[2]);
		// A tap on the notice's box beside its button is the notice's: slot 0's finish button
		// (row 34) under it finishes nothing.
		Emulator.tap(58, 78);
		assertEquals(19, Emulator.num("GameState", "gems"));
		// Slot 0 is still running, so the tap finished nothing.
		assertEquals(true, progress[0] < durations[0]);
		Emulator.tap(160, 160);
		Emulator.set("GameState", "gems", 25);
		Emulator.tap(52, 136);
		// 25 - 20 for the slot.
		assertEquals(5, Emulator.num("GameState", "gems"));
		assertEquals(3, Emulator.num("CharacterData", "openSlots"));
		// The next slot shows the buy frame, and a third bread goes into the bought slot.
		assertEquals(67, Emulator.cell(57, 25, 7));
		for (int i = 0; i < 3; i++) {
			Emulator.tap(20, 42);
		}
		assertEquals(9, slots[2]);
	}
}
