/**
 * Static item, recipe, quest and achievement data, and the quest actions. Item ids: 0..8 the
 * workshop's, then five per building page (9, 14, 19, 24, 29, 34), 39..41 the storage-upgrade
 * materials, 42..44 specials kept out of the deposit list (44 is the "no item" placeholder of the
 * requirement columns), 45 the upgrade permit. Item n's icon is sheet 21 + n / 9, frame n % 9.
 */
public class ItemData {
	/** Screen ids of the quest pages: detail, notice and exchange (the same numbers as their layers). */
	private static final int DETAIL = 13, NOTICE = 55, EXCHANGE = 56;
	/** Building type of the workshop, which makes items 0..8. */
	private static final int WORKSHOP = 204;
	/** Producer type per building page: workshop, then building slots 0..5 (Game.buildingIndices). */
	private static final int[] PRODUCERS = { WORKSHOP, 400, 401, 402, 406, 407, 408 };

	/**
	 * Per item: level, first ingredient and amount, second ingredient and amount (the same item
	 * twice for a single ingredient, item 44 with amount 0 for none), production time in seconds,
	 * gem price of one unit, coin sale price of one unit, experience per unit. Page p's products
	 * only need items of earlier pages.
	 */
	private static final int[][] ITEMS = {
			{ 1, 44, 0, 44, 0, 10, 1, 5, 1 }, { 1, 44, 0, 44, 0, 15, 1, 6, 1 },
			{ 2, 44, 0, 44, 0, 20, 1, 8, 2 }, { 3, 44, 0, 44, 0, 30, 2, 10, 2 },
			{ 4, 44, 0, 44, 0, 45, 2, 12, 3 }, { 5, 44, 0, 44, 0, 60, 2, 15, 3 },
			{ 6, 44, 0, 44, 0, 90, 3, 18, 4 }, { 8, 44, 0, 44, 0, 120, 3, 22, 5 },
			{ 10, 44, 0, 44, 0, 180, 4, 28, 6 },
			{ 2, 0, 2, 1, 1, 60, 2, 20, 4 }, { 3, 1, 2, 2, 1, 90, 3, 25, 5 },
			{ 4, 2, 2, 2, 2, 120, 3, 30, 6 }, { 5, 3, 2, 0, 2, 150, 4, 36, 7 },
			{ 6, 4, 1, 5, 1, 180, 4, 42, 8 },
			{ 5, 9, 1, 0, 2, 180, 5, 50, 9 }, { 6, 10, 1, 3, 1, 240, 5, 60, 10 },
			{ 7, 11, 2, 11, 2, 300, 6, 70, 12 }, { 8, 12, 1, 6, 2, 360, 6, 80, 13 },
			{ 9, 13, 1, 7, 1, 420, 7, 95, 15 },
			{ 8, 14, 1, 9, 1, 420, 8, 110, 16 }, { 9, 15, 1, 1, 3, 480, 8, 125, 18 },
			{ 10, 16, 1, 11, 1, 540, 9, 140, 20 }, { 11, 17, 2, 17, 2, 600, 10, 160, 22 },
			{ 12, 18, 1, 8, 2, 720, 11, 180, 24 },
			{ 12, 19, 1, 14, 1, 720, 12, 200, 26 }, { 13, 20, 1, 10, 2, 840, 13, 225, 28 },
			{ 14, 21, 2, 21, 2, 960, 14, 250, 30 }, { 15, 22, 1, 16, 1, 1080, 15, 280, 33 },
			{ 16, 23, 1, 13, 2, 1200, 16, 310, 36 },
			{ 16, 24, 1, 19, 1, 1200, 17, 340, 38 }, { 17, 25, 1, 20, 1, 1500, 18, 375, 41 },
			{ 18, 26, 1, 12, 3, 1800, 19, 410, 44 }, { 19, 27, 2, 27, 2, 2100, 20, 450, 47 },
			{ 20, 28, 1, 23, 1, 2400, 22, 500, 50 },
			{ 20, 29, 1, 24, 1, 2400, 24, 550, 54 }, { 21, 30, 1, 25, 1, 2700, 26, 600, 58 },
			{ 22, 31, 1, 17, 2, 3000, 28, 660, 62 }, { 23, 32, 2, 32, 2, 3300, 30, 720, 66 },
			{ 24, 33, 1, 22, 2, 3600, 32, 800, 70 },
			{ 1, 44, 0, 44, 0, 0, 15, 10, 0 }, { 1, 44, 0, 44, 0, 0, 15, 10, 0 },
			{ 1, 44, 0, 44, 0, 0, 15, 10, 0 },
			{ 1, 44, 0, 44, 0, 0, 10, 100, 0 }, { 1, 44, 0, 44, 0, 0, 5, 50, 0 },
			{ 100, 44, 0, 44, 0, 0, 0, 0, 0 }, { 1, 44, 0, 44, 0, 0, 20, 0, 0 }, };

