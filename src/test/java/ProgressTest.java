import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Progress popups through the MIDlet: a quest reward past a level opens the level-up popup, and
// the menu's challenge runs against its timer.
public class ProgressTest {
	// Taps the middle of a row's box (buttons and icons are at least 24 px) on a layer.
	static void tapRow(int layer, int row) throws Exception {
		Field f = Emulator.game("SpriteDraw").getDeclaredField("entityData");
		f.setAccessible(true);
		// Columns 1 and 2 are the box's left and top. Adding 12 lands inside any box of at least
		// 24 px.
		short[] r = ((short[][][]) f.get(null))[layer][row];
		Emulator.tap(r[1] + 12, r[2] + 12);
	}


	@Test(timeout = 60000)
	public void questRewardPastALevelOpensTheLevelUpWithItsGem() throws Exception {
		Emulator.play();
		int gems = Emulator.num("GameState", "gems");
		int level = Emulator.num("GameState", "playerLevel");
		// quest 0 complete (notices read), its 20 experience 10 past what this level needs
		int[][] quests = (int[][]) Emulator.get("ItemData", "quests");
		for (int q = 0; q < quests.length; q++) {
			quests[q][7] = 1;
		}
		quests[0][1] = 5;
		Emulator.set("ItemData", "currentQuest", 0);
		// The quest pays 20 experience, so the level is passed by 10 and 10 carries over to the
		// next level.
		Emulator.set("GameState", "experience", ((int[]) Emulator.get("GameState", "experienceTable"))[level] - 10);
		tapRow(2, 3);
		assertEquals(13, Emulator.num("GameState", "screenState"));
		tapRow(13, 29);
		// on through the quest pages (notice: go on, detail: close) to the town, where it opens
		for (int i = 0; i < 8 && Emulator.num("GameState", "screenState") != 16; i++) {
			int s = Emulator.num("GameState", "screenState");
			if (s == 13 || s == 55) {
				// The go-on button is row 4 on screen 55 and row 2 on screen 13.
				tapRow(s, s == 55 ? 4 : 2);
			}
			Thread.sleep(100);
		}
		assertEquals(16, Emulator.num("GameState", "screenState"));
		assertEquals(level + 1, Emulator.num("GameState", "playerLevel"));
		assertEquals(10, Emulator.num("GameState", "experience"));
		assertEquals(gems + 1, Emulator.num("GameState", "gems"));
		tapRow(16, 13);
		assertEquals(24, Emulator.num("GameState", "screenState"));
	}

	@Test(timeout = 60000)
	public void acceptedChallengeRunsToItsTimerAndEndsOnTheTown() throws Exception {
		Emulator.play();
		tapRow(2, 7);
		assertEquals(47, Emulator.num("GameState", "screenState"));
		tapRow(47, 2);
		tapRow(31, 3);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		assertEquals(Boolean.TRUE, Emulator.get("GameState", "matchActive"));
		int timer = Emulator.num("GameState", "timer");
		// About 10 frames pass in 500 ms; asserting more than 3 leaves room for a busy machine.
		Thread.sleep(500);
		// one a frame (50 ms)
		assertTrue(Emulator.num("GameState", "timer") > timer + 3);
		// The next second, about 20 frames, must end the match from 990.
		Emulator.set("GameState", "timer", 990);
		Thread.sleep(1000);
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "matchActive"));
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "challengeMode"));
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		assertEquals(24, Emulator.num("GameState", "screenState"));
		tapRow(24, 4);
		assertEquals(Boolean.FALSE, Emulator.get("SpriteDraw", "popupOpen"));
	}
}
