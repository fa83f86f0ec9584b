import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The shop from the town's Shop button: too few coins bring the notice and change nothing; a
// purchase takes its coin price, or a gem price when it has no coin price, and puts the object
// on the town; the shop's close returns to the town.
public class ShopTest {

	// Objects of shop code code on the town board.
	static int count(int code) throws Exception {
		Object world = Emulator.get("GameState", "world");
		// The buildings array can hold null entries, which are skipped.
		Object[] b = (Object[]) world.getClass().getField("buildings").get(world);
		int n = 0;
		for (int i = 0; i < b.length; i++) {
			if (b[i] != null && b[i].getClass().getField("typeId").getInt(b[i]) == code) {
				n++;
			}
		}
		return n;
	}

	// The Shop button, then the market notice's OK.
	static void openShop() throws Exception {
		Emulator.tap(280, 16);
		Emulator.tap(160, 160);
		assertEquals(7, Emulator.num("GameState", "screenState"));
	}

	@Test(timeout = 60000)
	public void purchasesPayTheirCurrencyAndPlaceTheObject() throws Exception {
		Emulator.play();
		// 50 coins is below the Cottage's 100, so its purchase must be refused.
		Emulator.set("GameState", "coins", new Integer(50));
		Emulator.set("GameState", "gems", new Integer(20));
		// Counts are taken first, because the town already holds objects and earlier tests in this
		// JVM may have bought more.
		int cottages = count(0), statues = count(300);
		openShop();
		// The Cottage (column 0 of the first page) costs 100 coins.
		Emulator.tap(79, 180);
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		Emulator.tap(160, 160);
		assertEquals(50, Emulator.num("GameState", "coins"));
		assertEquals(cottages, count(0));
		assertEquals(7, Emulator.num("GameState", "screenState"));
		// So does the detail's Buy (the icon opens the detail); its notice closes onto the shop,
		// where the detail opens and closes again.
		Emulator.tap(79, 138);
		// 8 is the item's detail page, and 7 the shop.
		assertEquals(8, Emulator.num("GameState", "screenState"));
		Emulator.tap(160, 202);
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		Emulator.tap(160, 160);
		assertEquals(7, Emulator.num("GameState", "screenState"));
		Emulator.tap(79, 138);
		Emulator.tap(284, 28);
		assertEquals(7, Emulator.num("GameState", "screenState"));
		assertEquals(50, Emulator.num("GameState", "coins"));
		// The detail of column 1 prices its own item: the Farmhouse's 150 is more than 120 coins.
		Emulator.set("GameState", "coins", new Integer(120));
		Emulator.tap(169, 138);
		Emulator.tap(160, 202);
		assertEquals(Boolean.TRUE, Emulator.get("SpriteDraw", "popupOpen"));
		Emulator.tap(160, 160);
		assertEquals(120, Emulator.num("GameState", "coins"));
		Emulator.set("GameState", "coins", new Integer(500));
		Emulator.tap(79, 180);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		// 500 - 100; buying returns to the town (24).
		assertEquals(400, Emulator.num("GameState", "coins"));
		assertEquals(cottages + 1, count(0));
		// The Golden statue (specials tab) has only a gem price.
		openShop();
		Emulator.tap(272, 52);
		Emulator.tap(79, 180);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		assertEquals(400, Emulator.num("GameState", "coins"));
		// 20 - 10: the statue's gem price is 10, and its coins are untouched.
		assertEquals(10, Emulator.num("GameState", "gems"));
		assertEquals(statues + 1, count(300));
		// Opening and closing the shop keeps both.
		openShop();
		Emulator.tap(304, 16);
		assertEquals(24, Emulator.num("GameState", "screenState"));
		assertEquals(cottages + 1, count(0));
		assertEquals(statues + 1, count(300));
	}
}