	/** Held count per item id; a new game starts with some materials and one permit. */
	public static int[] counts = new int[46];
	/** Per item: [3] level, [8]/[9] and [10]/[11] ingredients and amounts, [13] time ms, [23] gem unit price. */
	public static final int[][] records = new int[46][24];
	/**
	 * Per item (56 rows, 46..55 unused and locked at level 100): [0] producer building type, [1]
	 * page, [2] icon value, [3] player level that unlocks it, [27] experience per unit, [28] coin
	 * sale price per unit, [30] sprite offset (the page).
	 */
	public static final int[][] itemInfo = new int[56][31];

	/**
	 * Recipe rows of the trade screen (30), one per ShopItem kind and tier: row kind * 3 + tier.
	 * [0] kind, [1] reputation gained, [2] tier, [3] bonus (0 for kind 0, whose trade gives none),
	 * [4]/[5] first ingredient and amount, [6]/[7] second ingredient and amount (-1/0 for none),
	 * [8] player level, [9] row, [10] product value handed to GameState.applyItem.
	 */
	public static final int[][] recipes = {
			{ 0, 5, 0, 0, 0, 2, -1, 0, 1, 0, 10 }, { 0, 8, 1, 0, 1, 2, 2, 1, 3, 1, 20 },
			{ 0, 12, 2, 0, 9, 1, 11, 1, 6, 2, 35 }, { 1, 6, 0, 2, 3, 2, -1, 0, 2, 3, 15 },
			{ 1, 10, 1, 3, 4, 2, 10, 1, 5, 4, 30 }, { 1, 15, 2, 4, 14, 1, 12, 1, 8, 5, 50 },
			{ 2, 8, 0, 3, 5, 2, -1, 0, 4, 6, 25 }, { 2, 12, 1, 4, 13, 1, 6, 2, 7, 7, 45 },
			{ 2, 20, 2, 5, 19, 1, 16, 1, 10, 8, 80 }, };
	/** The current recipe row; whoever opens the trade screen sets it to recipes[kind * 3 + tier]. */
	public static int[] trade = recipes[0];

