import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A building's upgrade through the town menu's Building button: disabled while the permit is
// missing, the permit bought for gems (still refused with too few coins), one upgrade run out by
// its time and one by a paid skip; the info screen of two buildings.
public class UpgradeTest {
	/**
	 * Set at the start of the test and used by open(Object).
	 */
	private static Object world;

	private static Object field(Object o, String f) throws Exception {
		return o.getClass().getField(f).get(o);
	}

	// Puts b in focus (null: none) and taps the Building button.
	private static void open(Object b) throws Exception {
		// Focus is set on both the world and Game, rather than by tapping the town.
		world.getClass().getField("selected").set(world, b);
		Emulator.set("Game", "current", b);
		Emulator.tap(284, 184);
	}

	// Taps a building of the town, closes the production screen that opens, taps Building.
	private static void open(int x, int y) throws Exception {
		Emulator.tap(x, y);
		// Tapping a building opens its production screen, so it is closed before Building is
		// tapped.
		Emulator.tap(302, 12);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		Emulator.tap(284, 184);
	}

	@Test(timeout = 60000)
	public void upgradeRunsToItsEndAndInfoShowsBuildings() throws Exception {
		Emulator.play();
		// the intro's picker leaves a free upgrade waiting, which is not this test's
		Emulator.set("GameScreens", "freeUpgradePending", false);
		world = Emulator.get("GameState", "world");
		Object[] b = (Object[]) field(world, "buildings");
		int[] idx = (int[]) Emulator.get("Game", "buildingIndices");
		Object bakery = b[idx[0]];
		int[] counts = (int[]) Emulator.get("ItemData", "counts");
		// No permit at the start, so the first Upgrade tap must be refused.
		counts[45] = 0;
		Emulator.set("GameState", "gems", 204);
		Emulator.set("GameState", "coins", 100);

		open(70, 70);
		assertEquals(34, Emulator.num("GameState", "screenState"));
		assertSame(bakery, Emulator.get("Game", "current"));
		assertEquals(0, Emulator.cell(42, 2, 10));
		Emulator.tap(160, 220);
		assertEquals(34, Emulator.num("GameState", "screenState"));
		Emulator.tap(20, 134);
		assertEquals(1, counts[45]);
		// The permit costs 100 gems: 204 becomes 104.
		assertEquals(104, Emulator.num("GameState", "gems"));
		// too few coins for the price (500): the permit bought leaves the upgrade refused
		assertEquals(0, Emulator.cell(42, 2, 10));
		Emulator.tap(160, 220);
		assertEquals(34, Emulator.num("GameState", "screenState"));
		assertEquals(100, Emulator.num("GameState", "coins"));
		Emulator.set("GameState", "coins", 1000);
		// The screen is closed and reopened after coins are raised; the checked cell reads 1 only
		// after the reopen.
		Emulator.tap(300, 14);
		Emulator.tap(284, 184);
		assertEquals(1, Emulator.cell(42, 2, 10));
		Emulator.tap(160, 220);
		assertEquals(33, Emulator.num("GameState", "screenState"));
		assertEquals(0, counts[45]);
		// 1000 less the 500 price.
		assertEquals(500, Emulator.num("GameState", "coins"));
		Emulator.tap(10, 10);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		Thread.sleep(300);
		// Real time alone has not finished the upgrade.
		assertEquals(0, field(bakery, "upgradeLevel"));
		// the first upgrade takes 600 s of game time
		Emulator.set("GameState", "gameTime", ((Long) Emulator.get("GameState", "gameTime")) + 600000L);
		// Gives the game loop time to see the advanced clock.
		Thread.sleep(300);
		assertEquals(1, field(bakery, "upgradeLevel"));
		assertEquals(15, field(bakery, "output"));
		assertEquals(1, ((int[][]) Emulator.get("GameState", "buildingStates"))[4][0]);

		// the second: bought permit, then finished at once for its gem price
		Emulator.tap(284, 184);
		Emulator.tap(20, 134);
		Emulator.tap(160, 220);
		assertEquals(33, Emulator.num("GameState", "screenState"));
		Emulator.tap(164, 136);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		int gems = Emulator.num("GameState", "gems");
		assertTrue(gems >= 0 && gems < 4);
		Thread.sleep(300);
		assertEquals(2, field(bakery, "upgradeLevel"));
		assertEquals(20, field(bakery, "output"));

		// info: the town hall's worker slots (one worker), the workshop's level line
		Object hall = null;
		// Null slots are skipped, and the last match wins. With no 111, hall stays null and open
		// clears focus.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != null && ((Integer) field(b[i], "typeId")) == 111) {
				hall = b[i];
			}
		}
		open(hall);
		assertEquals(35, Emulator.num("GameState", "screenState"));
		assertEquals(1, Emulator.cell(43, 4, 18));
		assertEquals(91, Emulator.cell(43, 4, 7));
		assertEquals(90, Emulator.cell(43, 5, 7));
		assertEquals(0, Emulator.cell(43, 11, 15));
		Emulator.tap(284, 36);
		// the workshop lies under the HUD strip, which keeps its touches: move the view
		Emulator.set("GameState", "cameraX", 100);
		// The production screen opens on the tap, so open(int, int) closes it first.
		open(130, 165);
		assertSame(b[Emulator.num("Game", "workshopIndex")], Emulator.get("Game", "current"));
		assertEquals(35, Emulator.num("GameState", "screenState"));
		assertEquals(0, Emulator.cell(43, 4, 18));
		assertEquals(1, Emulator.cell(43, 11, 15));
		Emulator.tap(284, 36);
		assertEquals(24, Emulator.num("GameState", "screenState"));
	}
}
