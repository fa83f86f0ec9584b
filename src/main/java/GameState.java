import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The static hub of the running game: screens, tutorial, currencies, storage, player progress,
 * HUD values, texts, sounds, sprite sheets and the layout resource.
 */
public class GameState {

	// ---- screens ----

	/** The screen shown now. 24 is the town map, 17 the title menu. */
	public static int screenState = 17;
	/** The screen to come back to, stored by setParentState. */
	public static int parentState = 17;
	/** The screen that was showing when the current one opened; its close goes back there. */
	public static int returnScreen = 17;
	public static int pendingState = 17;
	public static int currentScreen, activeScreen;
	/**
	 * Layers each screen shows from bottom to top, indexed by screen id (null: none). The frame
	 * loop draws them and sends a touch to the topmost first; the popup layer 24 goes over any
	 * screen while it is up. The town map (24) and the title menu (17) show the town painted by
	 * layer 32 beneath their own layers.
	 */
	public static int[][] screenLayers = new int[60][];
	static {
		// The tutorial's guide (15) and its text box (14) show while it runs (SpriteDraw.isShown).
		screenLayers[24] = new int[] { 32, 0, 1, 2, 4, 6, 15, 14 };
		screenLayers[17] = new int[] { 32, 20 };
		// Production (31 the workshop, 45 the others) with the item info popup (46) over it, and the
		// trade (30) with the ingredient source dialog (48); SpriteDraw.isShown says when they are up.
		screenLayers[31] = new int[] { 39, 46 };
		screenLayers[45] = new int[] { 57, 46 };
		// Storage, full screens (their layers keep the HUD off): the warehouse (11), the market
		// stalls (46) and a stall's goods picker (42), which is not shown over the stalls, as a
		// release its blocks let through would reach the stalls' buttons. The storage and market
		// lessons run on them, so the guide shows there too (where SpriteDraw.guideShiftY puts it).
		screenLayers[11] = new int[] { 11, 15, 14 };
		screenLayers[42] = new int[] { 53, 15, 14 };
		screenLayers[46] = new int[] { 54, 15, 14 };
		screenLayers[48] = new int[] { 59 };
		screenLayers[33] = new int[] { 41 };
		screenLayers[30] = new int[] { 38, 48 };
		screenLayers[32] = new int[] { 32, 40 };
		// The title menu's screens over the town: options (20), save slots (21), the level list
		// (19, the slots' row 3), and help (22) with layer 36's back button, as handleHelpTouch
		// has none.
		screenLayers[20] = new int[] { 32, 23 };
		screenLayers[21] = new int[] { 32, 21 };
		screenLayers[19] = new int[] { 32, 26 };
		screenLayers[22] = new int[] { 32, 30, 36 };
		// The records of the player's level (37): the picture panel, its records and its bonus.
		screenLayers[37] = new int[] { 32, 37, 25, 27 };
		// The shop, with the guide of its lesson.
		screenLayers[7] = new int[] { 7, 15, 14 };
		screenLayers[8] = new int[] { 8 };
		screenLayers[13] = new int[] { 13 };
		screenLayers[55] = new int[] { 55 };
		screenLayers[56] = new int[] { 56 };
		// A building's upgrade (34, left by 59's back button) and info (35); the building picker
		// (41, the screen the intro notice opens) over the town, centred on the building shown.
		screenLayers[34] = new int[] { 42 };
		screenLayers[35] = new int[] { 43 };
		screenLayers[41] = new int[] { 32, 52 };
		// The intro's last stage: the guide over the town and its HUD (layer 4 last, as on the
		// popups below); the guide's Go on leads to the town.
		screenLayers[36] = new int[] { 32, 1, 15, 14, 4 };
		// The pack shop sits left of the town's HUD (layer 4 keeps it redrawn, as on the town).
		screenLayers[50] = new int[] { 32, 1, 4, 50 };
		// The progress popups over the town and its HUD: level-up (16), level (28), reputation (29),
		// rank notice (51), and the menu (31) with the challenge panel (47) on screen 47. Layer 4
		// comes last: it marks the HUD for the next frame, which 16, 28, 29 and 51 clear.
		screenLayers[16] = new int[] { 32, 1, 16, 4 };
		screenLayers[28] = new int[] { 32, 1, 28, 4 };
		screenLayers[29] = new int[] { 32, 1, 29, 4 };
		screenLayers[51] = new int[] { 32, 1, 51, 4 };
		screenLayers[47] = new int[] { 32, 1, 31, 47, 4 };
	}

	// ---- tutorial and guide ----