	/**
	 * Quests. [0] quest opened when this one is finished (-1 none), [1] state (0 locked, 1 open,
	 * 5 complete, 6 finished), [2..4] option type (0 shop, 1 go to building, 2 produce item,
	 * 3 view, 4 markers, 5 inert, 6 building menu), [5] player level it needs, [6] progress,
	 * [7] notice read, [9] option count, [10] steps (exchange tasks or events), [11] event it
	 * waits for (0 none), [15+t] task amount, [18+t] task item 1000 + item, [21+o] option
	 * target, [24+t] task direction (1 gives), [27] coin reward, [28] experience reward,
	 * [30] portrait frame, [31] gem skip price, [32] notice text, [33] kind (0 story,
	 * 1 exchange, 2 production, 3 building), [34+t] task texts. The exchanges 0 and 1 are open
	 * from the start; 0 leads to 2 and 2 to 3; 4 opens with the reputation notice.
	 */
	public static final int[][] quests = {
			{ 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 2, 0, 1002, 1003, 0, 0, 0, 0,
					0, 0, 0, 100, 20, 0, 1, 2, 12400, 1, 12401, 12402, 12403 },
			{ -1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1001, 0, 0, 0, 0, 0,
					0, 0, 0, 80, 15, 0, 2, 2, 12410, 1, 12411, 12412, 12413 },
			{ 3, 0, 2, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 3, 0, 0, 1000, 0, 0, 1000, 0, 0,
					0, 0, 0, 150, 30, 0, 3, 3, 12420, 2, 12421, 12422, 12423 },
			{ -1, 0, 6, 3, 0, 3, 0, 0, 0, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 400, 0, 0,
					0, 0, 0, 300, 60, 0, 4, 5, 12430, 3, 12431, 12432, 12433 },
			{ -1, 0, 0, 5, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 5, 0, 0, 1014, 0, 0, 100, 0, 0,
					0, 0, 0, 400, 80, 0, 5, 8, 12440, 0, 12441, 12442, 12443 }, };
	// The quests as a new game has them, which startQuests puts back.
	private static final int[][] START_QUESTS = new int[quests.length][];
	/** Index of the quest shown. */
	public static int currentQuest = 0;
	/** Task of the current quest shown on the exchange page (its progress for exchange quests). */
	public static int currentTask = 0;
	/** Ids of the open and complete quests in table order, -1 after the first questCount. */
	public static int[] activeQuests = new int[quests.length];
	/**
	 * Number of valid entries at the front of activeQuests; refreshList recounts it from zero.
	 */
	public static int questCount = 0;
	/** Quest and task of the last exchange, consumed by the next closeQuest; -1 none. */
	public static int lastQuest = -1;
	public static int lastTask = -1;
	/**
	 * 0 while the intro notice is pending (a new game raises it), -1 once shown; its button opens
	 * screen 36 over the quest page (onTouchQuestNotice).
	 */
	public static int introState = -1;
	/** Icon sheet and frame per option of the current quest (-1 = no icon). */
	public static int[] optionIcons = new int[3];
	public static int[] optionFrames = new int[3];

	/**
	 * Achievement counters: [k][0] count, [k][1] tier (3 = done). 0 exchanges made, 1 quests
	 * completed, 2 quest rewards claimed, 3 trades at kind 1/2 buildings, 4 trades at kind 0
	 * buildings, 5 rewarded upgrades, 6 quests announced, 7..9 reputation.
	 */
	public static int[][] counters = new int[10][2];
	/** Per counter: target and gem reward for tiers 0, 1 and 2. */
	public static final int[][] limits = { { 1, 2, 5, 4, 15, 8 }, { 1, 2, 3, 4, 5, 8 },
			{ 2, 3, 4, 5, 8, 8 }, { 5, 2, 20, 5, 50, 10 }, { 5, 2, 20, 5, 50, 10 },
			{ 1, 3, 3, 6, 6, 10 }, { 2, 1, 4, 2, 5, 4 }, { 50, 2, 100, 3, 200, 5 },
			{ 400, 5, 800, 8, 1500, 10 }, { 2500, 10, 5000, 15, 10000, 25 }, };
	/** Visible achievement slot -> counter index; 99 pads the rows past the last counter. */
	public static final int[] order = { 7, 1, 3, 4, 0, 2, 5, 6, 8, 9, 99, 99, 99, 99, 99, 99, 99,
			99, 99, 99, 99, 99, 99, 99 };

	/** Quest bar (layer 6) entries, newest last: [0] quest, [1] mark (1 seen, 2 new or complete). */
	public static int[][] questBar = new int[8][2];
	/**
	 * Entries 0..questBarCount-1 of questBar are in use, oldest first; at most 8.
	 */
	public static int questBarCount = 0;

