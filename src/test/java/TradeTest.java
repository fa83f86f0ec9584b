import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Trades from a building's production screen: a refused and a paid ingredient, two recipes
// traded, a trade's goods bought for gems, and the ingredient's source dialog leading to its
// producer.
public class TradeTest {
	// Opens the trade offer of building type (row 70 of its production screen).
	static void trade(int type) throws Exception {
		ProductionTest.open(type);
		Emulator.tap(182, 12);
		assertEquals(30, Emulator.get("GameState", "screenState"));
	}

	@Test(timeout = 60000)
	public void recipesTradeForTheirIngredients() throws Exception {
		Emulator.play();
		int[] counts = (int[]) Emulator.get("ItemData", "counts");
		int[][] recipes = (int[][]) Emulator.get("ItemData", "recipes");
		// 1 of the 2 wood the workshop's recipe takes, and 3 wool for the weaver's 2.
		counts[0] = 1;
		counts[3] = 3;
		Emulator.set("GameState", "gems", 0);
		// The workshop's recipe takes 2 wood; the missing one costs a gem, which is not there.
		trade(204);
		assertSame(recipes[0], Emulator.get("ItemData", "trade"));
		// With 0 gems the missing wood is refused: the trade closes to the town with a notice.
		Emulator.tap(172, 56);
		assertEquals(24, Emulator.get("GameState", "screenState"));
		assertEquals(true, Emulator.get("SpriteDraw", "popupOpen"));
		assertEquals(1, counts[0]);
		assertEquals(0, Emulator.get("GameState", "gems"));
		Emulator.tap(160, 160);
		Emulator.set("GameState", "gems", 5);
		trade(204);
		Emulator.tap(172, 56);
		assertEquals(2, counts[0]);
		// 5 - 1 gem for the missing wood.
		assertEquals(4, Emulator.get("GameState", "gems"));
		int reputation = (Integer) Emulator.get("GameState", "reputation");
		// 212,162 trades: both wood go, and reputation rises by 5.
		Emulator.tap(212, 162);
		assertEquals(0, counts[0]);
		assertEquals(reputation + 5, Emulator.get("GameState", "reputation"));
		// The weaver (level 2) trades 2 wool for its own recipe.
		Emulator.set("GameState", "playerLevel", 2);
		Thread.sleep(200);
		trade(401);
		assertSame(recipes[3], Emulator.get("ItemData", "trade"));
		Emulator.tap(212, 162);
		// 3 - 2 wool; this trade adds 6 more reputation, 11 in all.
		assertEquals(1, counts[3]);
		assertEquals(reputation + 11, Emulator.get("GameState", "reputation"));
		// Withdrawn (row 71) and opened again (row 70), the offer keeps the trade's pause.
		Object weaver = ProductionTest.open(401);
		Emulator.tap(252, 12);
		Emulator.tap(182, 12);
		assertEquals(-1, weaver.getClass().getField("offerRecipe").getInt(weaver));
		Emulator.tap(300, 10);
		// Row 51 offers the missing goods for their gem value; Yes pays it and fills them: with 1
		// of 2 wood held, 1 wood for 1 gem.
		Emulator.set("GameState", "gems", 50);
		counts[0] = 1;
		trade(204);
		Emulator.tap(232, 218);
		// 1 wood short at 1 gem each; Yes then leaves 50 - 1 = 49.
		assertEquals(1, Emulator.get("SpriteDraw", "goodsPrice"));
		Emulator.tap(104, 160);
		assertEquals(2, counts[0]);
		assertEquals(49, Emulator.get("GameState", "gems"));
		// The end button's press only probes it; its release ends the trade, and is not the town's
		// Shop button's under it.
		trade(204);
		Emulator.press(300, 10);
		// Settled so that the press is handled before the check, while the finger is still down.
		Emulator.settle();
		assertEquals(30, Emulator.get("GameState", "screenState"));
		Emulator.release(300, 10);
		Emulator.settle();
		assertEquals(24, Emulator.get("GameState", "screenState"));
		assertEquals(false, Emulator.get("SpriteDraw", "popupOpen"));
		// Wool's source dialog sends to the workshop's production.
		trade(401);
		Emulator.tap(248, 56);
		assertEquals(true, ProductionTest.flag("dialogOpen"));
		Emulator.tap(86, 110);
		assertEquals(31, Emulator.get("GameState", "screenState"));
		// Game.current is the building whose production screen is shown.
		assertSame(Emulator.game("ItemData").getMethod("findBuilding", int.class).invoke(null, 204),
				Emulator.get("Game", "current"));
	}
}
