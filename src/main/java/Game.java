// The objects the screens work on (the current building, the board pick), the shop's object table
// and the small counters the screens share.
public class Game {
	/** The building whose screens are open. */
	public static Character current = null;
	// The board object the shop last pointed at, and its index in GameState.world.buildings.
	public static Character selectedItem = null;
	/**
	 * -1 when no board object is picked.
	 */
	public static int selectedIndex = -1;
	/** World.buildings indices of the production buildings 400, 401, 402, 406, 407, 408 (set by World). */
	public static int[] buildingIndices = new int[6];
	/** World.buildings index of the town's workshop (204). */
	public static int workshopIndex = 0;
	/** Buildings of the town with an open trade offer; above 1 the trade screen can switch. */
	public static int openOfferCount = 0;
	/** How the current building was reached: 0 on the map, 2 by a quest jump (openMenu centres it). */
	public static int interactionMode = 0;
	/** The view openView opened: 0 the town, 1 the overview (the trade arrows hide in it). */
	public static int openedView = 0;
	/** Set after actions that change buildings; the town's clock refreshes them all and clears it. */
	public static boolean needsRefresh = false;
	public static boolean targetChosen = false;
	/**
	 * Set by Character.openMenu when a production screen opens.
	 */
	public static boolean productionOpen = false;
	// Title scrolling on screen 21.
	public static boolean scrollPaused = false;
	public static int scrollStep = 0;
	/** Trades left; each trade takes one. */
	public static int tradesLeft = 10;
	public static int lives = 3;
	/** Per entry of the last offerIds(): 1 when the offered object comes built (no construction). */
	public static int[] itemFlags = new int[0];

	/**
	 * The shop's objects, one row per code: code, output, coin price, level, build or upgrade time
	 * (s), time chunks, gem price, offer flag (the shop lists the gem price too), comes built, bonus
	 * (tenths of %), trade kind, sub type, info category, listed. Groups: 0 producers, 1 boosters
	 * (1 = Town hall at 111), 2 town works (204 the workshop), 3 specials bought with gems, 4 the
	 * production buildings (price and time of their upgrade). A sub type 1..9 names building
	 * 400..408.
	 */
	private static final int[][] DEFS = {
			{ 0, 5, 100, 1, 30, 1, 3, 0, 0, 0, 0, 0, 0, 1 },
			{ 1, 8, 150, 1, 60, 2, 4, 1, 1, 0, 1, 1, 0, 1 },
			{ 2, 12, 300, 3, 300, 3, 6, 0, 0, 0, 1, 2, 0, 1 },
			{ 3, 20, 600, 5, 900, 4, 10, 1, 0, 0, 2, 4, 0, 1 },
			// Group 0 spans codes 0..18: the shop's sprite slots (43..61) and reveal assume 19 rows.
			{ 16, 10, 250, 2, 120, 2, 5, 0, 0, 0, 0, 0, 0, 1 },
			{ 17, 15, 400, 3, 300, 3, 7, 0, 0, 0, 1, 0, 0, 1 },
			{ 18, 25, 900, 4, 600, 3, 12, 0, 0, 0, 2, 0, 0, 1 },
			{ 100, 0, 80, 1, 20, 1, 2, 0, 0, 15, 0, 1, 1, 1 },
			{ 101, 0, 250, 2, 120, 2, 5, 0, 0, 25, 1, 2, 1, 1 },
			{ 102, 0, 500, 4, 600, 3, 8, 1, 1, 40, 2, 7, 1, 1 },
			{ 111, 10, 0, 1, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0 },
			{ 200, 0, 10, 1, 0, 1, 1, 0, 1, 0, 0, 0, 2, 1 },
			{ 201, 0, 1000, 2, 180, 2, 5, 0, 0, 0, 0, 0, 2, 1 },
			{ 202, 0, 800, 4, 600, 3, 9, 0, 0, 0, 1, 0, 2, 1 },
			{ 203, 0, 1500, 6, 1800, 4, 15, 0, 0, 0, 2, 0, 2, 1 },
			{ 204, 6, 1000, 1, 1200, 4, 12, 0, 0, 0, 0, 0, 0, 1 },
			{ 300, 0, 0, 1, 60, 1, 10, 1, 1, 0, 0, 0, 3, 1 },
			{ 301, 0, 0, 2, 120, 2, 25, 1, 1, 0, 1, 0, 3, 1 },
			{ 302, 0, 0, 4, 300, 3, 50, 1, 0, 0, 2, 0, 3, 1 },
			{ 303, 0, 0, 6, 600, 4, 100, 1, 0, 0, 2, 0, 3, 1 },
			{ 400, 10, 500, 1, 600, 3, 0, 0, 0, 0, 0, 1, 0, 0 },
			{ 401, 12, 800, 2, 900, 3, 0, 0, 0, 0, 1, 2, 0, 0 },
			{ 402, 15, 1200, 3, 1200, 4, 0, 0, 0, 0, 2, 3, 0, 0 },
			{ 403, 20, 1500, 4, 1800, 4, 0, 0, 0, 0, 0, 4, 0, 0 },
			{ 404, 24, 2000, 5, 2400, 5, 0, 0, 0, 0, 1, 5, 0, 0 },
			{ 405, 30, 2600, 6, 3000, 5, 0, 0, 0, 0, 2, 6, 0, 0 },
			{ 406, 18, 1000, 3, 1200, 4, 0, 0, 0, 0, 0, 7, 0, 0 },
			{ 407, 22, 1600, 4, 1800, 5, 0, 0, 0, 0, 1, 8, 0, 0 },
			{ 408, 28, 2400, 5, 2400, 6, 0, 0, 0, 0, 2, 9, 0, 0 }, };
	/** The table column each DEFS entry after the code goes to. */
	private static final int[] COLUMNS = { 0, 6, 7, 12, 13, 23, 25, 26, 27, 31, 32, 33, 34 };