	static {
		// Runs over all 56 itemInfo rows while ITEMS has 46. Rows 46..55 reuse item 44's data
		// (level 100), so they never unlock.
		for (int i = 0; i < itemInfo.length; i++) {
			// The row index is bounded by ITEMS.length, so the extra rows never read past the
			// table.
			int[] d = ITEMS[i < ITEMS.length ? i : 44];
			// Items 0..8 are page 0, 9..38 come in fives per page, and 39 up are page 7. For
			// example, item 24 gives (24 - 9) / 5 + 1 = 4.
			int page = i < 39 ? (i < 9 ? 0 : (i - 9) / 5 + 1) : 7;
			// records has only 46 rows, one per real item.
			if (i < 46) {
				int[] r = records[i];
				r[3] = d[0];
				r[8] = d[1];
				r[9] = d[2];
				r[10] = d[3];
				r[11] = d[4];
				// Seconds become milliseconds, so 60 s is stored as 60000.
				r[13] = d[5] * 1000;
				r[23] = d[6];
			}
			// PRODUCERS covers pages 0..6 only; page 7 items have producer 0 and are never
			// produced.
			itemInfo[i][0] = page < 7 ? PRODUCERS[page] : 0;
			itemInfo[i][1] = page;
			// Rows past 45 show the placeholder icon 44.
			itemInfo[i][2] = i < 46 ? i : 44;
			itemInfo[i][3] = d[0];
			itemInfo[i][27] = d[8];
			// The columns cross over: ITEMS column 7 (coins) goes to [28] and column 8
			// (experience) to [27].
			itemInfo[i][28] = d[7];
			itemInfo[i][30] = page;
		}
		// A deep copy per row, taken before startQuests runs, because startQuests copies these
		// rows back over the live ones.
		for (int q = 0; q < quests.length; q++) {
			START_QUESTS[q] = new int[quests[q].length];
			System.arraycopy(quests[q], 0, START_QUESTS[q], 0, quests[q].length);
		}
		// Goods must be set before startQuests, whose refreshList checks held counts against quest
		// tasks.
		startGoods();
		startQuests();
	}

	/** A new game's goods (some materials and one permit) and achievements (none). */
	static void startGoods() {
		for (int i = 0; i < counts.length; i++) {
			// A new game gets item 2: 4, item 3: 3, items 39..41: 2 each, items 0 and 45: 1 each,
			// everything else 0.
			counts[i] = i == 2 ? 4 : i == 3 ? 3 : i >= 39 && i <= 41 ? 2 : i == 0 || i == 45 ? 1 : 0;
		}
		for (int k = 0; k < counters.length; k++) {
			counters[k][0] = 0;
			counters[k][1] = 0;
		}
	}

	/** A new game's quests: the exchanges 0 and 1 open and new on the quest bar, the rest locked. */
	static void startQuests() {
		for (int q = 0; q < quests.length; q++) {
			System.arraycopy(START_QUESTS[q], 0, quests[q], 0, quests[q].length);
		}
		currentQuest = 0;
		currentTask = 0;
		lastQuest = -1;
		lastTask = -1;
		questBarCount = 0;
		// The bar was just emptied, so quest 0 lands in slot 0 and quest 1 in slot 1.
		putOnBar(0, 2);
		putOnBar(1, 2);
		refreshList();
	}

