import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The town's Quests button, once the intro showed the two open quests' notices: their exchange
// pages (the one without its goods stays disabled), and the first quest's two deliveries up to its
// claimed reward.
public class QuestTest {

	static int held(int item) throws Exception {
		// Counts are indexed by item: 1 is stone, 2 is clay.
		return ((int[]) Emulator.get("ItemData", "counts"))[item];
	}

	// Frame of the exchange button (layer 56, row 3).
	static int exchangeFrame() throws Exception {
		return Emulator.cell(56, 3, 7);
	}

	@Test(timeout = 60000)
	public void deliveriesTakeTheGoodsAndTheClaimPaysTheReward() throws Exception {
		Emulator.play();
		// The intro showed the quests' notices: Quests opens the last one's exchange page.
		Emulator.tap(284, 100);
		assertEquals(1, Emulator.num("ItemData", "currentQuest"));
		// Quest 1 wants stone, which the player lacks: the exchange stays disabled.
		assertEquals(56, Emulator.num("GameState", "screenState"));
		// Frame 62 is the disabled exchange and frame 61 the enabled one.
		assertEquals(62, exchangeFrame());
		Emulator.tap(160, 180);
		assertEquals(56, Emulator.num("GameState", "screenState"));
		// Tapping the disabled exchange leaves the page up and takes no stone.
		assertEquals(0, held(1));
		// Next: quest 0's first task, 2 of the 4 clay held.
		Emulator.tap(260, 180);
		assertEquals(0, Emulator.num("ItemData", "currentQuest"));
		assertEquals(61, exchangeFrame());
		Emulator.tap(160, 180);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// 4 clay held, less the 2 delivered.
		assertEquals(2, held(2));
		Emulator.tap(284, 100);
		assertEquals(1, Emulator.num("ItemData", "currentTask"));
		Emulator.tap(160, 180);
		assertEquals(1, held(3));
		// Both delivered: the detail page offers the claim, which pays 100 coins and 20 XP.
		Emulator.tap(284, 100);
		assertEquals(13, Emulator.num("GameState", "screenState"));
		int coins = Emulator.num("GameState", "coins");
		Emulator.tap(160, 216);
		assertEquals(coins + 100, Emulator.num("GameState", "coins"));
		// This assumes no experience before the claim in the game play() started.
		assertEquals(20, Emulator.num("GameState", "experience"));
		assertEquals(55, Emulator.num("GameState", "screenState"));
	}
}