	/**
	 * The object table, row group * 50 + item, 35 columns: 0 output, 6 coin price, 7 level, 12 time
	 * (s), 13 time chunks, 23 gem price, 25 offer (discount) flag, 26 offered built, 27 bonus in
	 * tenths of a percent, 31 trade kind 0..2, 32 sub type 0..9, 33 info category 0..3, 34 listed
	 * in the shop. Rows without an object are zero.
	 */
	public static final int[][] items = new int[250][];

	static {
		// Rows without an object all share this one zero array, so they must only be read.
		int[] none = new int[35];
		for (int i = 0; i < items.length; i++) {
			items[i] = none;
		}
		for (int i = 0; i < DEFS.length; i++) {
			int[] row = new int[35];
			for (int c = 0; c < COLUMNS.length; c++) {
				// Entry c after the code goes to column COLUMNS[c]. For 400: 10 to the output (0),
				// 500 to the coin price (6), 600 s to the time (12), 3 chunks to column 13.
				row[COLUMNS[c]] = DEFS[i][c + 1];
			}
			// Row group * 50 + item: 204 is row 104 and 408 is row 208, so 250 rows hold groups
			// 0..4 with items 0..49.
			items[DEFS[i][0] / 100 * 50 + DEFS[i][0] % 100] = row;
		}
	}

	/** Field field of object code (group * 100 + item). */
	public static int getItemValue(int code, int field) {
		// An item number above 49 would read a row of the next group.
		return items[code / 100 * 50 + code % 100][field];
	}

	/** Rows of shop group group (0..3) up to its last object, at least 1. */
	public static short countItems(int group) {
		// One past the highest item number: group 0's codes reach 18, so it has 19 rows.
		short n = 1;
		for (int i = 0; i < DEFS.length; i++) {
			if (DEFS[i][0] / 100 == group && DEFS[i][0] % 100 >= n) {
				n = (short) (DEFS[i][0] % 100 + 1);
			}
		}
		return n;
	}

	/** Rows of shop group group listed in the shop (column 34 == 1). */
	public static int countListed(int group) {
		int n = 0;
		for (int i = countItems(group) - 1; i >= 0; i--) {
			if (items[group * 50 + i][34] == 1) {
				n++;
			}
		}
		return n;
	}

	/** Listed objects on offer (column 25) that the player's level allows. */
	public static int offerCount() {
		int n = 0;
		// Rows 0..199 are groups 0..3, so the production buildings of group 4 are never offered.
		for (int i = 0; i < 200; i++) {
			if (items[i][34] == 1 && items[i][25] == 1 && items[i][7] <= GameState.playerLevel) {
				n++;
			}
		}
		return n;
	}

	/** Codes of the offers, in table order; itemFlags gets their built flags. */
	public static int[] offerIds() {
		int[] ids = new int[offerCount()];
		itemFlags = new int[ids.length];
		int n = 0;
		// Same test as offerCount, so the array fills exactly.
		for (int i = 0; i < 200 && n < ids.length; i++) {
			if (items[i][34] == 1 && items[i][25] == 1 && items[i][7] <= GameState.playerLevel) {
				itemFlags[n] = items[i][26];
				// Row back to code: row 104 gives 204.
				ids[n++] = i / 50 * 100 + i % 50;
			}
		}
		return ids;
	}

	/** Opens view v of the town: 1 the overview of the whole map, 0 the normal view. */
	public static void openView(int v) {
		openedView = v;
		if (v == 1) {
			GameState.world.setMode(2);
		} else {
			GameState.world.resetView();
		}
	}

	/** Whether a built booster (category 1) in the town names the current building as its sub type. */
	public static boolean isBoostActive() {
		Character[] b = GameState.world.buildings;
		for (int i = 0; current != null && i < b.length; i++) {
			// state 2 (construction or upgrade) does not boost. Sub type 1..9 names 400..408,
			// hence typeId - 399: booster 101 has sub type 2, which boosts 401.
			if (b[i] != null && b[i].category == 1 && b[i].state != 2
					&& getItemValue(b[i].typeId, 32) == current.typeId - 399) {
				return true;
			}
		}
		return false;
	}

	/** Whether every achievement has reached its last tier (3). */
	public static boolean achievementsComplete() {
		for (int i = 0; i < ItemData.counters.length; i++) {
			if (ItemData.counters[i][1] < 3) {
				return false;
			}
		}
		return true;
	}

	/** Whether the current trade can go ahead: an open offer and its ingredients held. */
	public static boolean canTrade() {
		int[] t = ItemData.trade;
		// A second ingredient below 0 marks a one-ingredient recipe, which needs no second count.
		return current != null && current.offerRecipe >= 0 && ItemData.counts[t[4]] >= t[5]
				&& (t[6] < 0 || ItemData.counts[t[6]] >= t[7]);
	}
}