	/**
	 * Rebuilds activeQuests: opens locked quests whose predecessor is finished once the player
	 * level reaches [5], and completes open quests whose held items now meet their tasks.
	 */
	private static void refreshList() {
		questCount = 0;
		for (int q = 0; q < quests.length; q++) {
			int[] d = quests[q];
			// The loop ends once d[1] leaves 0, so a quest opens at most once. Any finished quest
			// whose [0] names q counts as its predecessor.
			for (int p = 0; p < quests.length && d[1] == 0; p++) {
				if (quests[p][0] == q && quests[p][1] == 6 && GameState.playerLevel >= d[5]) {
					open(q, false, 0);
				}
			}
			// Only non-exchange quests with no steps and a first task complete here. Exchange
			// quests complete in closeQuest, and stepped quests in advanceQuest.
			if (d[1] == 1 && d[33] != 1 && d[10] == 0 && d[15] > 0) {
				boolean met = true;
				for (int t = 0; t < 3; t++) {
					// Give tasks (direction 1) never block completion. The % 1000 turns a task
					// code like 1002 into item 2.
					if (d[15 + t] > 0 && d[24 + t] != 1 && counts[d[18 + t] % 1000] < d[15 + t]) {
						met = false;
					}
				}
				if (met) {
					completeQuest(q);
				}
			}
			// A quest opened or completed earlier in this pass is listed at once.
			if (d[1] == 1 || d[1] == 5) {
				activeQuests[questCount++] = q;
			}
		}
		// Pads the rest with -1, so old ids never stay past questCount.
		for (int k = questCount; k < activeQuests.length; k++) {
			activeQuests[k] = -1;
		}
	}

	/** Makes q the current quest and sets up its task, option icons and the completion flag. */
	private static void select(int q) {
		int[] d = quests[q];
		currentQuest = q;
		currentTask = 0;
		if (d[33] == 1 && d[10] > 0) {
			// Clamps progress to the last task. With two steps, progress 0 shows task 0, and
			// progress 1 or 2 shows task 1.
			currentTask = d[6] < d[10] ? d[6] : d[10] - 1;
		}
		GameState.refreshQuestState();
		for (int o = 0; o < 3; o++) {
			optionIcons[o] = -1;
			optionFrames[o] = 0;
			// Only targets of the form 1000 + item give an icon; anything else falls outside 0..45
			// and leaves the slot at -1.
			int item = d[21 + o] - 1000;
			if (o < d[9] && d[2 + o] == 2 && item >= 0 && item < counts.length) {
				// Item 14 gives sheet 22, frame 5.
				optionIcons[o] = 21 + item / 9;
				optionFrames[o] = item % 9;
			}
		}
		int s = findBarSlot(q);
		// A complete quest keeps mark 2, so the bar still flags its unclaimed reward.
		if (s >= 0 && d[1] != 5) {
			questBar[s][1] = 1;
		}
	}

	/** Bar slot of quest q's entry, or -1. */
	private static int findBarSlot(int q) {
		for (int s = 0; s < questBarCount; s++) {
			if (questBar[s][0] == q) {
				return s;
			}
		}
		return -1;
	}

	/** Puts quest q on the quest bar (or re-marks its entry) with the given mark. */
	private static void putOnBar(int q, int mark) {
		int s = findBarSlot(q);
		if (s < 0) {
			// With all 8 slots taken, slot 0 is dropped, the rest shift down, and the new entry
			// goes to slot 7.
			if (questBarCount == questBar.length) {
				// a full bar drops its oldest entry
				for (int k = 1; k < questBarCount; k++) {
					questBar[k - 1][0] = questBar[k][0];
					questBar[k - 1][1] = questBar[k][1];
				}
				questBarCount--;
			}
			s = questBarCount++;
			questBar[s][0] = q;
		}
		// A quest already on the bar only changes its mark and keeps its position.
		questBar[s][1] = mark;
	}

