import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// A new game in a save slot opens on the intro's notice, whose button runs the intro's stages: the
// town centred on the bakery under the building picker, the guide's wait, the quests, and screen 36,
// whose Go on leads to the town. There Sell opens no market, and the tutorial's guide moves on as
// each step's action is done (a workshop item, the guide's button, the quest bar and its entry, the
// target button), on through the shop lesson, whose stages hold the shop and give its Well away,
// until Play ends it; then the side panel slides in and out, and the storage lesson ends by its
// Upgrade.
public class TutorialTest {

	/**
	 * Taps at x, y and asserts the tutorial reached index. A tap the guide ignores leaves the
	 * index unchanged and fails here.
	 */
	static void step(int x, int y, int index) throws Exception {
		Emulator.tap(x, y);
		assertEquals(index, Emulator.num("GameState", "tutorialIndex"));
	}

	// The guide's Go on at x, y, once it takes touches again.
	static void goOn(int x, int y, int index) throws Exception {
		// Without the wait the tap lands while the guide still ignores touches, and the index does
		// not advance.
		Thread.sleep(600);
		step(x, y, index);
	}

	// The intro's stages from its notice to the town: its button opens the picker over the town on
	// the bakery, whose next and previous switch buildings; Choose, the two notices after it, and
	// screen 36's Go on (once the guide takes touches).
	static void intro() throws Exception {
		Emulator.tap(160, 178);
		assertEquals(41, Emulator.num("GameState", "screenState"));
		Object[] b = (Object[]) Emulator.game("World").getField("buildings").get(Emulator.get("GameState", "world"));
		int[] idx = (int[]) Emulator.get("Game", "buildingIndices");
		// From the bakery, next moves to idx[3] and previous returns to idx[0].
		assertSame(b[idx[0]], Emulator.get("Game", "current"));
		Emulator.tap(292, 108);
		assertSame(b[idx[3]], Emulator.get("Game", "current"));
		Emulator.tap(188, 108);
		assertSame(b[idx[0]], Emulator.get("Game", "current"));
		Emulator.tap(212, 180);
		Emulator.tap(160, 178);
		Emulator.tap(160, 178);
		assertEquals(36, Emulator.num("GameState", "screenState"));
		// Same wait as goOn: screen 36's Go on ignores touches at first.
		Thread.sleep(600);
		Emulator.tap(160, 102);
		assertEquals(24, Emulator.num("GameState", "screenState"));
	}

	@Test(timeout = 60000)
	public void newGameTutorialRunsToItsEnd() throws Exception {
		Emulator.start();
		// the save slots, the empty slot 1, Yes
		Emulator.tap(160, 120);
		Emulator.tap(160, 76);
		Emulator.tap(104, 160);
		assertEquals(55, Emulator.num("GameState", "screenState"));
		// A new game starts in tutorial mode at index 0.
		assertEquals(Boolean.TRUE, Emulator.get("GameState", "tutorialMode"));
		assertEquals(0, Emulator.num("GameState", "tutorialIndex"));
		intro();
		// Sell opens no market, which the tutorial would not let the player leave.
		Emulator.tap(284, 72);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// The workshop is dragged into view and opened; wood queued; its close back to the town.
		Emulator.drag(150, 150, 50, 150);
		Emulator.tap(132, 168);
		assertEquals(31, Emulator.num("GameState", "screenState"));
		step(20, 42, 1);
		Emulator.tap(304, 14);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// the guide's Go on, the quest bar's button, its first entry (its quest's page: the intro read the notices)
		step(160, 102, 2);
		step(36, 224, 3);
		step(24, 188, 4);
		assertEquals(56, Emulator.num("GameState", "screenState"));
		Emulator.tap(264, 46);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// Aim starts the action on the workshop, tapped last: the target's mark ends the step.
		step(108, 224, 5);
		assertEquals(1, Emulator.game("Session").getField("phase").getInt(Emulator.get("GameState", "session")));
		// The shop lesson, a locked one, holds the shop: reopened at 50 it shows the fourth house on.
		goOn(160, 102, 48);
		assertEquals(Boolean.TRUE, Emulator.get("GameState", "lessonLocked"));
		ShopTest.openShop();
		goOn(284, 222, 50);
		Emulator.tap(304, 14);
		ShopTest.openShop();
		// The field is private and static, so it is made accessible and read with a null target.
		java.lang.reflect.Field column = Emulator.game("SpriteDraw").getDeclaredField("columnBase");
		column.setAccessible(true);
		assertEquals(4, column.getInt(null));
		goOn(284, 222, 60);
		goOn(284, 222, 71);
		Emulator.tap(304, 14);
		step(36, 224, 75);
		// Its Works page at 75, the Well first; at 76 the Well's Buy takes no coins.
		ShopTest.openShop();
		// Opens the Works page, where the Well comes first.
		Emulator.tap(196, 52);
		goOn(284, 222, 76);
		Emulator.tap(79, 180);
		// The coins stay at 500, so the Buy cost nothing; one item 201 is counted.
		assertEquals(500, Emulator.num("GameState", "coins"));
		assertEquals(1, ShopTest.count(201));
		Emulator.tap(60, 150);
		goOn(160, 102, 77);
		// Menu, the title menu and Play end the tutorial and its lesson: a Cottage costs its 100.
		Emulator.tap(32, 16);
		Emulator.tap(68, 160);
		Emulator.tap(160, 92);
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "tutorialMode"));
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "lessonLocked"));
		ShopTest.openShop();
		Emulator.tap(44, 52);
		Emulator.tap(79, 180);
		Emulator.tap(110, 150);
		// 500 less the Cottage's 100 leaves 400, so purchases cost coins again after the tutorial.
		assertEquals(400, Emulator.num("GameState", "coins"));
		// Cancel ends the action; the side panel slides in, rests, and slides out.
		Emulator.tap(98, 44);
		// The array is kept and read after each slide, so the test relies on the states being
		// written into this same array.
		int[] panel = (int[]) Emulator.get("SpriteDraw", "panelStates");
		Emulator.tap(284, 216);
		// 700 ms gives the slide time to finish before its state is read.
		Thread.sleep(700);
		assertEquals(3, panel[1]);
		Emulator.tap(284, 216);
		Thread.sleep(700);
		assertEquals(0, panel[1]);
		// The storage lesson, with goods at the storage's lesson mark, starts at the workshop's close
		// and hides the warehouse's; the warehouse opens on its upgrade, whose Upgrade ends it.
		Emulator.set("GameState", "itemTotal", 20);
		ProductionTest.open(204);
		Emulator.tap(304, 14);
		assertEquals(87, Emulator.num("GameState", "tutorialIndex"));
		Emulator.tap(284, 44);
		assertEquals(0, Emulator.cell(11, 1, 18));
		Emulator.tap(160, 192);
		assertEquals(1, Emulator.cell(11, 1, 18));
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "tutorialMode"));
		assertEquals(40, Emulator.num("GameState", "storageCapacity"));
	}
}
