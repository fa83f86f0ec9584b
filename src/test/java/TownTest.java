import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The start path through the MIDlet: the title menu, Play to slot 1's town map, a popup there, and
// taps on the HUD and the side panel, which are not the map's.
public class TownTest {
	@Test(timeout = 60000)
	public void titleMenuLeadsToTownWhosePopupTakesTheTouch() throws Exception {
		Emulator.start();
		// 17 is the title; play() then shows the town (24).
		assertEquals(17, Emulator.get("GameState", "screenState"));
		Emulator.play();
		assertEquals(24, Emulator.get("GameState", "screenState"));
		// The town hall lies right of the first view: drag the town, then tap the hall.
		Emulator.drag(150, 150, 30, 120);
		Emulator.tap(255, 140);
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		// A tap beside the popup's button leaves it up; its OK closes it and opens the shop, whose
		// close returns to the town.
		Emulator.tap(20, 20);
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		Emulator.tap(160, 160);
		assertEquals(Boolean.FALSE, Emulator.get("SpriteDraw", "popupOpen"));
		assertEquals(7, Emulator.get("GameState", "screenState"));
		Emulator.tap(304, 16);
		assertEquals(24, Emulator.get("GameState", "screenState"));
		// A tap on the HUD strip over the smithy (open from level 5) or on the open side panel over
		// the bakery opens no building; on the open map it does.
		Emulator.set("GameState", "playerLevel", 5);
		Emulator.set("GameState", "cameraX", 0);
		Emulator.set("GameState", "cameraY", 0);
		// Lets a frame apply the level and camera before the taps.
		Thread.sleep(200);
		Emulator.tap(225, 70);
		assertEquals(24, Emulator.get("GameState", "screenState"));
		Emulator.tap(264, 214);
		// The tap at 264,214 opens the side panel; the sleep lets it finish before the next tap.
		Thread.sleep(600);
		Emulator.tap(70, 70);
		assertEquals(24, Emulator.get("GameState", "screenState"));
		// A second tap closes the panel, so 70,70 reaches the map and opens the bakery (45).
		Emulator.tap(264, 214);
		Thread.sleep(600);
		Emulator.tap(70, 70);
		assertEquals(45, Emulator.get("GameState", "screenState"));
	}
}