	/**
	 * Opens a quest page, from the town and the quest pages (page 0) or from a notice's button
	 * (5) alike: first the notice (screen 55) of an open quest whose notice is unread, the current
	 * one before the others; otherwise the current quest (or the first open one) opens on the
	 * exchange page (56) if it is an open exchange quest, else on the detail page (13). While an
	 * intro stage waits the notice opens, as it shows that stage's text. The screen ids are the
	 * layer ids of the pages.
	 */
	public static void showQuestPage(int page) {
		refreshList();
		if (questCount == 0) {
			// nothing to show: a quest page gives way to the map
			int s = GameState.screenState;
			if (s == DETAIL || s == NOTICE || s == EXCHANGE) {
				GameState.setParentState(GameState.screenState);
				GameState.setState(24, false);
			}
			return;
		}
		int q = -1;
		int screen = DETAIL;
		for (int k = 0; k < questCount; k++) {
			// Takes the first unread quest, but the current quest wins when it is unread too.
			if (quests[activeQuests[k]][7] == 0 && (q < 0 || activeQuests[k] == currentQuest)) {
				q = activeQuests[k];
			}
		}
		if (q >= 0) {
			// Marked read before showing, so the next call goes on to the quest itself.
			quests[q][7] = 1;
			screen = NOTICE;
		} else {
			// If the current quest is no longer listed, the first listed quest is shown.
			q = activeQuests[0];
			for (int k = 0; k < questCount; k++) {
				if (activeQuests[k] == currentQuest) {
					q = currentQuest;
				}
			}
			if (quests[q][33] == 1 && quests[q][1] == 1) {
				screen = EXCHANGE;
			}
			// A pending intro stage forces the notice page over both the exchange and detail
			// pages.
			if (GameState.introPending || GameState.introWaiting || introState == 0) {
				screen = NOTICE;
			}
		}
		// The quest is selected before the screen changes, so the page opens with this quest's
		// task and icons.
		select(q);
		GameState.setState(screen, true);
	}

	/**
	 * Text of a type-26 box on a quest page: part 0 is the layout's own text id, 1 the current
	 * quest's notice text, 2..4 task part - 2 with held/needed counts when it takes items (an
	 * exchange task already delivered shows as full); null for a task the quest does not have.
	 */
	public static String questText(int part, int textId) {
		int[] d = quests[currentQuest];
		if (part == 1) {
			return GameState.getText(d[32]);
		}
		if (part >= 2 && part <= 4) {
			int t = part - 2;
			// Tasks with amount 0 or less do not exist, and their box gets null.
			if (d[15 + t] <= 0) {
				return null;
			}
			String text = GameState.getText(d[34 + t]);
			if (d[24 + t] == 1) {
				return text + " +" + d[15 + t];
			}
			// Exchange tasks before the current progress are delivered and show as full, for
			// example 3/3.
			if (d[33] == 1 && t < d[6]) {
				return text + " " + d[15 + t] + "/" + d[15 + t];
			}
			return text + " " + counts[d[18 + t] % 1000] + "/" + d[15 + t];
		}
		return textId >= 0 ? GameState.getText(textId) : null;
	}

	/** Marks quest q complete: its reward can be claimed on the detail page. */
	public static void completeQuest(int q) {
		// States 5 and 6 return here, so counter 1 counts each quest only once.
		if (quests[q][1] >= 5) {
			return;
		}
		quests[q][1] = 5;
		counters[1][0]++;
		putOnBar(q, 2);
		if (q == currentQuest) {
			GameState.questComplete = true;
		}
	}

	/**
	 * Leaves the quest page. An exchange made just before (lastQuest) counts as its task done and
	 * may complete the quest. With keepScreen the caller opens the next screen itself; otherwise
	 * the map (24) comes back. questActive tells whether the current quest is still in progress.
	 */
	public static void closeQuest(boolean keepScreen) {
		if (lastQuest >= 0) {
			int[] d = quests[lastQuest];
			counters[0][0]++;
			// Progress only ever rises. Exchanging task 0 makes it at least 1, and repeating an
			// earlier task changes nothing.
			if (d[6] < lastTask + 1) {
				d[6] = lastTask + 1;
			}
			// [10] is the step count. In quest 0, with 2 steps, the exchange of task 1 completes
			// the quest.
			if (d[6] >= d[10]) {
				completeQuest(lastQuest);
			} else if (lastQuest == currentQuest) {
				currentTask = d[6];
			}
			// Cleared so that the same exchange is not counted again by a later close.
			lastQuest = -1;
			lastTask = -1;
			// the HUD shows the storage the exchange changed
			GameState.updateUi();
		}
		GameState.questActive = quests[currentQuest][1] == 1;
		if (!keepScreen) {
			GameState.setParentState(GameState.screenState);
			GameState.setState(24, false);
		}
	}

