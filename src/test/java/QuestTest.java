import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The town's Quests button: the two open quests' notices, their exchange pages (the one without
// its goods stays disabled), and the first quest's two deliveries up to its claimed reward.
public class QuestTest {
	static int get(String cls, String field) throws Exception {
		return ((Integer) Emulator.get(cls, field)).intValue();
	}

	static int held(int item) throws Exception {
		return ((int[]) Emulator.get("ItemData", "counts"))[item];
	}

	// Frame of the exchange button (layer 56, row 3).
	static int exchangeFrame() throws Exception {
		return ((Short) Emulator.game("SpriteDraw").getMethod("getCell", int.class, int.class, int.class)
				.invoke(null, 56, 3, 7)).intValue();
	}

	@Test(timeout = 60000)
	public void deliveriesTakeTheGoodsAndTheClaimPaysTheReward() throws Exception {
		Emulator.start();
		Emulator.tap(160, 92);
		Emulator.tap(284, 100);
		assertEquals(55, get("GameState", "screenState"));
		assertEquals(0, get("ItemData", "currentQuest"));
		Emulator.tap(160, 178);
		assertEquals(1, get("ItemData", "currentQuest"));
		Emulator.tap(160, 178);
		// Quest 1 wants stone, which the player lacks: the exchange stays disabled.
		assertEquals(56, get("GameState", "screenState"));
		assertEquals(62, exchangeFrame());
		Emulator.tap(160, 180);
		assertEquals(56, get("GameState", "screenState"));
		assertEquals(0, held(1));
		// Next: quest 0's first task, 2 of the 4 clay held.
		Emulator.tap(260, 180);
		assertEquals(0, get("ItemData", "currentQuest"));
		assertEquals(61, exchangeFrame());
		Emulator.tap(160, 180);
		assertEquals(24, get("GameState", "screenState"));
		assertEquals(2, held(2));
		Emulator.tap(284, 100);
		assertEquals(1, get("ItemData", "currentTask"));
		Emulator.tap(160, 180);
		assertEquals(1, held(3));
		// Both delivered: the detail page offers the claim, which pays 100 coins and 20 XP.
		Emulator.tap(284, 100);
		assertEquals(13, get("GameState", "screenState"));
		int coins = get("GameState", "coins");
		Emulator.tap(160, 216);
		assertEquals(coins + 100, get("GameState", "coins"));
		assertEquals(20, get("GameState", "experience"));
		assertEquals(55, get("GameState", "screenState"));
	}
}