	public static boolean tutorialMode;
	/** Index of the tutorial text shown now; the tutorial's step follows from it. */
	public static int tutorialIndex;
	/**
	 * 96 texts, ids 8100 to 8195, filled once by loadTutorial and indexed by tutorialIndex.
	 */
	public static String[] tutorialTexts;
	public static String tutorialText = " ";
	/** [3] is the step the tutorial waits for. */
	public static int[] tutorialSteps = new int[4];
	public static boolean tutorialStepDone;
	public static int tutorialSelections;
	/**
	 * The intro sequence: 2 waits for a tap (introWaiting), 4 is past it. A new game raises the
	 * intro's stages (introPending, this wait, ItemData.introState 0), which the quest notice's
	 * button runs one per tap.
	 */
	public static int introStep;
	public static boolean introWaiting, introPending, rewardPending;
	/**
	 * 1 while the tutorial waits for a guide tap; isLocked holds the input then.
	 */
	public static int lockStage;
	/**
	 * Guide state: [1] text offset of the guide text (layer 14), [3] guide step, [7] 1 = draw the
	 * other icons too, [10] guide mode 1..7, [11]/[12] guide icon offset, [13] text choice (-1 none).
	 */
	public static int[] guideState = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1 };
	public static int stepId;
	public static boolean guideEnabled, altPosition, overlayActive;
	public static int offsetAdjustX, offsetAdjustY, shiftX, shiftY;
	/**
	 * The tutorial's progress, the index of its text (set by startTutorial, 0 once it ends); 48, 50,
	 * 75, 76, 77 change the shop, some with lessonLocked.
	 */
	public static int lessonStage;
	/**
	 * A locked lesson runs (the shop lesson from 48, the storage lesson from 87): the shop keeps its
	 * lesson's column and gives its purchases away at 76 and 77, and the warehouse's back button
	 * waits for the lesson's Upgrade.
	 */
	public static boolean lessonLocked;
	public static int[] upgrades = new int[16];

	// First text id of the tutorial texts; text TUTORIAL_TEXT + i is tutorialTexts[i].
	private static final int TUTORIAL_TEXT = 8100;
	// {text index, step that text waits for}; the step done moves to the next row, and step -1
	// ends the tutorial. Three runs: the first game from 0 (18 an item queued in the workshop, 20
	// the guide tapped, which the workshop's close waits for, 23 the quest bar opened, 26 a quest
	// picked on it, 11 an action started on a target) and on into the shop lesson at the stages
	// the shop and the guide wait for (48 to 77; 71 the quest bar opened, the others the guide
	// tapped, as the shop completes no step), the storage lesson from 87 (33 the warehouse's
	// Upgrade; its close is hidden until then) and the market lesson from 91.
	private static final int[][] TUTORIAL = { { 0, 18 }, { 1, 20 }, { 2, 23 }, { 3, 26 }, { 4, 11 },
			{ 5, 20 }, { 48, 20 }, { 50, 20 }, { 60, 20 }, { 71, 23 }, { 75, 20 }, { 76, 20 }, { 77, 20 },
			{ 78, -1 }, { 87, 33 }, { 88, -1 }, { 91, 35 }, { 92, 36 }, { 93, 37 }, { 94, -1 } };
	// Steps that no game action completes: a tap on the guide (applyEvent) moves past them.
	private static final int[] GUIDE_STEPS = { 20 };

	// ---- currencies and packs ----

	// What a new game starts with.
	private static final int START_COINS = 500, START_GEMS = 20;
	/** Soft currency, earned by selling and quests; pays shop objects. */
	public static int coins = START_COINS;
	/** Premium currency; pays skips and missing materials. */
	public static int gems = START_GEMS;
	/** Pack shop tiers 0..5. With payWithCoins a pack costs coinPrices coins and gives coinAmounts gems. */
	public static final int[] coinAmounts = { 5, 10, 26, 53, 110, 280 };
	/**
	 * For tier 0, with payWithCoins 500 coins buy 5 gems; otherwise 5 gems buy 250 coins.
	 */
	public static final int[] coinPrices = { 500, 1000, 2500, 5000, 10000, 25000 };
	/** Otherwise a pack costs gemPrices gems and gives gemAmounts coins. */
	public static final int[] gemAmounts = { 250, 520, 1350, 2800, 5800, 15000 };
	public static final int[] gemPrices = { 5, 10, 25, 50, 100, 250 };
	public static boolean payWithCoins, shopOpen, selectionMode, insufficientFunds, canBuy;
	public static int pendingCoinAmount, pendingCoinPrice, pendingGemAmount, pendingGemPrice;

	// ---- storage ----

	/** Items held, the sum of ItemData.counts. */
	public static int itemTotal;
	/**
	 * Items storage holds; each upgrade adds 10, and (capacity - 20) / 10 is its tier. A game
	 * starts at tier 1, whose upgrade is free (SpriteDraw.processUpgradeClick).
	 */
	public static int storageCapacity = 30;
	public static boolean hasCarried;
	/** Item total that starts the storage lesson. */
	public static int storageLessonItems = 20;

	// ---- player ----

	public static int playerLevel = 1;
	/** Experience gained within the current level. */
	public static int experience;
	/** Experience from level i to i + 1. */
	public static final int[] experienceTable = new int[100];
	static {
		// Entry 0 is 50. After it, 50 * i * (i + 1) gives 100 from level 1, 300 from level 2 and
		// 600 from level 3.
		experienceTable[0] = 50;
		for (int i = 1; i < experienceTable.length; i++) {
			experienceTable[i] = 50 * i * (i + 1);
		}
	}
	public static int reputation;
	/** The next rank reputation climbs to. */
	public static int reputationTarget = 130;
	// Reputation ranks, as the rank panel lists them.
	private static final int[] RANKS = { 130, 260, 520, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500,
			5000, 5500, 6000, 7000, 8000, 9000, 10000, 12000, 15000, 20000 };
	/** One-shot bits: 4 storage lesson, 8 selling lesson, 0x10 reputation notice. */
	public static int unlockFlags, unlockBits, flagBits;
	public static int[] flags = new int[8];
	/** Save slots 0..2 (levels 1..3) that hold a game. */
	public static boolean[] slotUsed = new boolean[3];
	public static int slotInPlay, stage, difficulty, lastUpgraded, questsCompleted;
	/** Above 0 (from the start) the upgrade screen sells missing materials for gems. */
	public static int workshopLevel = 1;
	/**
	 * Row 4: whether buildings 401, 402, (403), 407, 408 may upgrade (1) or not yet (0), set by
	 * the upgrade of 400, 401, 402, 406, 407 (Character.finishJob).
	 */
	public static int[][] buildingStates = new int[5][5];
	public static boolean featureUnlocked, extendedMode, menuLocked, practiceMode, bonusActive;

	// ---- HUD values, flags and clocks ----

	public static boolean hudDirty = true, forceRedraw = true, panelDirty = true, dirty, redraw;
	/** Milliseconds now, set every frame. */
	public static long currentTime;
	public static int frameCounter;
	public static long savedTick;
	/** Game clock in milliseconds; production start times are stamped with it. */
	public static long gameTime;
	public static int costAmount;
	public static int shownCoins, shownGems;
	public static long coinsChangeTime, gemsChangeTime;
	/** The x/y HUD value (items held over capacity), animated over 1 s from shownItemsBefore. */
	public static int shownItems, shownItemsBefore, shownCapacity = 50;
	public static long itemsChangeTime;
	/** Thousands separator for TextFormat.formatNumber. */
	public static int thousandsSeparator = ',';
	public static boolean matchActive, menuOpen, buttonsHidden, compactView, paused, inMenu, autoMode;
	public static int menuId, menuState;
	public static int panelX, panelY;
	/** Loading meter: steps done over the page list length + 40. */
	public static int progressTicks;
	public static int[] progressSteps = new int[60];

	// ---- input, lists and the map view ----

	public static int cameraX, cameraY, shakeX, shakeY, pointerX, pointerY;
	public static boolean touchHandled, consumed, cancelled, dragging, recordsPressed, popupActive;
	public static int touchStart = -1, touchedItem, dragStartY = -1, recordsDragStartY, recordsDragDivisor = 1, clickCount;
	/** Help list: page 0..13 (9 skipped), first shown row, and how many rows lie past the view. */
	public static int helpPage, scrollRow, hiddenRows = 2, helpDragStep = 16;
	public static int helpEntry, rowIndex, rowCount = 1, page, pageCount = 1;
	public static int choiceId = 17, resumeIndex, pendingCount, queued, actionPoints;
	public static boolean cheat, blocked, isLocked, isMulti, wantsPopup = true, confirmPending, inEvent;
	public static int spent, slotsUsed, turn, savedTurn, pendingTarget, animStep, animTime, tier, timer;
	public static boolean questActive, questComplete, skipEnabled, showQuestIds, finishPending;
	public static boolean challengeMode, challengeActive;
	/** A level or a reputation rank reached, whose popup (16, 51) opens on the town map. */
	public static boolean levelUpPending, rankPending;
	public static int challengeLevel, challengeTimer;
	/** Icon sheet per icon slot (paired with SpriteDraw.levelItemFrames), -1 empty. */
	public static int[] slotSheets = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	// ---- objects ----

	public static World world = new World();
	/** The group the current building leads or joins; the town itself. */
	public static Session session = new Session();
	static {
		// Static initialisers run in text order, so coins, gems and storageCapacity are already
		// set when the HUD values are copied here.
		updateCounts();
		updateUi();
	}

	// ---- fonts, sheets, layout ----

	/** [0] is the UI font. */
	public static TextFont[] fonts = { new TextFont() };
	/** Loaded sprite sheets by sheet number. */
	public static TextFont[] resources = new TextFont[84];
	// Live sprites per sheet; a sheet is released when its last sprite goes.
	private static int[] sheetUsers = new int[84];
	/** Pages of the open layout resource, read by TextFormat.loadPageBytes. */
	public static byte[][] pages = new byte[0][];
	private static String openPath;
	private static int openCount;

	// ---- save, sound, text ----

	/** A save store ("shopsave0" to "shopsave2") exists. */
	public static boolean hasSave = findSave();
	public static boolean started;
	public static boolean soundOn = true, musicOn = true;
	/**
	 * One player per sound id 0..19, created on its first play and kept.
	 */
	private static Player[] players = new Player[20];
	private static boolean soundFailed;
	/**
	 * Read from /texts on the first getText.
	 */
	private static Hashtable texts;

	// ==== screens ====

	/**
	 * Shows screen and runs its open hook, the preparation its layers need each time it opens;
	 * redrawAll true also forces a full redraw of the new screen.
	 */
	public static void setState(int screen, boolean redrawAll) {
		// returnScreen moves only on a real change, so reopening the shown screen keeps where its
		// close goes back to.
		if (screen != screenState) {
			returnScreen = screenState;
		}
		screenState = screen;
		switch (screen) {
		case 7:
			// The shop page: items unlock (sub type 0), its close button, which the item detail
			// (openItemDetail) hides, shows again, and an object still in hand from the last purchase is
			// put down, so that closing the shop (world.reset) does not take it back.
			SpriteDraw.refreshEnabledSlots();
			SpriteDraw.setCell(7, 1, 18, 1);
			if (world.viewMode == 3) {
				world.setMode(0);
			}
			break;
		case 50:
			GameScreens.resetPackShop();
			break;
		case 16:
			// the level-up shows the goods the new level unlocks, the level popup the next level's
			SpriteDraw.fillSlotIndex(playerLevel);
			GameScreens.prepareButtons(SpriteDraw.entityData[16]);
			break;
		case 28:
			SpriteDraw.fillSlotIndex(playerLevel + 1);
			break;
		case 51:
			GameScreens.prepareReputationNotice(SpriteDraw.entityData[51]);
			break;
		case 31:
		case 45:
			// Collecting may empty slot 0 of a building whose next item then moves up: lay out again.
			GameScreens.updateSlotLayout();
			Game.current.updateTimers();
			GameScreens.updateSlotLayout();
			GameScreens.clearSlotFlags();
			for (int k = 0; k < 6; k++) {
				// Empty slots (-1) show as empty; locked slots (LOCKED) do not.
				if (Game.current.slotItems[k] == -1) {
					SpriteDraw.showEmptySlot(k);
				}
			}
			break;
		case 30: {
			// oneIngredient marks a one-ingredient recipe, which hides the second ingredient's rows 34-40;
			// 27 and 34 name the ingredients
			int two = ItemData.trade[6] < 0 ? 0 : 1;
			SpriteDraw.oneIngredient = two == 0;
			SpriteDraw.refreshPanel();
			// Text id 7305 + item, 15 further for items above 23: item 5 names text 7310 and item
			// 24 names text 7344.
			SpriteDraw.setCell(38, 27, 11, 7305 + ItemData.trade[4] + (ItemData.trade[4] > 23 ? 15 : 0));
			SpriteDraw.setCell(38, 34, 11, 7305 + ItemData.trade[6] + (ItemData.trade[6] > 23 ? 15 : 0));
			SpriteDraw.setCell(38, 34, 15, two);
			SpriteDraw.setCell(38, 35, 15, two);
			SpriteDraw.setCell(38, 36, 18, two);
			SpriteDraw.setCell(38, 40, 18, two);
			break;
		}
		case 56:
			GameScreens.updateExchangeButtons();
			break;
		case 34:
			GameScreens.updateUpgradeButtons();
			break;
		case 35:
			GameScreens.prepareBuildingInfo();
			break;
		case 41:
			GameScreens.refreshModeSprites();
			break;
		case 5:
			// The game of slot slotInPlay starts: a saved one continues, a new one is saved and
			// opens on the intro's notice.
			if (!loadGame(slotInPlay - 1)) {
				SpriteDraw.saveGame(slotInPlay - 1);
			}
			// Screen 5 only passes on to the town map, which therefore records 5 as returnScreen.
			setState(24, true);
			if (introPending) {
				ItemData.showQuestPage(0);
			}
			break;
		case 36:
			// the guide's Go on answers here whatever the step: it leads to the town
			SpriteDraw.setCell(14, 3, 18, 1);
			SpriteDraw.setCell(14, 3, 21, 0);
			break;
		case 17:
		case 21:
			// On the title menu and on the slots the game of the slot in play is saved.
			if (slotInPlay >= 1 && slotInPlay <= slotUsed.length) {
				// Slot 0 is the start's town, which is no slot's game and is never saved.
				SpriteDraw.saveGame(slotInPlay - 1);
			}
			break;
		case 19:
			SpriteDraw.openLevelList();
			break;
		case 49:
			// the title menu's Exit, once its popup (7400) is answered Yes
			GameMIDlet.exit();
			break;
		case 37:
			// the records (layer 25) and bonus (27) of the player's level
			SpriteDraw.openLevelList();
			// Level 1 shows record 0; levels past the record list show its last record.
			Level.shownLevel = Math.min(playerLevel, Level.records.length) - 1;
			SpriteDraw.bonusLevel = Level.shownLevel;
			break;
		case 32:
			// A claim plays its animation on the current building; on the title menu the workshop's.
			if (Game.current == null) {
				// With no building chosen, the workshop plays the claim.
				Game.current = world.buildings[Game.workshopIndex];
			}
			break;
		default:
			break;
		}
		// the HUD shows coins, gems and storage as the screen left them
		updateUi();
		hudDirty = true;
		panelDirty = true;
		SpriteDraw.changed = true;
		if (redrawAll) {
			forceRedraw = true;
		}
	}

	/** Remembers the screen to come back to. */
	public static void setParentState(int screen) {
		parentState = screen;
	}

	/** Closes a popup that is up and redraws everything. */
	public static void refresh() {
		if (SpriteDraw.popupOpen) {
			SpriteDraw.clearMessage();
		}
		menuOpen = false;
		hudDirty = true;
		panelDirty = true;
		forceRedraw = true;
		SpriteDraw.changed = true;
	}

	/** Opens the popup of the given kind (0 leave, 1 sound) with that many buttons. */
	public static void openDialog(int kind, int buttons) {
		SpriteDraw.popupTitle = getText(7379);
		// Text 7180 for kind 0, 7181 for kind 1.
		SpriteDraw.setMessageById(buttons, 7180 + kind);
		menuOpen = true;
		playSound(10);
	}

	// ==== tutorial ====

	// The row of TUTORIAL for the text shown now, -1 for none.
	private static int tutorialRow() {
		// Searched by text index. A text not in TUTORIAL gives -1, which reads as an ended
		// tutorial.
		for (int i = 0; i < TUTORIAL.length; i++) {
			if (TUTORIAL[i][0] == tutorialIndex) {
				return i;
			}
		}
		return -1;
	}

	/** The step the tutorial waits for now, -1 when it has ended. */
	public static int tutorialStage() {
		int row = tutorialRow();
		return row < 0 ? -1 : TUTORIAL[row][1];
	}

	/** Moves the tutorial to its next text when step is the one it waits for; past the last it ends. */
	public static void completeTutorialStep(int step) {
		// Only the awaited step counts; any other is ignored, so no step can be done ahead.
		if (!tutorialMode || step != tutorialStage()) {
			return;
		}
		// The next row of TUTORIAL, whose first entry is the text to show.
		tutorialIndex = TUTORIAL[tutorialRow() + 1][0];
		tutorialStepDone = false;
		// A row whose step is -1 ends the tutorial as soon as it is reached. tutorialIndex stays
		// on that row's text, which is not shown.
		if (tutorialStage() < 0) {
			endTutorial();
		} else {
			startTutorial();
			// The texts are loaded before the new text is read from them.
			loadTutorial();
			tutorialText = tutorialTexts[tutorialIndex];
		}
		hudDirty = true;
		forceRedraw = true;
	}

	// Ends the tutorial and its lesson, whose progress no longer counts: the guide goes and the
	// warehouse's close, which the storage lesson hides, shows again.
	private static void endTutorial() {
		tutorialMode = false;
		lessonLocked = false;
		lessonStage = 0;
		guideEnabled = false;
		lockStage = 0;
		guideState[10] = 0;
		SpriteDraw.setCell(11, 1, 18, 1);
	}

	/** Points the guide at the current tutorial text and step. */
	public static void startTutorial() {
		guideEnabled = true;
		guideState[1] = tutorialIndex;
		lessonStage = tutorialIndex;
		// the locked lessons: the shop lesson and the storage lesson, up to the market lesson
		lessonLocked = tutorialIndex >= 48 && tutorialIndex < 91;
		// mode 4: the guide's icon and name (layer 15) beside its text
		guideState[10] = 4;
		// stepId and tutorialSteps[3] follow the row of tutorialIndex, so tutorialIndex must be
		// set first.
		stepId = tutorialStage();
		tutorialSteps[3] = stepId;
		// while the guide talks, the room's item buttons wait and the guide's button (layer 14, row
		// 3) answers, else it is grey; the workshop's close (layer 39, row 1) shows for the step
		// that leaves it
		lockStage = isGuideStep(stepId) ? 1 : 0;
		SpriteDraw.setCell(14, 3, 18, lockStage);
		SpriteDraw.setCell(14, 3, 21, 1 - lockStage);
		SpriteDraw.setCell(39, 1, 18, 20 == stepId ? 1 : 0);
		forceRedraw = true;
	}

	// Whether step is one only a tap on the guide completes.
	private static boolean isGuideStep(int step) {
		for (int i = 0; i < GUIDE_STEPS.length; i++) {
			if (GUIDE_STEPS[i] == step) {
				return true;
			}
		}
		return false;
	}

	/** Reads the tutorial texts once. */
	public static void loadTutorial() {
		if (tutorialTexts == null) {
			// 96 entries cover the highest text index in TUTORIAL, 94.
			tutorialTexts = new String[96];
			for (int i = 0; i < tutorialTexts.length; i++) {
				tutorialTexts[i] = getText(TUTORIAL_TEXT + i);
			}
		}
	}

	/** The tutorial step while the tutorial runs, else -1. */
	public static int getStageId() {
		return tutorialMode ? tutorialStage() : -1;
	}

	/** Whether the tutorial holds the input. */
	public static boolean isLocked() {
		return tutorialMode && lockStage == 1;
	}

	/**
	 * A tap on a guide button: on screen 36 it leads to the town, elsewhere it moves past a step
	 * that only waits for the guide.
	 */
	public static void applyEvent(int from, int kind, int target) {
		// On 36 the guide's tap leads to the town whatever the step, and the guide points at the
		// current text again.
		if (36 == screenState) {
			setParentState(screenState);
			setState(24, true);
			startTutorial();
		} else if (tutorialMode && isGuideStep(tutorialStage())) {
			completeTutorialStep(tutorialStage());
		}
		hudDirty = true;
	}

	/** Raises guide event id: the guide shows the hint for it, and the tutorial step it completes. */
	public static void triggerEvent(int id) {
		stepId = id;
		guideEnabled = true;
		forceRedraw = true;
		// An id other than the awaited step still sets stepId and shows the guide, but moves no
		// step.
		completeTutorialStep(id);
	}

	// ==== currencies, storage, progress ====

	/**
	 * Whether item id can be made: its ingredients are held (records [8]/[9] and [10]/[11]; the
	 * same item twice is one ingredient).
	 */
	public static boolean canMake(int id) {
		int[] r = ItemData.records[id];
		// With the same item twice (r[8] == r[10]), only counts[r[8]] >= r[9] is tested.
		return ItemData.counts[r[8]] >= r[9] && (r[8] == r[10] || ItemData.counts[r[10]] >= r[11]);
	}

	/**
	 * Whether shop object code can be paid for as World.place pays it: its coin price (field 6),
	 * or without one its gem price (field 23), or nothing while the shop lesson gives it away.
	 * Codes 0..45 of shop group 0 are not item ids.
	 */
	public static boolean canPay(int code) {
		int price = Game.getItemValue(code, 6);
		// A coin price of 0 means the object is paid in gems.
		return lessonGift() || (price > 0 ? coins >= price : gems >= Game.getItemValue(code, 23));
	}

	/**
	 * Whether the shop lesson gives its purchase away: at its stages 76 (the page's Buy) and 77 (the
	 * detail's).
	 */
	public static boolean lessonGift() {
		return lessonLocked && (76 == lessonStage || 77 == lessonStage);
	}

	/** Pays gems; a shortfall empties them. */
	public static void spendGems(int amount) {
		gems -= amount;
		// No debt is carried: 3 gems paying 5 leave 0.
		if (gems < 0) {
			gems = 0;
		}
		updateUi();
	}

	/**
	 * Reward notices {id, kind, amount, ...}: kind 1 a claimed quest, kind 2 a claimed
	 * achievement. The caller pays the reward itself (achievement gems; a quest's coins and
	 * experience in ItemData.finishQuest); each row's amount also counts as reputation, and a
	 * quest row raises the reward notice of the quest page.
	 */
	public static void grantRewards(int[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			addReputation(rows[i][2]);
			if (rows[i][1] == 1) {
				rewardPending = true;
			}
		}
		updateUi();
	}

	// Adds reputation; reaching the rank target moves it to the next rank and raises its notice.
	private static void addReputation(int amount) {
		reputation += amount;
		// Climbs past every rank reached in one call. From target 130, reputation 300 moves it to
		// 260 and then 520, with a single notice raised.
		for (int r = 0; r < RANKS.length && reputation >= reputationTarget; r++) {
			if (RANKS[r] > reputationTarget) {
				reputationTarget = RANKS[r];
				rankPending = true;
			}
		}
		hudDirty = true;
	}

	/** Recounts the items held. */
	public static void updateCounts() {
		int sum = 0;
		for (int i = 0; i < ItemData.counts.length; i++) {
			sum += ItemData.counts[i];
		}
		itemTotal = sum;
	}

	/** Copies coins, gems and storage into the HUD values; a changed value starts its highlight. */
	public static void updateUi() {
		if (shownCoins != coins) {
			// The change times start the HUD highlight; the items animation starts from
			// shownItemsBefore.
			coinsChangeTime = currentTime;
		}
		if (shownGems != gems) {
			gemsChangeTime = currentTime;
		}
		if (shownItems != itemTotal) {
			shownItemsBefore = shownItems;
			itemsChangeTime = currentTime;
		}
		shownCoins = coins;
		shownGems = gems;
		shownItems = itemTotal;
		shownCapacity = storageCapacity;
		hudDirty = true;
	}

	/** A trade's product value goes to the building's output; the recipe's reputation to the player. */
	public static void applyItem(int value, Character b) {
		b.output += value;
		addReputation(ItemData.trade[1]);
	}

	/** The trade's bonus goes to the building's output bonus. */
	public static void applyBonus(int bonus, Character b) {
		b.outputBonus += bonus;
	}

	/**
	 * The item b carried (icon sheet 21 + row, frame col) has landed in storage: it counts as a new
	 * arrival, which shows the HUD's pending icon (tag 4).
	 */
	public static void countArrival(int row, int col, Character b) {
		pendingCount++;
		hudDirty = true;
	}

	/** Re-reads the current quest's state after a quest change. */
	public static void refreshQuestState() {
		int q = ItemData.currentQuest;
		// With no quests, or a current quest out of range, neither completion nor skip shows.
		if (ItemData.questCount <= 0 || q < 0 || q >= ItemData.quests.length) {
			questComplete = false;
			skipEnabled = false;
		} else {
			// Quest state 5 is complete; column 31 above 0 allows the skip.
			questComplete = ItemData.quests[q][1] == 5;
			skipEnabled = ItemData.quests[q][31] > 0;
		}
		panelDirty = true;
		hudDirty = true;
	}

	// ==== game start and levels ====

	/**
	 * Starts a new game in save slot slotInPlay: the starting town, quests and stalls, money,
	 * level, storage and the first tutorial.
	 */
	public static void init() {
		ItemData.startGoods();
		startTown();
		coins = START_COINS;
		gems = START_GEMS;
		playerLevel = 1;
		experience = 0;
		reputation = 0;
		reputationTarget = RANKS[0];
		storageCapacity = 30;
		unlockFlags = 0;
		questsCompleted = 0;
		updateCounts();
		// Slot 0 (the start's town) is not marked used.
		if (slotInPlay >= 1 && slotInPlay <= slotUsed.length) {
			slotUsed[slotInPlay - 1] = true;
		}
		tutorialMode = true;
		tutorialIndex = 0;
		tutorialSelections = 0;
		introPending = true;
		introStep = 2;
		introWaiting = true;
		ItemData.introState = 0;
		// startTutorial only points the guide; the texts load after it, and the first text is read
		// from them.
		startTutorial();
		loadTutorial();
		tutorialText = tutorialTexts[tutorialIndex];
		updateUi();
	}

	// The town, quests, market stalls and upgrade unlocks a new game starts with.
	private static void startTown() {
		// A fresh world. Game.current goes too, so no screen keeps a building of the old town.
		world = new World();
		Game.current = null;
		buildingStates = new int[5][5];
		ItemData.startQuests();
		GameScreens.unlockedCount = 0;
		for (int r = 0; r < GameScreens.slotTable.length; r++) {
			// Every stall row starts as {0, -1, 0}.
			GameScreens.slotTable[r] = new int[] { 0, -1, 0 };
		}
	}

	/** Whether save slot slot (1..3) can be entered: the first always, the others once reached. */
	public static boolean canEnter(int slot) {
		// Slot 1 always; slot n only once slot n - 1 holds a game, so canEnter(3) needs
		// slotUsed[1].
		return slot >= 1 && slot <= slotUsed.length && (slot == 1 || slotUsed[slot - 2]);
	}

	/** Clears the map's transient state before a level starts. */
	public static void clearBoard() {
		session = new Session();
		world.selected = null;
		hasCarried = false;
		matchActive = false;
		menuOpen = false;
		pendingCount = 0;
		cameraX = 0;
		cameraY = 0;
		helpPage = 0;
		scrollRow = 0;
		forceRedraw = true;
	}

	/**
	 * Starts the challenge at once: the match clock from start, extra turns. slotInPlay is the
	 * save slot here, so challengeLevel does not go into it.
	 */
	public static void startChallenge(int start, int turns) {
		timer = start;
		tier = 1;
		turn = turns;
		matchActive = true;
		// clockStart takes this frame's time, so the match clock starts now.
		MapData.clockStart = currentTime;
		setParentState(17);
		setState(24, true);
	}

	/**
	 * Once a frame: a running challenge counts its timer up a frame at a time and at
	 * challengeTimer ends, back on the town map with a notice; the menu's option 1 is named for
	 * what it does (help, or the start of an accepted challenge); a building's job runs on while
	 * its screen (33) shows, which gives way to the town map when it ends; and on the town map
	 * with no popup up, a level-up or a new rank that waits opens its popup. The title's Play ends
	 * the tutorial, and with it its lesson; played over the start's town, which is no slot's game,
	 * it enters slot 1's game as the slots do: a saved one continues, an empty one starts new.
	 */
	public static void step() {
		if (!tutorialMode && guideEnabled) {
			// A tutorial ended elsewhere (tutorialMode cleared) takes its guide down here, on the
			// next frame.
			endTutorial();
		}
		if (screenState == 24 && slotInPlay == 0) {
			// slotInPlay 0 on the town map means the start's town, so Play enters slot 1.
			clearBoard();
			setParentState(17);
			slotInPlay = 1;
			if (!slotUsed[0]) {
				// Only an empty slot 1 starts new. Screen 5 then loads the saved game or saves the
				// new one.
				init();
			}
			setState(5, true);
		}
		if (screenState == 33) {
			// Running the job's clock here lets the job finish while the timer screen is up.
			Game.current.updateTimers();
			if (!Game.current.inJob) {
				setParentState(screenState);
				setState(24, false);
			}
		}
		// ++timer runs only while a challenge runs, as && stops before it otherwise.
		if (matchActive && challengeActive && ++timer >= challengeTimer) {
			matchActive = false;
			challengeMode = false;
			challengeActive = false;
			tier = 0;
			setParentState(screenState);
			setState(24, true);
			SpriteDraw.popupTitle = getText(7379);
			SpriteDraw.setMessageById(1, 7626);
		}
		SpriteDraw.setCell(31, 3, 24, challengeMode ? 7629 : 9240);
		if (screenState == 24 && !SpriteDraw.popupOpen && (levelUpPending || rankPending)) {
			setParentState(24);
			// The level-up goes first. A waiting rank opens once the town map shows again with no
			// popup up.
			setState(levelUpPending ? 16 : 51, true);
			if (levelUpPending) {
				levelUpPending = false;
			} else {
				rankPending = false;
			}
		}
	}

	/** Reapplies turn t. */
	public static void setTurn(int t) {
		turn = t;
		savedTurn = t;
		hudDirty = true;
	}

	/** Starts the action on building target: the session aims at it, in phase 1 (2 when resumed). */
	public static void startAction(int target, boolean resume) {
		Character[] b = world.buildings;
		// An index out of range or an empty place starts nothing.
		if (target < 0 || target >= b.length || b[target] == null) {
			return;
		}
		session.target = b[target];
		session.cursorX = b[target].tileX;
		session.cursorY = b[target].tileY;
		session.phase = resume ? 2 : 1;
		// the town's Visit and Cancel buttons (layer 2, rows 11 and 12) answer while it runs
		SpriteDraw.setCell(2, 11, 18, 1);
		SpriteDraw.setCell(2, 12, 18, 1);
		hudDirty = true;
	}

	/** Records the target a touched shop element (kind 27 or other) points at. */
	public static void setTarget(int layer, int kind, int target) {
		pendingTarget = target;
		hudDirty = true;
	}

	// ==== map view and lists ====

	/** Puts the view's top-left corner at x, y of the town, kept on the map. */
	public static void scrollTo(int x, int y) {
		// Kept on the map: a map narrower than the screen keeps the view at 0.
		cameraX = Math.max(0, Math.min(x, World.COLS * World.TILE - TextFormat.screenWidth));
		cameraY = Math.max(0, Math.min(y, World.ROWS * World.TILE - TextFormat.screenHeight));
		forceRedraw = true;
	}

	/** Moves the view by dx, dy. */
	public static void scrollToward(int dx, int dy) {
		scrollTo(cameraX + dx, cameraY + dy);
	}

	/** Clears the map selection (view mode 2 and the board modes close). */
	public static void closeWorldView() {
		world.selected = null;
		world.hover = -1;
		forceRedraw = true;
	}

	/** Drops a building being placed from the shop. */
	public static void cancelPlacement() {
		closeWorldView();
		world.reset();
	}

	/** Whether the help list can scroll down (true) or up (false). */
	public static boolean canScroll(boolean down) {
		return down ? scrollRow < hiddenRows : scrollRow > 0;
	}

	/** Scrolls the help list rows rows, within its range. */
	public static void scrollBy(int rows) {
		if (canScroll(rows > 0)) {
			scrollRow += rows;
		}
	}

	/** Chooses help entry sel; apply also shows its page. */
	public static void applySelection(int sel, boolean apply) {
		helpEntry = sel;
		// Pages 0..13 except 9; other entries are chosen without showing a page.
		if (apply && sel >= 0 && sel <= 13 && sel != 9) {
			helpPage = sel;
			scrollRow = 0;
		}
	}

	/** The guide text follows the chosen help page. */
	public static void confirmSelection() {
		guideState[1] = helpPage;
		panelDirty = true;
		hudDirty = true;
	}

	// ==== sprites and the layout resource ====

	/** A new sprite of kind (27, the widget sprite) on sheet slot; size is the sheet's load size. */
	public static Sprite createSprite(int kind, int slot, int size) {
		// The sheet loads with its first sprite, and each sprite counts as one user.
		if (resources[slot] == null) {
			resources[slot] = new TextFont(slot);
			sheetUsers[slot] = 0;
		}
		sheetUsers[slot]++;
		return new Sprite(resources[slot], slot);
	}

	/** Gives a sprite back; its sheet is released with its last sprite. */
	public static void releaseSprite(Sprite s) {
		int i = indexOf(s.resourceId);
		// A sprite of a sheet that is not loaded changes no count.
		if (i >= 0 && --sheetUsers[i] <= 0) {
			resources[i].release();
			resources[i] = null;
		}
	}

	/** Index in resources of the loaded sheet id, -1 when it is not loaded. */
	public static int indexOf(int id) {
		return id >= 0 && id < resources.length && resources[id] != null ? id : -1;
	}

	/**
	 * Opens the layout pages under path: page n is the text resource path/n, one record a line,
	 * "row: kind x y flag" and then the values of fields 5 onwards; "#" starts a comment. Each
	 * page is kept in the byte form SpriteDraw.loadPageData reads (kind, x, y, flag, value count,
	 * values), with at least 20 values a record. Opening it again while open only counts the open.
	 */
	public static void openResource(String path) {
		// The same path while open only counts the open. A different path replaces the pages and
		// restarts the count at 1.
		if (openCount > 0 && path.equals(openPath)) {
			openCount++;
			return;
		}
		pages = new byte[60][];
		for (int page = 0; page < pages.length; page++) {
			// A page without a resource is empty, so every page index 0..59 can be read.
			pages[page] = readPage(path + "/" + page);
		}
		openPath = path;
		openCount = 1;
	}

	// One layout page in record bytes; a page without a resource has no records.
	private static byte[] readPage(String name) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			InputStream in = GameState.class.getResourceAsStream(name);
			if (in == null) {
				return new byte[0];
			}
			DataOutputStream out = new DataOutputStream(bytes);
			StringBuffer read = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				// Each byte becomes one char, so the page is read as single-byte text.
				read.append((char) c);
			}
			in.close();
			String text = read.toString();
			int row = 0;
			int start = 0;
			while (start < text.length()) {
				int end = start;
				// Lines end at '\n'. A '\r' before it counts as blank space below and is skipped.
				while (end < text.length() && text.charAt(end) != '\n') {
					end++;
				}
				String line = text.substring(start, end);
				start = end + 1;
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				int colon = line.indexOf(':');
				if (colon >= 0) {
					// A row number out of order is only logged; records keep their order in the
					// file.
					if (Integer.parseInt(line.substring(0, colon).trim()) != row) {
						TextFormat.log(name + ": row " + row + " is numbered " + line.substring(0, colon));
					}
					line = line.substring(colon + 1);
				}
				int[] v = new int[25];
				int n = 0;
				int i = 0;
				while (i < line.length()) {
					while (i < line.length() && line.charAt(i) <= ' ') {
						i++;
					}
					int j = i;
					while (j < line.length() && line.charAt(j) > ' ') {
						j++;
					}
					if (j > i) {
						if (n == v.length) {
							// The value buffer doubles when full, so a line may hold any number of
							// values.
							int[] more = new int[n * 2];
							System.arraycopy(v, 0, more, 0, n);
							v = more;
						}
						v[n++] = Integer.parseInt(line.substring(i, j));
					}
					i = j;
				}
				if (n == 0) {
					// A blank or comment-only line writes nothing and takes no row number.
					continue;
				}
				// Fields 5 onwards, at least 20 of them. 6 numbers give 2 values padded with zeros
				// to 20; 30 numbers give 26.
				int count = Math.max(n - 4, 20);
				// kind, flag and the count take one byte each; x, y and every value take two.
				out.writeByte(v[0]);
				out.writeShort(v[1]);
				out.writeShort(v[2]);
				out.writeByte(v[3]);
				out.writeByte(count);
				for (int k = 0; k < count; k++) {
					out.writeShort(k + 4 < n ? v[k + 4] : 0);
				}
				row++;
			}
		} catch (Exception e) {
			// A number that does not parse ends the page, and the records before it are kept.
			TextFormat.log("layout " + name + ": " + e);
		}
		return bytes.toByteArray();
	}

	/** Closes the layout resource once every open has been closed. */
	public static void closeResource() {
		// The pages go only when the open count reaches 0; extra closes keep it at 0.
		if (--openCount <= 0) {
			openCount = 0;
			openPath = null;
			pages = new byte[0][];
		}
	}

	// ==== save, sound, text ====

	// Whether a save record exists; the slots that hold one count as used, showing their level.
	private static boolean findSave() {
		// Runs while the class initialises, through hasSave's initialiser, after slotUsed is set,
		// as fields initialise in text order. v[2] is the saved player level.
		boolean found = false;
		for (int s = 0; s < slotUsed.length; s++) {
			int[] v = readSave(s);
			if (v != null) {
				Data.slotHasSave[s] = slotUsed[s] = found = true;
				Data.slotLevels[s] = v[2];
			}
		}
		return found;
	}

	/**
	 * The record SpriteDraw.saveGame writes for slot, which counts as used from now on: coins,
	 * gems, level, experience, reputation and its target, storage, quests done, one-shot bits and
	 * the game clock, then the item counts, the achievement counters, the upgrade unlocks, each
	 * place of the town (-1 empty, else its building, Character.save), each quest's state,
	 * progress, notice read and awaited event, the quest bar, and the stalls unlocked and their
	 * rows, as ints.
	 */
	public static byte[] saveData(int slot) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] v = { coins, gems, playerLevel, experience, reputation, reputationTarget, storageCapacity,
				questsCompleted, unlockFlags, (int) gameTime };
		try {
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
			for (int i = 0; i < ItemData.counts.length; i++) {
				out.writeInt(ItemData.counts[i]);
			}
			for (int i = 0; i < ItemData.counters.length; i++) {
				out.writeInt(ItemData.counters[i][0]);
				out.writeInt(ItemData.counters[i][1]);
			}
			writeInts(out, buildingStates[4]);
			Character[] b = world.buildings;
			for (int i = 0; i < b.length; i++) {
				if (b[i] == null) {
					// -1 marks an empty place; a building starts with its type, which is 0 or
					// more.
					out.writeInt(-1);
				} else {
					b[i].save(out);
				}
			}
			for (int q = 0; q < ItemData.quests.length; q++) {
				int[] d = ItemData.quests[q];
				// Only fields 1, 6, 7 and 11 of each quest are kept.
				writeInts(out, new int[] { d[1], d[6], d[7], d[11] });
			}
			out.writeInt(ItemData.questBarCount);
			for (int i = 0; i < ItemData.questBar.length; i++) {
				writeInts(out, ItemData.questBar[i]);
			}
			out.writeInt(GameScreens.unlockedCount);
			for (int i = 0; i < GameScreens.slotTable.length; i++) {
				writeInts(out, GameScreens.slotTable[i]);
			}
		} catch (Exception e) {
			// a byte array does not fail
		}
		// From now on the slot counts as used and shows this level.
		Data.slotHasSave[slot] = slotUsed[slot] = hasSave = true;
		Data.slotLevels[slot] = playerLevel;
		return bytes.toByteArray();
	}

	private static void writeInts(DataOutputStream out, int[] a) throws Exception {
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	// Fills a from v at k; returns the index past it.
	private static int readInts(int[] v, int k, int[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] = v[k++];
		}
		return k;
	}

	// The ints of slot's record "shopsave" + slot, or null when there is none.
	private static int[] readSave(int slot) {
		try {
			// false: a slot without a store throws, which gives null instead of creating one.
			RecordStore store = RecordStore.openRecordStore("shopsave" + slot, false);
			byte[] b;
			try {
				b = store.getRecord(1);
			} finally {
				// The store is closed even when the record cannot be read.
				store.closeRecordStore();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			// Four bytes per int; a trailing part of an int is ignored.
			int[] v = new int[b.length / 4];
			for (int i = 0; i < v.length; i++) {
				v[i] = in.readInt();
			}
			return v;
		} catch (Throwable t) {
			// no record store, or an empty record
			return null;
		}
	}

	/** Continues the game saved in slot (saveData's order); false when the slot holds none. */
	public static boolean loadGame(int slot) {
		int[] v = readSave(slot);
		if (v == null) {
			return false;
		}
		// startTown clears the town, stalls and quest state before the saved values go in.
		startTown();
		coins = v[0];
		gems = v[1];
		playerLevel = v[2];
		experience = v[3];
		reputation = v[4];
		reputationTarget = v[5];
		storageCapacity = v[6];
		questsCompleted = v[7];
		unlockFlags = v[8];
		gameTime = v[9];
		// The ten header ints come first; k then walks the record in saveData's order.
		int k = 10;
		for (int i = 0; i < ItemData.counts.length; i++) {
			ItemData.counts[i] = v[k++];
		}
		for (int i = 0; i < ItemData.counters.length; i++) {
			ItemData.counters[i][0] = v[k++];
			ItemData.counters[i][1] = v[k++];
		}
		k = readInts(v, k, buildingStates[4]);
		Character[] b = world.buildings;
		for (int i = 0; i < b.length; i++) {
			int t = v[k++];
			b[i] = null;
			if (t >= 0) {
				// Codes 400 and up are production buildings, the others ShopItems. The two ints
				// after the type are the tile, and load reads the rest.
				b[i] = t >= 400 ? new Character(t, v[k], v[k + 1]) : new ShopItem(t, v[k], v[k + 1], true);
				b[i].index = (byte) i;
				k = b[i].load(v, k + 2);
			}
		}
		for (int q = 0; q < ItemData.quests.length; q++) {
			int[] d = ItemData.quests[q];
			d[1] = v[k++];
			d[6] = v[k++];
			d[7] = v[k++];
			d[11] = v[k++];
		}
		ItemData.questBarCount = v[k++];
		for (int i = 0; i < ItemData.questBar.length; i++) {
			k = readInts(v, k, ItemData.questBar[i]);
		}
		GameScreens.unlockedCount = v[k++];
		for (int i = 0; i < GameScreens.slotTable.length; i++) {
			k = readInts(v, k, GameScreens.slotTable[i]);
		}
		updateCounts();
		updateUi();
		// A save keeps no intro or tutorial, so the loaded game runs none: the intro's stages and
		// the free upgrade its picker chose end with the tutorial of the game played before.
		introPending = false;
		introWaiting = false;
		introStep = 4;
		ItemData.introState = -1;
		GameScreens.freeUpgradePending = false;
		endTutorial();
		return true;
	}

	/**
	 * Plays sound id through MMAPI from the resource /s<id>.wav. Silent while soundOn is off, for
	 * a sound without a resource, and for good once the device fails to play.
	 */
	public static void playSound(int id) {
		// Ids outside 0..19 are silent.
		if (!soundOn || soundFailed || id < 0 || id >= players.length) {
			return;
		}
		try {
			Player p = players[id];
			if (p == null) {
				InputStream in = GameState.class.getResourceAsStream("/s" + id + ".wav");
				if (in == null) {
					return;
				}
				p = Manager.createPlayer(in, "audio/x-wav");
				p.realize();
				p.prefetch();
				players[id] = p;
			} else {
				// A sound that is playing starts over from the beginning.
				p.stop();
				p.setMediaTime(0);
			}
			p.start();
		} catch (Throwable t) {
			// no audio device (MicroEmulator throws IllegalArgumentException here): stay silent
			soundFailed = true;
		}
	}

	/** Text id from the resource /texts (lines "id<TAB>text", UTF-8); a missing id gives "#id". */
	public static String getText(int id) {
		if (texts == null) {
			texts = readTexts();
		}
		// Keys are Integer objects, as readTexts stores them.
		String s = (String) texts.get(new Integer(id));
		return s != null ? s : "#" + id;
	}

	// Reads every line of /texts into a table.
	private static Hashtable readTexts() {
		Hashtable table = new Hashtable();
		try {
			InputStream in = GameState.class.getResourceAsStream("/texts");
			if (in == null) {
				return table;
			}
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int tab = s.indexOf('\t');
					// A line needs an id before its tab; lines without one are skipped, and an
					// empty text is kept as " ".
					if (tab > 0) {
						String text = s.substring(tab + 1);
						table.put(new Integer(Integer.parseInt(s.substring(0, tab).trim())), text.length() > 0 ? text : " ");
					}
					line.setLength(0);
				} else if (c != '\r') {
					// '\r' is dropped, so lines ending in "\r\n" read the same as lines ending in
					// "\n".
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			// An id that does not parse stops the reading; the lines before it stay in the table.
			TextFormat.log("texts: " + e);
		}
		return table;
	}
}