	/**
	 * Finishes the current (complete) quest once its reward is claimed: pays the coin and
	 * experience rewards, lets its follow-up quest open and shows the reward notice (55, raised by
	 * GameState.grantRewards) for this quest, whose button opens the next quest.
	 */
	public static void finishQuest() {
		int q = currentQuest;
		int[] d = quests[q];
		// Only a complete quest pays out, so repeated claims do nothing.
		if (d[1] != 5) {
			return;
		}
		d[1] = 6;
		counters[2][0]++;
		GameState.coins += d[27];
		addExperience(d[28]);
		int s = findBarSlot(q);
		if (s >= 0) {
			// Removes the finished quest's bar entry and shifts the later entries down one slot.
			for (int k = s + 1; k < questBarCount; k++) {
				questBar[k - 1][0] = questBar[k][0];
				questBar[k - 1][1] = questBar[k][1];
			}
			questBarCount--;
		}
		// Runs after the state becomes 6, so the follow-up quest can open in the same call.
		refreshList();
		GameState.questComplete = false;
		GameState.updateUi();
		GameState.setState(NOTICE, true);
	}

	/** Counts one event for the open quests waiting for it ([11]); enough steps complete them. */
	public static void advanceQuest(int event) {
		for (int q = 0; q < quests.length; q++) {
			int[] d = quests[q];
			// Event 0 stands for "waits for nothing" and never advances a quest.
			if (d[1] == 1 && d[11] == event && event != 0) {
				d[6]++;
				// A quest without steps completes on its first event.
				if (d[6] >= (d[10] > 0 ? d[10] : 1)) {
					completeQuest(q);
				}
			}
		}
		refreshList();
	}

	/** Selects the open quest before position k of activeQuests (wrapping) and shows it. */
	public static void selectQuestBefore(int k) {
		if (questCount > 0) {
			// Wraps around: with k = 0 and 3 quests, index 2 is chosen.
			currentQuest = activeQuests[(k + questCount - 1) % questCount];
			showQuestPage(0);
		}
	}

	/** Selects the open quest after position k of activeQuests (wrapping) and shows it. */
	public static void selectQuestAfter(int k) {
		if (questCount > 0) {
			currentQuest = activeQuests[(k + 1) % questCount];
			showQuestPage(0);
		}
	}

	/** One-off experience reward (upgrades of the first building's three levels). */
	public static void addReward(int amount) {
		counters[5][0]++;
		addExperience(amount);
	}

	/**
	 * Adds experience, raising the player level while it reaches the level's table value. Each
	 * level reached gives one gem (the "1" of the level-up popup, which then opens on the town).
	 */
	private static void addExperience(int amount) {
		GameState.experience += amount;
		// One reward can raise several levels, each subtracting its threshold and giving a gem. A
		// 0 in the table, the table's end or level 99 stops the loop.
		while (GameState.playerLevel < 99 && GameState.playerLevel < GameState.experienceTable.length
				&& GameState.experienceTable[GameState.playerLevel] > 0
				&& GameState.experience >= GameState.experienceTable[GameState.playerLevel]) {
			GameState.experience -= GameState.experienceTable[GameState.playerLevel];
			GameState.playerLevel++;
			GameState.gems++;
			GameState.levelUpPending = true;
		}
		GameState.updateUi();
	}

	/**
	 * Action code of option `option` of quest q: the shop code (0 or more) for a shop option, -2
	 * go to a building, -4 produce an item, -5 view, -6 markers, -7 building menu, -1 inert, and
	 * -3 when the option does not exist or its building or item is not available.
	 */
	public static int resolveAction(int q, int option) {
		int[] d = quests[q];
		// Options past the count in [9] do not exist.
		if (option < 0 || option >= d[9]) {
			return -3;
		}
		int target = d[21 + option];
		switch (d[2 + option]) {
		case 0:
			return target;
		case 1:
			return findBuilding(target) == null ? -3 : -2;
		case 2: {
			int item = target - 1000;
			// Only items 0..38 are produced, and only at the player's level with their producer on
			// the map.
			if (item < 0 || item >= 39 || GameState.playerLevel < itemInfo[item][3]
					|| findBuilding(itemInfo[item][0]) == null) {
				return -3;
			}
			return -4;
		}
		case 3:
			return -5;
		case 4:
			return -6;
		case 6:
			return findBuilding(target) == null ? -3 : -7;
		default:
			return -1;
		}
	}

	/**
	 * The building of a quest target type: the workshop, a production building slot of
	 * Game.buildingIndices (types 403..408 fold onto slots 0..5 as the quest code does), or the
	 * first building of that type; null when it is not on the map.
	 */
	public static Character findBuilding(int target) {
		Character[] all = GameState.world.buildings;
		int index = -1;
		if (target == WORKSHOP) {
			index = Game.workshopIndex;
		} else if (target >= 400 && target <= 408) {
			// Types 400..402 map to slots 0..2, and 403..408 subtract 3. So 406 gives slot 3, and
			// 403 shares slot 0 with 400.
			index = Game.buildingIndices[(target > 402 ? target - 3 : target) - 400];
		} else {
			for (int i = 0; i < all.length && index < 0; i++) {
				if (all[i] != null && all[i].typeId == target) {
					index = i;
				}
			}
		}
		// A negative or too-large index from the tables gives null rather than an exception.
		return index >= 0 && index < all.length ? all[index] : null;
	}

	/**
	 * Announces quest q on the quest bar: a locked quest opens with the given progress, and its
	 * notice counts as read when `seen` is set.
	 */
	public static void addNotification(int q, boolean seen, int progress) {
		open(q, seen, progress);
		refreshList();
	}

	/** Opens locked quest q with the given progress and puts it on the quest bar. */
	private static void open(int q, boolean seen, int progress) {
		int[] d = quests[q];
		// Only a locked quest changes state and counts as announced; an open one just gets its bar
		// mark.
		if (d[1] == 0) {
			d[1] = 1;
			d[6] = progress;
			d[7] = seen ? 1 : 0;
			counters[6][0]++;
		}
		putOnBar(q, seen ? 1 : 2);
	}

	/** Quest-bar slot of list position i (newest first), or -1. */
	public static int slotAt(int i) {
		// Newest first: with 3 entries, i = 0 is slot 2 and i = 2 is slot 0.
		return i >= 0 && i < questBarCount ? questBarCount - 1 - i : -1;
	}

	/** Frame of a quest-bar slot: the portrait of its quest. */
	public static int iconFrame(int slot) {
		return quests[questBar[slot][0]][30];
	}

	/** Game time (ms) as a deposit stamp: ms plus one, so it never equals the empty (-1) or sold-out (0) marks. */
	public static int toTimestamp(long t) {
		// Clamped one below the maximum, so adding 1 cannot overflow. A time of 0 ms gives stamp
		// 1.
		return (int) Math.min(t, Integer.MAX_VALUE - 1L) + 1;
	}

	/**
	 * The market's clock, once a frame: a storage row (GameScreens.slotTable) whose goods have
	 * stood a minute of game time since their stamp is sold out (0) and waits to be collected.
	 */
	public static void sellDeposits() {
		int now = toTimestamp(GameState.gameTime);
		for (int r = 0; r < GameScreens.slotTable.length; r++) {
			// Only positive stamps age. Empty rows (-1) and sold-out rows (0) are left alone;
			// 60000 ms is one minute.
			if (GameScreens.slotTable[r][1] > 0 && now - GameScreens.slotTable[r][1] >= 60000) {
				GameScreens.slotTable[r][1] = 0;
			}
		}
	}

	/** Counts one event towards achievement counter k. */
	public static void countEvent(int k) {
		counters[k][0]++;
	}
}
