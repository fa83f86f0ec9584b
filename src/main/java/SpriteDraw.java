import javax.microedition.lcdui.Graphics;

public class SpriteDraw {
	public static final int[] slotWidths = { 354, 40, 3, 3, 3, 281, 266, 3 };
	public static final int[] colorTable = { 7, 7, 7, 7, 7, 10, 7, -20 };
	public static final int[] layerOffsetsY = new int[30];
	public static final int[] layerScales = new int[30];
	public static final int[][] upgradeAmounts = { { 1, -1, -1, -1, -1 },
			{ 3, -1, -1, -1, -1 }, { 5, -1, -1, -1, -1 },
			{ 1, -1, -1, -1, -1 }, { 3, -1, -1, -1, -1 },
			{ 5, -1, -1, -1, -1 }, };
	public static final int[][] upgradeItems = { { 45, 0, 0, 0, 0 },
			{ 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 },
			{ 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 }, };
	static int counter = 0;
	public static int goodsPrice = 0;
	static boolean infoPopupOpen = false;
	static boolean dialogOpen = false;
	private static int pendingCost = 0;
	static int dragOffset = 0;
	private static int[] slotOrder = { 0, 1, 2, 3, 5, 7, 6, 4 };
	private static short[][][] infoLineLayouts = { { { -15, 10, 150, 80, 0, 2, 0, 0,
			-1 }, { 120, 10, 60, 20, 0, 2, 0, 0, -1 },
			{ -15, 35, 87, 12, 0, 2, 0, 0, 3106 },
			{ 110, 35, 60, 20, 0, 2, 0, 0, -1 },
			{ -15, 60, 87, 12, 0, 2, 0, 0, 3115 },
			{ 60, 60, 110, 70, 0, 2, 0, 0, -1 },
			{ -15, 85, 60, 20, 0, 2, 0, 0, 3108 },
			{ 47, 85, 110, 70, 0, 2, 0, 0, -1 } } };
	private static short[] discountPriceLayout = { 18, 2, 36, 11, 0, 2, 1, 1, -1 };
	private static short[][][] iconLayouts = { { { 65, 10, -1 }, { 65, 35, 45 },
			{ 40, 63, 66 } } };
	private static short[] discountIconLayout = { 11, 3, 22 };
	public static boolean oneIngredient = false;
	public static boolean needsRedraw = false;
	public static int cursor = 0;
	static short[][][] entityData = null;
	public static Sprite[][] sprites = null;
	private static short[] spriteRefCounts = null;
	private static short[] nextSpriteColumn = null;
	private static String resourcePath = null;
	public static int[] clipRect = new int[4];
	private static int targetFrames = 0;
	static boolean dirty = false;
	private static boolean actionBlocked = false;
	public static boolean productionClosed = false;
	private static boolean blinkOn = true;
	public static int[] panelStates = new int[2];
	private static int panelOffset = 0;
	private static int panelTarget = 0;
	private static int panelStep = 0;
	private static int rowBase = 0;
	private static int currentPage = 0;
	private static int columnBase = 0;
	private static int shopShiftX = 0;
	public static int state = 1;
	public static boolean[] shopItemEnabled = new boolean[56];
	// Per item id (the 56 rows of ItemData.itemInfo): whether the player's level has unlocked it.
	public static boolean[] itemUnlocked = new boolean[56];
	private static int focusIndex = -1;
	private static int menuStep = -1;
	private static boolean hasSelection = false;
	private static int highlightIndex = -1;
	private static boolean bonusPending = true;
	private static int detailPage = -1;
	private static int detailItem = 0;
	public static int cursorIndex = 0;
	private static int itemCount = 0;
	private static int lastUpdate = -1;
	private static int[] pendingIndices = null;
	private static int savedScreenState = -1;
	public static int actionType = -1;
	public static boolean finished = false;
	// Scratch copies of a whole row: the layout pages store 20 values a row, 25 fields.
	private static short[] textBuffer = new short[25];
	private static short[] iconBuffer = new short[25];
	private static short[] baseOffsets;
	private static short[] messageBuffer = new short[25];
	private static short[][] shopItems;
	private static short[][] groupData;
	private static short[] groupSlotBases;
	public static boolean itemsOpen = false;
	public static boolean changed = true; 
	public static short[] pageItemCounts = null;
	private static boolean drawn = false;
	private static int[] speedTable = { 6, 4 };
	private static int filterMode = 0;
	private static int filterLayer = -1;
	private static int filterCount = 0;
	private static int cursorStep = 0;
	private static int[] activeSlots = new int[2];
	/**
	 * Sized to one entry per 8 counts plus 2. Example: 64 counts give 10 entries.
	 */
	private static int[] pathStack = new int[ItemData.counts.length / 8 + 2];
	private static int[][] filterPairs = new int[15][2];
	public static boolean menuLocked = true;
	private static int[] rowOffsets = { 0, 0, 0 };
	static boolean animating = false;
	private static long animStartTime;
	static long lastHitTime;
	static int barFirst = 0;
	private static int[] rowHeights = new int[5];
	private static int lastCommand = -1;
	private static int frameCount = 0;
	static int[] recipeSheets = { -1, -1, -1, -1, -1, -1 };
	static int levelItemCount = -1;
	static int[] levelItemFrames = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1 };
	private static int levelListStart = 0;
	private static int levelShiftX = 0;
	static int bonusLevel = -1;
	private static int[] drawnTicks = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] elapsedTicks = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static String[] messages = new String[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] slotScroll = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] slotBoxWidths = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] slotTextWidths = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] slotHeights = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] slotScrollLimits = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static int[] delays = new int[SpriteDraw.TEXT_SLOT_COUNT];
	private static boolean[] looping = new boolean[SpriteDraw.TEXT_SLOT_COUNT];
	public static boolean hasPending = false;
	private static boolean resetPending = false;
	private static int[] textBounds = new int[4];
	public static int speedIndex;
	private static boolean backtracking = false;
	private static int levelIndex = -1;
	private static int workshopCount = 0;
	private static int warehouseCount = 0;
	private static int marketCount = 0;
	private static int wellCount = 0;
	public static boolean popupOpen = false;
	public static int popupButtons = 0;
	private static String messageText = null;
	public static String popupTitle = null;
	private static boolean flagged = false;
	public static int popupReason = 0;
	private static int[] scrollBounds = new int[4];
	private static int hitLimit = 0;
	private static int scrollTotal;
	private static int scrollPageSize;
	private static int scrollVisibleCount;
	private static int scrollStep;
	private static int[] scrollPos = new int[2];
	private static int[][] gridCosts = new int[2][2];
	private static byte[] saveBuffer = null;
	private static int progressCounter = 0;
	private static int phase = 0;

	// Handles a touch on the type-27 elements of a screen; returns true when an element took the touch.
	private static boolean handleRoomTouch(int layer, int x, int y, short[][] elements, int action, boolean execute) {
		// Scans from the last element to the first and stops at the first one that reports a hit,
		// so later elements win over earlier ones that overlap them. Only type-27 elements are
		// considered, and while infoPopupOpen is set none of them respond.
		for (int index = elements.length - 1; index >= 0; index--) {
			if (27 == elements[index][0]) {
				short[] element = elements[index];
				int result;
				if (!infoPopupOpen) {
					// While the dialog is up it takes the touch, once, and the elements under it
					// get none.
					if (true == popupOpen) {
						switch (handlePopupTouch(24, x, y, action, execute)) {
						case 2:
							changed = true;
							break;
						default:
							break;
						}
						return true;
					}
					switch (index) {
					case 1:
						if (true == checkHit(layer, x, y, element, action, true)) {
							// With execute false this only reports whether the touch would be
							// taken, without changing any state. Action 4 is likewise reported as
							// taken without acting.
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							if (GameState.tutorialMode && 20 != GameState.tutorialStage()) {
								result = 1;
								break;
							}
							productionClosed = true;
							setCell(39, 1, 11, 0);
							closeProduction();
							// Fires once: dayCount at least 6, gold above zero and bit 3 still
							// clear. Setting value 8 (bit 3) at the end keeps it from repeating.
							if (GameState.playerLevel >= 6
									&& !isBitSet(GameState.unlockFlags, 3) && GameState.itemTotal > 0) {
								GameState.setState(24, false);
								if (GameState.world.viewMode == 2) {
									GameState.closeWorldView();
									GameState.world.resetView();
								}
								animating = false;
								GameState.tutorialMode = true;
								GameState.tutorialIndex = 91;
								GameState.startTutorial();
								GameState.loadTutorial();
								GameState.tutorialText = GameState.tutorialTexts[GameState.tutorialIndex];
								GameState.unlockFlags |= 8;
							}
							// Uses bit 2 (value 4) in the same way. Both blocks can run on one
							// touch, in which case currentSlot ends at 87 rather than 91.
							if (!isBitSet(GameState.unlockFlags, 2) && GameState.itemTotal >= GameState.storageLessonItems
									&& !GameState.blocked) {
								GameState.tutorialMode = true;
								animating = false;
								setCell(1, 16, FIELD_ICON_SHOWN, 0);
								GameState.tutorialIndex = 87;
								setCell(11, 1, FIELD_ICON_SHOWN, 0);
								GameState.startTutorial();
								GameState.loadTutorial();
								GameState.tutorialText = GameState.tutorialTexts[GameState.tutorialIndex];
								GameState.unlockFlags |= 4;
							}
							result = 1;
							break;
						}
						result = 0;
						break;
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
						if (true == checkHit(layer, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (GameState.tutorialMode && GameState.lockStage == 1) {
								result = 1;
								break;
							}
							int hasEmptySlot = 0;
							counter = 0;
							GameState.canBuy = false;
							for (int slot = 0; slot < 6; slot++) {
								if (Game.current.slotItems[slot] == -1) {
									hasEmptySlot = 1;
								}
							}
							// Elements 13 to 21 map to room slots baseSlot to baseSlot + 8. A full
							// item (no -1 among its six slots) on an already visited room offers a
							// purchase instead of selecting the room.
							if (hasEmptySlot == 0 && isItemUnlocked(index - 13 + Character.pageStart)) {
								GameState.canBuy = true;
								counter = 2;
								GameState.playSound(16);
								if (CharacterData.openSlots == 6) {
									// counter is 2 normally and 3 at level 6; this path returns
									// before selectItem.
									counter = 3;
								}
								result = 1;
								break;
							}
							if (!isItemUnlocked(index - 13 + Character.pageStart) && GameState.queued < 2) {
								GameState.playSound(16);
							}
							GameScreens.selectItem(index - 13 + Character.pageStart);
							result = 1;
							break;
						}
						result = 0;
						break;
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
						if (true == checkHit(layer, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							int fillSlot = index - 28;
							Character character;
							if ((character = Game.current).isProducing(fillSlot)) {
								// actionPoints is decremented only while positive, so it never
								// goes below zero; the fill happens either way.
								if (GameState.actionPoints > 0) {
									GameState.actionPoints--;
								}
								character.skipChunk(fillSlot);
								result = 1;
								break;
							}
							GameState.cancelled = true;
							result = 1;
							break;
						}
						result = 0;
						break;
					case 34:
					case 36:
					case 38:
					case 40:
					case 42:
					case 44:
						// Cell 18 of the element must be nonzero before the hit test runs, so
						// hidden remove buttons ignore touches.
						if (getCell(layer, index, FIELD_ICON_SHOWN) != 0
								&& true == checkHit(layer, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							int offset = index - 34;
							// Offsets here are 0, 2, ..., 10, so offset - offset / 2 halves them
							// into slots 0 to 5. Example: index 40 gives offset 6 and slot 3.
							int removeSlot = offset - offset / 2;
							Character character;
							if ((character = Game.current).canRemove(removeSlot)) {
								if (!GameState.tutorialMode) {
									character.restore(removeSlot);
								}
								result = 1;
								break;
							}
							character.remove(removeSlot);
							result = 1;
							break;
						}
						result = 0;
						break;
					case 70:
						if (true == checkHit(layer, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							if (!GameState.tutorialMode) {
								Game.current.openTrade();
							}
							result = 1;
							break;
						}
						result = 0;
						break;
					case 71:
						if (true == checkHit(layer, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							if (!GameState.tutorialMode) {
								Game.current.closeOffer();
							}
							result = 1;
							break;
						}
						result = 0;
						break;
					default:
						if (true == checkHit(layer, x, y, element, action, true)) {
							result = 1;
							break;
						}
						result = 0;
						break;
					}
				} else {
					result = 0;
				}
				if (1 == result) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean handleListTouch(int layer, int x, int y, short[][] elements, int action, boolean execute) {
		// A screen without elements takes no touches.
		if (elements == null) {
			return false;
		}
		for (int index = elements.length - 1; index >= 0; index--) {
			switch (elements[index][0]) {
			case 23:
				// Sliders and scroll bars take the touch whether or not execute is set.
				if (true == isBlockHit(layer, x, y, elements[index], action)) {
					if (!execute) {
						return true;
					}
					return true;
				}
				break;
			case 24:
				if (true == isTextHit(layer, x, y, elements[index], action)) {
					if (!execute) {
						return true;
					}
					return true;
				}
				break;
			case 27:
				if (true == checkHit(layer, x, y, elements[index], action, true)) {
					if (!execute) {
						return true;
					}
					switch (index) {
					case 2:
						GameState.playSound(9);
						GameState.setState(24, false);
						GameState.rowIndex = 0;
						break;
					case 12:
						// rowIndex stays within 0 to rowCount - 1; presses at either end change
						// nothing and play no effect.
						if (GameState.rowIndex > 0) {
							GameState.rowIndex--;
							GameState.playSound(8);
						}
						break;
					case 13:
						if (GameState.rowIndex < GameState.rowCount - 1) {
							GameState.rowIndex++;
							GameState.playSound(8);
						}
						break;
					default:
						break;
					}
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	private static boolean handleTradeTouch(int layer, int x, int y, short[][] elements, int action, boolean execute) {
		// While slots are hidden, the dialog gets the touch and this method always reports it as
		// taken, whether or not the dialog used it.
		if (true == popupOpen) {
			if (handlePopupTouch(24, x, y, action, execute) == 2) {
				changed = true;
			}
			return true;
		}
		for (int index = elements.length - 1; index >= 0; index--) {
			short[] element = elements[index];
			int result;
			found: {
				dispatch: switch (index) {
				// When element 2 is not hit, control falls into case 51 and the same element is
				// tested as a button.
				case 2:
					if (checkHit(layer, x, y, element, action, true)) {
						if (!execute) {
							result = 1;
							break found;
						}
						backToTown();
						result = 1;
						break found;
					}
					// falls through
				case 51:
					if (checkHitDefault(layer, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						GameState.playSound(13);
						int firstItem = ItemData.trade[4];
						int secondItem = ItemData.trade[6];
						int firstAmount = Math.max(0, ItemData.trade[5] - ItemData.counts[firstItem]);
						int secondAmount = ItemData.trade[7];
						int kind = Game.current.kind;
						goodsPrice = 0;
						if (secondItem > -1) {
							// The shown total is unit value times the amount still missing, which
							// Yes adds, for each traded item. Example: values 10 and 4 with 2 and 3
							// missing give 20 + 12 = 32. A second item is present only when
							// trade[6] is above -1.
							goodsPrice += ItemData.records[firstItem][23] * firstAmount;
							goodsPrice += ItemData.records[secondItem][23] * Math.max(0, secondAmount - ItemData.counts[secondItem]);
						} else {
							goodsPrice += ItemData.records[firstItem][23] * firstAmount;
						}
						GameState.setParentState(GameState.screenState);
						GameState.setState(24, false);
						popupReason = 6;
						popupTitle = GameState.getText(7379);
						if (kind == 0) {
							setMessageById(2, 7399);
						} else {
							setMessageById(2, 7429);
						}
						result = 1;
						break found;
					}
					break;
				case 15:
					if (checkHit(layer, x, y, element, action, true)) {
						if (!execute) {
							result = 1;
							break found;
						}
						setCell(layer, 15, 11, 0);
						if (popupReason != 4) {
							GameState.playSound(11);
						}
						// Purchases proceed only at trade states 1, 2, 7, 11 or 12.
						if ((getTradeState() == 1)
								|| (getTradeState() == 2)
								|| (getTradeState() == 7)
								|| (getTradeState() == 11)
								|| (getTradeState() == 12)) {
							switch (Game.current.kind) {
							case 0: {
								// For kind 0, an open exit while unlocked shows message 7298 and
								// leaves the switch before any item, count or gold is touched.
								if (MapData.hasExit() && !GameState.tutorialMode) {
									GameState.playSound(16);
									GameState.setParentState(GameState.screenState);
									GameState.setState(24, false);
									popupReason = 4;
									popupTitle = GameState.getText(7379);
									setMessageById(1, 7298);
									break dispatch;
								}
								if (GameState.cheat) {
									++GameState.spent;
								}
								++ItemData.counters[4][0];
								GameState.applyItem(ItemData.trade[10], Game.current);
								MapData.setRoom(2);
								MapData.visitedFlag = 1;
								if (GameState.hasCarried) {
									byte carried = Game.current.index;
									GameState.hasCarried = false;
									++ItemData.counts[carried];
									++GameState.itemTotal;
									// Splits the carried index by 9 into quotient and remainder.
									// Example: 20 gives 2 and 2.
									GameState.countArrival(carried / 9, carried % 9, Game.current);
									// The index is cleared after placement so the same item cannot
									// be placed twice.
									Game.current.index = -1;
								}
								break;
							}
							case 1:
							case 2:
								if (GameState.cheat) {
									++GameState.slotsUsed;
								}
								++ItemData.counters[3][0];
								GameState.applyItem(ItemData.trade[10], Game.current);
								GameState.applyBonus(ItemData.trade[3], Game.current);
								if (GameState.hasCarried) {
									byte carried = Game.current.index;
									GameState.hasCarried = false;
									++ItemData.counts[carried];
									++GameState.itemTotal;
									GameState.countArrival(carried / 9, carried % 9, Game.current);
									Game.current.index = -1;
								}
								break;
							default:
								break;
							}

							// Spends both traded items when a second one exists (trade[6] not -1),
							// otherwise only the first. Gold drops by the same amounts as the
							// counts.
							if (ItemData.trade[6] != -1) {
								ItemData.counts[ItemData.trade[4]] -= ItemData.trade[5];
								ItemData.counts[ItemData.trade[6]] -= ItemData.trade[7];
								GameState.itemTotal -= ItemData.trade[5];
								GameState.itemTotal -= ItemData.trade[7];
							} else {
								ItemData.counts[ItemData.trade[4]] -= ItemData.trade[5];
								GameState.itemTotal -= ItemData.trade[5];
							}

							if ((GameState.tutorialMode)
									&& (21 == GameState.tutorialStage())) {
								GameState.completeTutorialStep(21);
							}

							// count grows only below tier 2, and advance is called once it reaches
							// the grid size for the tier, so tier 2 and above never advance here.
							if (Game.current.tier < 2) {
								++Game.current.count;
							}

							if ((Game.current.count >= GameScreens.tradesPerTier[Game.current.tier])
									&& (Game.current.tier < 2)) {
								Game.current.advance();
							}

							Game.current.pauseOffer(3);
							GameState.setParentState(GameState.screenState);
							GameState.setState(24, false);
							Game.current.offerRecipe = -1;
							--Game.tradesLeft;
							// Tier 1 moves to tier 2 once the timer reaches 300; the message shows
							// only on that transition.
							if ((GameState.tier == 1) && (GameState.timer >= 300)) {
								GameState.tier = 2;
								popupTitle = GameState.getText(7379);
								popupReason = 2;
								setMessageById(1, 6183);
							}
						}
						result = 1;
						break found;
					}
					break;
				case 18:
					if (checkHitDefault(layer, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						GameState.world.previousOffer();
						GameState.panelX = 100;
						GameState.panelY = 100;
						result = 1;
						break found;
					}
					break;
				case 19:
					if (checkHitDefault(layer, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						GameState.world.nextOffer();
						GameState.panelX = 100;
						GameState.panelY = 100;
						result = 1;
						break found;
					}
					break;
				case 22:
				case 23:
				case 29:
				case 30:
				case 36:
				case 37: {
					// While the item dialog is open, these elements take the touch and do nothing
					// else.
					if (dialogOpen) {
						result = 1;
						break found;
					}
					short option = element[16];
					int[] buyCells = new int[] { 22, 29, 36 };
					int[] labelCells = new int[] { 23, 30, 37 };
					int[] iconCells = new int[] { 24, 31, 38 };
					if (checkHit(layer, x, y, element, action, true)) {
						if (execute) {
							GameState.cancelled = true;
						}
						if (!GameState.tutorialMode && execute) {
							// The coin check mirrors the purchase below. While oneIngredient, only the
							// first item is priced; otherwise option 2 picks the second item and
							// any other option the first, so the check and the deduction always
							// use the same item.
							if (((GameState.gems < (ItemData.trade[5] - ItemData.counts[ItemData.trade[4]])
									* ItemData.records[ItemData.trade[4]][23]) && (oneIngredient)) ||
									((GameState.gems < (ItemData.trade[(5 + ((option == 1) ? 0 : option))]
											- ItemData.counts[ItemData.trade[(4 + ((option == 1) ? 0
													: option))]])
											* ItemData.records[ItemData.trade[(4 + ((option == 1) ? 0 : option))]][23])
											&& (!oneIngredient))) {
								GameState.playSound(16);
								GameState.setParentState(GameState.screenState);
								GameState.setState(24, false);
								popupReason = 5;
								popupTitle = GameState.getText(7379);
								setMessageById(1, 7286);
								// Too few coins: message 7286 is shown and nothing is bought.
								break;
							}

							if ((oneIngredient)) {
								int missing = ItemData.trade[5]
										- ItemData.counts[ItemData.trade[4]];
								int price = missing
										* ItemData.records[ItemData.trade[4]][23];
								ItemData.counts[ItemData.trade[4]] = ItemData.trade[5];
								GameState.itemTotal += missing;
								GameState.gems -= price;
							} else {
								short offset = 0;
								if (option == 2) {
									offset = option;
								}

								// Option 2 prices the second trade item (trade[6], amount
								// trade[7]); options 0 and 1 both use the first. Example: required
								// 5, held 2, unit value 10 gives missing 3 and price 30, so the
								// count becomes 5, gold rises by 3 and coins fall by 30.
								int missing = ItemData.trade[offset + 5]
										- ItemData.counts[ItemData.trade[offset + 4]];
								int price = missing
										* ItemData.records[ItemData.trade[offset + 4]][23];
								ItemData.counts[ItemData.trade[offset + 4]] = ItemData.trade[offset + 5];
								GameState.itemTotal += missing;
								GameState.gems -= price;
							}

							// buyCells, labelCells and iconCells are indexed by option, so
							// element[16] must be 0, 1 or 2 here.
							setCell(layer, buyCells[option], FIELD_ICON_SHOWN,
									0);
							setCell(layer, buyCells[option], FIELD_TOUCHABLE,
									0);
							setCell(layer, labelCells[option], FIELD_ICON_SHOWN,
									0);
							setCell(layer, iconCells[option], FIELD_TEXT_SHOWN,
									0);
							// At trade state 1, buying also updates element 15 on this layer and
							// on layer 38.
							if (getTradeState() == 1) {
								setCell(layer, 15, 7, 43);
								setCell(TRADE_LAYER, 15, FIELD_TOUCHABLE, 1);
							}

							GameState.playSound(15);
						}
						result = 1;
						break found;
					}
					break;
				}
				case 26:
				case 33:
					if (checkHitDefault(layer, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						if (!GameState.tutorialMode) {
							GameState.playSound(13);
							cursorIndex = ItemData.trade[4];
							// Opening the dialog blocks the buy elements above until dialogOpen is
							// cleared. Case 40 does the same for the second item.
							dialogOpen = true;
							setCell(TRADE_LAYER, 51, FIELD_TOUCHABLE, 0);
							setCell(TRADE_LAYER, 51, 9, 1);
							setCell(TRADE_LAYER, 18, 9, 1);
							setCell(TRADE_LAYER, 19, 9, 1);
						}
						result = 1;
						break found;
					}
					break;
				case 40:
					if (checkHitDefault(layer, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						if (!GameState.tutorialMode) {
							GameState.playSound(13);
							cursorIndex = ItemData.trade[6];
							dialogOpen = true;
							setCell(TRADE_LAYER, 51, FIELD_TOUCHABLE, 0);
							setCell(TRADE_LAYER, 51, 9, 1);
							setCell(TRADE_LAYER, 18, 9, 1);
							setCell(TRADE_LAYER, 19, 9, 1);
						}
						result = 1;
						break found;
					}
					break;
				default:
					if (element[0] == 27
							&& checkHitFull(layer, x, y, element, action, true, false, true)) {
						result = 1;
						break found;
					}
					break;
				}
				result = 0;
			}
			if (result != 0) {
				return true;
			}
		}
		return false;
	}


    private static boolean handleAchievementJobTouch(int layer, int offX, int offY, short[][] rows, int action, boolean execute) {

        for (int i = rows.length - 1; i >= 0; i--) {
            switch (rows[i][0]) {

                case 0x17:
                    if (true == isBlockHit(layer, offX, offY, rows[i], action)) {
                        if (!execute) {
                            return true;
                        }

                        return true;
                    }
                    break;
                case 0x18:
                    if (true == isTextHit(layer, offX, offY, rows[i], action)) {
                        if (!execute) {
                        } else {
                        }
                        return true;
                    }
                    break;
                case 0x1b:
                    boolean flag = false;
                    if ((rows[i] != null) && (38 == rows[i][5] || 41 == rows[i][5])) {
                        switch (GameState.screenState) {
                            case 32:
                                if (i == 1) {
                                    if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                                        if (!execute) {
                                        } else {
                                            GameState.setParentState(GameState.screenState);
                                            GameState.setState(17, false);
                                            rowBase = 0;
                                            GameState.playSound(9);
                                        }
                                        flag = true;
                                    }
                                } else if (i == 2) {                            // left selector
                                    if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                                        if (execute && rowBase > 0) {
                                            GameState.playSound(8);
                                            rowBase--;
                                        }
                                        flag = true;
                                    }
                                } else if (i == 3) {                            // right selector
                                    if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                                        if (execute && rowBase < 17) {
                                            GameState.playSound(8);
                                            rowBase++;
                                        }
                                        flag = true;
                                    }
                                } else if (i == 10 || i == 19) {                // inventory slot
                                    int itemIdx = rowBase + rows[i][16];
                                    int slotItemId = ItemData.order[itemIdx];
                                    if (slotItemId < ItemData.counters.length) {
                                        int cost;
                                        int gain;
                                        if (ItemData.counters[slotItemId][1] == 0) {
                                            gain = ItemData.limits[slotItemId][1];
                                            cost = ItemData.limits[slotItemId][0];
                                        } else if (ItemData.counters[slotItemId][1] == 1) {
                                            gain = ItemData.limits[slotItemId][3];
                                            cost = ItemData.limits[slotItemId][2];
                                        } else {
                                            gain = ItemData.limits[slotItemId][5];
                                            cost = ItemData.limits[slotItemId][4];
                                        }
                                        int have = ItemData.counters[slotItemId][0];
                                        int level = ItemData.counters[slotItemId][1];
                                        if (cost <= have && true == checkHit(layer, offX, offY, rows[i], action, true)) {
                                            if (!execute) {
                                            } else if (have >= cost && cost > 0 && level < 3) {
                                                GameState.playSound(6);
                                                ItemData.counters[slotItemId][1]++;
                                                GameState.gems += gain;
                                                GameState.grantRewards(new int[][]{
                                                        {slotItemId, 2, gain, 0, 0, 0, 0},
                                                });
                                                Game.current.playAnimation(3);
                                            }
                                            flag = true;
                                        }
                                    }
                                }
                                break;
                            case 33:
                                if (i == 5) {
                                    if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                                        if (!execute) {
                                        } else {
                                            long duration = Game.current.durations[0];
                                            long timeLeft = Game.current.durations[0] - Game.current.progress[0];
                                            int rate = Game.getItemValue(Game.current.typeId, 13);
                                            if (GameState.tutorialMode && 204 == Game.current.typeId) {
                                                rate = 1;
                                            }
                                            int gemPrice = (int) timeLeft / (int) (duration / rate) + 1;
                                            if (!GameState.tutorialMode && GameState.gems < gemPrice && timeLeft >= 30001) {
                                                GameState.playSound(16);
                                                GameState.setParentState(GameState.screenState);
                                                GameState.setState(24, false);
                                                popupReason = 5;
                                                popupTitle = GameState.getText(7379);
                                                setMessageById(1, 7286);
                                            } else {
                                                Game.current.skipRequested = true;
                                                GameState.setParentState(GameState.screenState);
                                                GameState.setState(24, false);
                                                if (!GameState.tutorialMode || (0 != Game.current.typeId && 1 != Game.current.typeId && 201 != Game.current.typeId)) {
                                                    if (timeLeft >= 30001) {
                                                        GameState.gems -= gemPrice;
                                                        GameState.updateUi();
                                                    }
                                                    GameState.playSound(15);
                                                }
                                            }
                                        }
                                        flag = true;
                                    }
                                }
                                break;
                        }
                    }
                    if (flag) {
                        return true;
                    }
                    break;
            }
        }

        if (execute && 33 == GameState.screenState && !GameState.tutorialMode) {
            backToTown();
        }

        return false;
    }

    public static void closeProduction() {
        setCell(39, 24, 7, 67);
        setCell(39, 25, 7, 67);
        setCell(39, 26, 7, 67);
        setCell(39, 27, 7, 67);
        setCell(57, 24, 7, 67);
        setCell(57, 25, 7, 67);
        setCell(57, 26, 7, 67);
        setCell(57, 27, 7, 67);
        Game.productionOpen = false;
        GameState.setParentState(GameState.screenState);
        GameState.setState(24, false);
        GameState.world.selected = null;
        GameState.playSound(9);
    }

    private static void backToTown() {
        GameState.setParentState(GameState.screenState);
        GameState.setState(24, false);
        GameState.playSound(9);
        if (GameState.tutorialMode && 16 == GameState.tutorialStage()) {
            GameState.completeTutorialStep(16);
        }
    }

    static void setupInfoPopup(int locked) {
        setCell(46, 2, FIELD_TEXT_SHOWN, locked);
        int show = 0 == locked ? 1 : 0;
        setCell(46, 8, 5, ItemData.records[cursorIndex][8] / 9 + 21);
        setCell(46, 8, 7, ItemData.records[cursorIndex][8] % 9);
        setCell(46, 9, 5, ItemData.records[cursorIndex][10] / 9 + 21);
        setCell(46, 9, 7, ItemData.records[cursorIndex][10] % 9);
        setCell(46, 10, 5, ItemData.records[cursorIndex][8] / 9 + 21);
        setCell(46, 10, 7, ItemData.records[cursorIndex][8] % 9);
        setCell(46, 5, FIELD_TEXT_SHOWN, show);
        setCell(46, 6, FIELD_TEXT_SHOWN, show);
        setCell(46, 7, FIELD_TEXT_SHOWN, show);
        setCell(46, 8, FIELD_ICON_SHOWN, show);
        setCell(46, 9, FIELD_ICON_SHOWN, show);
        setCell(46, 10, FIELD_ICON_SHOWN, show);
        setCell(46, 13, FIELD_ICON_SHOWN, 0);
        setCell(46, 13, FIELD_TOUCHABLE, 0);
        setCell(46, 15, FIELD_ICON_SHOWN, 0);
        setCell(46, 14, FIELD_TEXT_SHOWN, 0);
    }

    public static void updateButtons() {
        pendingCost = 0;
        int firstItem = ItemData.records[cursorIndex][8];
        int firstNeeded = ItemData.records[cursorIndex][9];
        int secondItem = ItemData.records[cursorIndex][10];
        int secondNeeded = ItemData.records[cursorIndex][11];
        int firstDiff = ItemData.counts[firstItem] - firstNeeded;
        if (firstDiff < 0) {
            firstDiff = -firstDiff;
        }
        int secondDiff = ItemData.counts[secondItem] - secondNeeded;
        if (secondDiff < 0) {
            secondDiff = -secondDiff;
        }

        // cost of the levels still missing on the required items
        if (firstItem != secondItem) {
            if (firstDiff > 0 && ItemData.counts[firstItem] - firstNeeded < 0) {
                pendingCost += ItemData.records[firstItem][23] * (firstNeeded - ItemData.counts[firstItem]);
            }
            if (secondDiff > 0 && ItemData.counts[secondItem] - secondNeeded < 0) {
                pendingCost += ItemData.records[secondItem][23] * (secondNeeded - ItemData.counts[secondItem]);
            }
        } else {
            pendingCost += ItemData.records[firstItem][23] * (firstNeeded - ItemData.counts[firstItem]);
        }

        if (cursorIndex < 0 || cursorIndex >= 9) {
            if (cursorIndex >= 9 && true == isItemUnlocked(cursorIndex)) {
                setCell(46, 8, FIELD_ICON_SHOWN, 1);
                setCell(46, 9, FIELD_ICON_SHOWN, 1);
                setCell(46, 10, FIELD_ICON_SHOWN, 0);
                setCell(46, 5, FIELD_TEXT_SHOWN, 1);
                setCell(46, 6, FIELD_TEXT_SHOWN, 1);
                setCell(46, 7, FIELD_TEXT_SHOWN, 0);
                setCell(46, 13, FIELD_ICON_SHOWN, 1);
                setCell(46, 13, FIELD_TOUCHABLE, 1);
                setCell(46, 15, FIELD_ICON_SHOWN, 1);
                setCell(46, 14, FIELD_TEXT_SHOWN, 1);
            }
        } else {
            setCell(46, 8, FIELD_ICON_SHOWN, 0);
            setCell(46, 9, FIELD_ICON_SHOWN, 0);
            setCell(46, 10, FIELD_ICON_SHOWN, 0);
            setCell(46, 5, FIELD_TEXT_SHOWN, 0);
            setCell(46, 6, FIELD_TEXT_SHOWN, 0);
            setCell(46, 7, FIELD_TEXT_SHOWN, 0);
            setCell(46, 13, FIELD_ICON_SHOWN, 0);
            setCell(46, 13, FIELD_TOUCHABLE, 0);
            setCell(46, 15, FIELD_ICON_SHOWN, 0);
            setCell(46, 14, FIELD_TEXT_SHOWN, 0);
        }
        if (firstItem == secondItem && cursorIndex >= 9 && true == isItemUnlocked(cursorIndex)) {
            setCell(46, 8, FIELD_ICON_SHOWN, 0);
            setCell(46, 9, FIELD_ICON_SHOWN, 0);
            setCell(46, 5, FIELD_TEXT_SHOWN, 0);
            setCell(46, 6, FIELD_TEXT_SHOWN, 0);
            setCell(46, 10, FIELD_ICON_SHOWN, 1);
            setCell(46, 7, FIELD_TEXT_SHOWN, 1);
            if (ItemData.counts[firstItem] < firstNeeded) {
                setCell(46, 13, FIELD_ICON_SHOWN, 1);
                setCell(46, 13, FIELD_TOUCHABLE, 1);
                setCell(46, 15, FIELD_ICON_SHOWN, 1);
                setCell(46, 14, FIELD_TEXT_SHOWN, 1);
            } else {
                setCell(46, 13, FIELD_ICON_SHOWN, 0);
                setCell(46, 13, FIELD_TOUCHABLE, 0);
                setCell(46, 15, FIELD_ICON_SHOWN, 0);
                setCell(46, 14, FIELD_TEXT_SHOWN, 0);
            }
        } else if (firstItem != secondItem && cursorIndex >= 9 && true == isItemUnlocked(cursorIndex)) {
            setCell(46, 8, FIELD_ICON_SHOWN, 1);
            setCell(46, 9, FIELD_ICON_SHOWN, 1);
            setCell(46, 5, FIELD_TEXT_SHOWN, 1);
            setCell(46, 6, FIELD_TEXT_SHOWN, 1);
            setCell(46, 10, FIELD_ICON_SHOWN, 0);
            setCell(46, 7, FIELD_TEXT_SHOWN, 0);
            if (ItemData.counts[firstItem] >= firstNeeded && ItemData.counts[secondItem] >= secondNeeded) {
                setCell(46, 13, FIELD_ICON_SHOWN, 0);
                setCell(46, 13, FIELD_TOUCHABLE, 0);
                setCell(46, 15, FIELD_ICON_SHOWN, 0);
                setCell(46, 14, FIELD_TEXT_SHOWN, 0);
            } else {
                setCell(46, 13, FIELD_ICON_SHOWN, 1);
                setCell(46, 13, FIELD_TOUCHABLE, 1);
                setCell(46, 15, FIELD_ICON_SHOWN, 1);
                setCell(46, 14, FIELD_TEXT_SHOWN, 1);
            }
        }
        // pay button state depends on whether the player can afford the cost
        if (pendingCost <= GameState.gems && true == isItemUnlocked(cursorIndex)) {
            if (pendingCost != 0) {
                setCell(46, 13, FIELD_TOUCHABLE, 1);
                setCell(46, 13, 9, 0);
                setCell(46, 13, 7, 47);
            }
        } else if (pendingCost > GameState.gems && true == isItemUnlocked(cursorIndex)) {
            setCell(46, 13, FIELD_TOUCHABLE, 0);
            setCell(46, 13, 9, 1);
            setCell(46, 13, 7, 48);
        }

    }

    private static boolean handleInfoTouch(int layer, int offX, int offY, short[][] rows, int action, boolean execute) {
        boolean flag = false;

        if (true == popupOpen) {
            if (handlePopupTouch(24, offX, offY, action, execute) == 2) {
                changed = true;
            }
            return true;
        }

        for (int i = rows.length - 1; i >= 0; i--) {
            switch (i) {

                case 16:
                    if (checkHit(layer, offX, offY, rows[i], action, true)) {
                        if (!execute) {
                            flag = true;
                        } else {
                            infoPopupOpen = false;
                            for (int j = 0; j < 9; j++) {
                                setCell(39, j + 13, 11, 0);
                                setCell(57, j + 13, 11, 0);
                            }
                            setCell(39, 1, 11, 0);
                            setCell(57, 1, 11, 0);
                            GameState.playSound(9);
                            flag = true;
                        }
                        break;
                    }
                    break;
                case 13:
                    if (checkHit(layer, offX, offY, rows[i], action, true)) {
                        if (!execute) {
                            flag = true;
                        } else {
                            int firstItem = ItemData.records[cursorIndex][8];
                            int firstNeeded = ItemData.records[cursorIndex][9];
                            int secondItem = ItemData.records[cursorIndex][10];
                            int secondNeeded = ItemData.records[cursorIndex][11];
                            int firstDiff = ItemData.counts[firstItem] - firstNeeded;
                            if (firstDiff < 0) {
                                firstDiff = -firstDiff;
                            }
                            int secondDiff = ItemData.counts[secondItem] - secondNeeded;
                            if (secondDiff < 0) {
                                secondDiff = -secondDiff;
                            }
                            if (GameState.gems < pendingCost) {
                                infoPopupOpen = false;
                                for (int j = 0; j < 9; j++) {
                                    setCell(39, j + 13, 11, 0);
                                }
                                setCell(39, 1, 11, 0);
                                GameState.setParentState(GameState.screenState);
                                GameState.setState(24, true);
                                popupTitle = GameState.getText(7379);
                                setMessageById(1, 7286);
                                flag = true;
                                break;
                            } else {
                                // otherwise, they can afford it
                                if (firstItem == secondItem) {
                                    if (firstDiff > 0) {
                                        ItemData.counts[firstItem] += firstDiff;
                                        GameState.itemTotal += firstDiff;
                                    }
                                } else if (firstItem != secondItem) {
                                    if (firstDiff > 0 && ItemData.counts[firstItem] - firstNeeded < 0) {
                                        ItemData.counts[firstItem] += firstDiff;
                                        GameState.itemTotal += firstDiff;
                                    }
                                    if (secondDiff > 0 && ItemData.counts[secondItem] - secondNeeded < 0) {
                                        ItemData.counts[secondItem] += secondDiff;
                                        GameState.itemTotal += secondDiff;
                                    }
                                }
                                setCell(46, 13, FIELD_TOUCHABLE, 0);
                                setCell(46, 13, 9, 1);
                                setCell(46, 13, 7, 48);
                                GameState.gems -= pendingCost;
                                GameState.playSound(15);
                                infoPopupOpen = false;
                                for (int j = 0; j < 9; j++) {
                                    setCell(39, j + 13, 11, 0);
                                }
                                setCell(39, 1, 11, 0);
                                GameScreens.selectItem(cursorIndex);
                            }
                        }
                        flag = true;
                        break;
                    }
                default:
                    break;
            }
            if (flag) {
                return true;
            }
        }
        return false;
    }

    private static boolean handleSourceTouch(int layer, int offX, int offY, short[][] rows, int action, boolean execute) {
        boolean flag = false;
        if (true == popupOpen) {
            if (handlePopupTouch(24, offX, offY, action, execute) == 2) {
                changed = true;
                Game.needsRefresh = true;
            }
            return true;
        }
        for (int i = rows.length - 1; i >= 0; i--) {
            switch (i) {
                case 5:
                    if (checkHitDefault(layer, offX, offY, rows[i], action)) {
                        if (!execute) {
                            flag = true;
                        } else {
                            dialogOpen = false;
                            setCell(TRADE_LAYER, 51, FIELD_TOUCHABLE, 1);
                            setCell(TRADE_LAYER, 51, 9, 0);
                            GameState.playSound(10);
                            backToTown();
                            if (cursorIndex < 9) {
                                Character.pageStart = 0;
                                Game.current = GameState.world.buildings[Game.workshopIndex];
                                if (!Game.current.unlocked) {
                                    popupTitle = GameState.getText(7379);
                                    setMessageById(1, 7380);
                                } else {
                                    GameState.scrollTo(Game.current.posX - 160, Game.current.posY - 120);
                                    GameState.world.selected = Game.current;
                                    setCell(39, 3, 11, ('\u1028'));
                                    for (int j = 0; j < 9; j++) {
                                        setCell(39, j + 13, 5, cursorIndex / 9 + 21);
                                    }
                                    GameState.setState(31, true);
                                }
                            } else {
                                cursorIndex -= 9;
                                cursorIndex /= 5;
                                Game.current = GameState.world.buildings[Game.buildingIndices[cursorIndex]];
                                // map the character id to its start position
                                if (406 == Game.current.typeId) {
                                    Character.pageStart = 24;
                                } else if (407 == Game.current.typeId) {
                                    Character.pageStart = 29;
                                } else if (408 == Game.current.typeId) {
                                    Character.pageStart = 34;
                                } else if (400 == Game.current.typeId) {
                                    Character.pageStart = 9;
                                } else if (401 == Game.current.typeId) {
                                    Character.pageStart = 14;
                                } else if (402 == Game.current.typeId) {
                                    Character.pageStart = 19;
                                }
                                if (!Game.current.unlocked) {
                                    popupTitle = GameState.getText(7379);
                                    setMessageById(1, 7380);
                                } else {
                                    GameState.scrollTo(Game.current.posX - 160, Game.current.posY - 120);
                                    GameState.world.selected = Game.current;
                                    for (int j = 0; j < 5; j++) {
                                        int frame = (Character.pageStart + j) % 9;
                                        setCell(57, j + 13, 5, (Character.pageStart + j) / 9 + 21);
                                        setCell(57, j + 13, 7, frame);
                                    }
                                    GameState.setState(45, true);
                                }
                            }
                        }
                        flag = true;
                        break;
                    }
                    break;
                case 8:
                    if (checkHit(layer, offX, offY, rows[i], action, true)) {
                        if (!execute) {
                            flag = true;
                        } else {
                            dialogOpen = false;
                            GameState.playSound(9);
                            setCell(TRADE_LAYER, 51, FIELD_TOUCHABLE, 1);
                            setCell(TRADE_LAYER, 51, 9, 0);
                            if (Game.openOfferCount > 1) {
                                setCell(TRADE_LAYER, 18, 9, 0);
                                setCell(TRADE_LAYER, 19, 9, 0);
                            }
                        }
                        flag = true;
                        break;
                    }
                    break;
                default:
                    break;
            }

            if (flag) {
                return true;
            }

        }
        return false;
    }

    private static void drawElements(Graphics g, int layer, int posX, int posY, short[][] rows) {
        if (rows == null) {
            return;
        }
        int firstItem = ItemData.records[cursorIndex][8];
        int firstNeeded = ItemData.records[cursorIndex][9];
        int secondItem = ItemData.records[cursorIndex][10];
        int secondNeeded = ItemData.records[cursorIndex][11];
        for (int i = 0; i < rows.length; i++) {
            switch (rows[i][0]) {
                case 0x17:
                    drawBlock(g, layer, posX, posY, rows[i]);
                    break;
                case 0x18:
                    if (rows[i] == entityData[layer][1]) {
                        drawItem(g, layer, posX, posY, rows[i], GameState.getText(7305 + getDisplayIndex()));
                    } else {
                        drawItem(g, layer, posX, posY, rows[i], null);
                    }
                    break;
                case 0x19:
                    StringBuffer content = new StringBuffer();
                    if (rows[i] == entityData[layer][2]) {
                        content.append(GameState.getText(7280) + " " + ItemData.records[cursorIndex][3]);
                    } else if (rows[i] == entityData[layer][4]) {
                        content.append(ItemData.counts[cursorIndex]);
                    } else if (rows[i] == entityData[layer][3]) {
                        int totalSeconds = ItemData.records[cursorIndex][13] / 1000;
                        if (totalSeconds < 60) {
                            content.append(totalSeconds + GameState.getText(7601));
                        }
                        else if (totalSeconds >= 60 && totalSeconds % 60 == 0) {
                            content.append("" + (totalSeconds / 60) + GameState.getText(7602));
                        } else if (totalSeconds >= 60 && totalSeconds % 60 != 0) {
                            content.append("" + (totalSeconds / 60) + GameState.getText(7602) + ":" + (totalSeconds % 60) + GameState.getText(7601));
                        }
                    } else if (rows[i] == entityData[layer][5]) {
                        content.append(ItemData.counts[firstItem] + "/" + firstNeeded);
                    } else if (rows[i] == entityData[layer][6]) {
                        content.append(ItemData.counts[secondItem] + "/" + secondNeeded);
                    } else if (rows[i] == entityData[layer][7]) {
                        content.append(ItemData.counts[firstItem] + "/" + firstNeeded);
                    } else if (rows[i] == entityData[layer][14]) {
                        content.append(pendingCost);
                    } else {
                        content.append(" ");
                    }
                    drawIfEnabled(g, layer, posX, posY, rows[i], content.toString());
                    break;
                case 0x1b:
                    drawIconIfActive(g, layer, posX, posY, rows[i]);
                    break;
                default:
                    break;
            }
        }
    }

    private static int getDisplayIndex() {
        return cursorIndex > 23 ? cursorIndex + 15 : cursorIndex;
    }

    private static void drawLabels(Graphics g, int layer, int posX, int posY, short[][] rows) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            switch (rows[i][0]) {
                case 0x17:
                    drawBlock(g, layer, posX, posY, rows[i]);
                    break;
                case 0x18:
                    if (rows[i] == entityData[layer][1]) {
                        drawItem(g, layer, posX, posY, rows[i], GameState.getText(7305 + getDisplayIndex()));
                    } else if (rows[i] == entityData[layer][2]) {
                        if (cursorIndex < 9) {
                            drawItem(g, layer, posX, posY, rows[i], GameState.getText(4136));
                        } else {
                            drawItem(g, layer, posX, posY, rows[i], GameState.getText(4181 + (getDisplayIndex() - 9) / 5));
                        }
                    } else {
                        drawItem(g, layer, posX, posY, rows[i], null);
                    }
                    break;
                case 0x1b:
                    drawIconIfActive(g, layer, posX, posY, rows[i]);
                    break;
                default:
                    break;
            }
        }
    }

    static boolean tileReady = false;

    private static short[][][] scriptPages;

    private static int[] offeredIds;

    private static int savedIndex;

    private static void drawSpriteList(Graphics canvas, int layer, int posX, int posY, short[][] rows) {
        if (rows == null) {
            return;
        }
        for (short[] row : rows) {
            switch (row[0]) {
                case 21:
                    drawLine(canvas, layer, posX, posY, row);
                    break;
                case 22:
                    drawOutline(canvas, layer, posX, posY, row);
                    break;
                case 23:
                    drawBlock(canvas, layer, posX, posY, row);
                    break;
                case 24:
                    // A field 13 value of 10 hides the item. A field 14 value of 1 or 3 ties it to
                    // page 0 or page 1, and that item moves up 84 pixels per scrolled row.
                    if (row[13] != 10) {
                        if (row[14] == 1) {
                            if (GameState.helpPage == 0) {
                                drawItem(canvas, layer, posX, posY - GameState.scrollRow * 84, row, null);
                            }
                        } else if (row[14] == 3) {
                            if (GameState.helpPage == 1) {
                                drawItem(canvas, layer, posX, posY - GameState.scrollRow * 84, row, null);
                            }
                        } else {
                            switch (row[13]) {
                                case 1:
                                    int titleTextId;
                                    if (GameState.helpPage == 0 || GameState.helpPage == 1) {
                                        titleTextId = 9240;
                                    } else {
                                        // Each page after the first two advances the text id by 2:
                                        // base text 100 on page 5 gives 106.
                                        titleTextId = row[11] + ((GameState.helpPage - 2) << 1);
                                    }
                                    // The record is copied so the text id override does not change
                                    // the stored page data.
                                    short[] titleRow = new short[row.length];
                                    System.arraycopy(row, 0, titleRow, 0, titleRow.length);
                                    titleRow[11] = (short) titleTextId;
                                    drawItem(canvas, layer, posX, posY, titleRow, null);
                                    break;
                                case 2:
                                    int bodyTextId;
                                    if (GameState.helpPage > 1) {
                                        bodyTextId = row[11] + ((GameState.helpPage - 2) << 1);
                                    } else {
                                        bodyTextId = -1;
                                    }
                                    short[] bodyRow = new short[row.length];
                                    System.arraycopy(row, 0, bodyRow, 0, bodyRow.length);
                                    bodyRow[11] = (short) bodyTextId;
                                    if (row[13] == 2) {
                                        int lineHeight = GameState.fonts[0].getAscent() + GameState.fonts[0].getDescent();
                                        if (GameState.helpPage != 0) {
                                            TextFormat.setClip(TextFormat.graphics, 0, 0, 0, 0, true);
                                            drawItem(canvas, layer, posX, posY, bodyRow, null);
                                            // The item is first drawn under an empty clip, then
                                            // hiddenRows becomes the line count minus the rows
                                            // that fit in the item's height; for example, 12 lines
                                            // with height 80 and 16-pixel rows gives 12 - 5 = 7.
                                            GameState.hiddenRows = TextFont.lineCounts[0] - (row[6] / lineHeight);
                                        } else {
                                            GameState.hiddenRows = 2;
                                        }
                                        // clip the scrolled list to the item's area
                                        TextFormat.setClip(TextFormat.graphics, row[1], row[2], row[5], row[6], true);
                                        if (GameState.helpPage > 1) {
                                            drawItem(canvas, layer, posX, posY - GameState.scrollRow * lineHeight, bodyRow, null);
                                            // The full-screen clip is restored only on pages after
                                            // the first two.
                                            TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
                                        }
                                        break;
                                    } else {
                                        drawItem(canvas, layer, posX, posY, bodyRow, null);
                                        break;
                                    }
                                case 3:
                                    // Page 9 is skipped in navigation, so pages above 9 show their
                                    // own number and the count runs to 13: page 10 shows "10/13"
                                    // and page 13 shows "13/13".
                                    if (GameState.helpPage > 9) {
                                        drawItem(canvas, layer, posX, posY, row, GameState.helpPage + "/13");
                                        break;
                                    } else {
                                        drawItem(canvas, layer, posX, posY, row, (GameState.helpPage + 1) + "/13");
                                        break;
                                    }
                                default:
                                    drawItem(canvas, layer, posX, posY, row, null);
                                    break;
                            }
                        }
                    }
                    break;
                case 27:
                    if (row[16] != 10) {
                        if (row[17] == 1) {
                            if (GameState.helpPage == 0) {
                                drawIconIfActive(canvas, layer, posX, posY - GameState.scrollRow * 84, row);
                            }
                        } else if (row[17] == 3) {
                            if (GameState.helpPage == 1) {
                                drawIconIfActive(canvas, layer, posX, posY - GameState.scrollRow * 84, row);
                            }
                        } else if (row[17] != 2 || (GameState.helpPage != 0 && GameState.helpPage != 1)) {
                            // The up and down arrows switch to frames 110 and 109 when scrolling
                            // that way is possible, matching the conditions for scrollRow in
                            // handleHelpTouch.
                            if (row[16] == 7) {
                                TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
                                if (GameState.canScroll(false)) {
                                    drawSprite(canvas, layer, posX, posY, row, 110);
                                } else {
                                    drawIconIfActive(canvas, layer, posX, posY, row);
                                }
                            } else if (row[16] == 8 && GameState.canScroll(true)) {
                                drawSprite(canvas, layer, posX, posY, row, 109);
                            } else {
                                drawIconIfActive(canvas, layer, posX, posY, row);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only type 27 items respond to touches; other types are skipped.
     */
    private static boolean handleHelpTouch(int layer, int offX, int offY, short[][] items, int action, boolean execute) {
        if (items == null) {
            return false;
        }
        // Direction 1 starts a drag, 3 updates it, and 0 ends it.
        if (action == 1) {
            dragOffset = 0;
            GameState.dragging = true;
            GameState.dragStartY = TextFormat.touchY;
        }
        if (action == 0) {
            GameState.dragging = false;
            // A release after a drag scrolls one row its way; after a tap (no drag) none.
            GameState.scrollBy(dragOffset > 0 ? 1 : dragOffset < 0 ? -1 : 0);
        }
        if (action == 3) {
            // Integer division truncates toward zero, so a drag shorter than one row gives 0.
            dragOffset = (GameState.dragStartY - TextFormat.touchY) / GameState.helpDragStep;
        }
        // Items are walked from last to first, so the item drawn on top is hit first, and the
        // first hit ends the search. With apply false, only the hit test is done.
        for (int i = items.length - 1; i >= 0; i--) {
            switch (items[i][0]) {
                case 27:
                    short[] item = items[i];
                    boolean hit = false;
                    if (item != null) {
                        switch (item[16]) {
                            case 4:
                                if (true == checkHit(layer, offX, offY, item, action, true)) {
                                    hit = true;
                                    if (execute) {
                                        animating = true;
                                        // previous page, skipping page 9
                                        GameState.helpPage = (GameState.helpPage - 1 + 14) % 14;
                                        if (GameState.helpPage == 9) {
                                            GameState.helpPage = 8;
                                        }
                                        GameState.completeTutorialStep(8);
                                        GameState.scrollRow = 0;
                                        resetSelection();
                                    }
                                }
                                break;
                            case 5:
                                if (true == checkHit(layer, offX, offY, item, action, true)) {
                                    hit = true;
                                    if (execute) {
                                        animating = true;
                                        // next page, skipping page 9
                                        GameState.helpPage = (GameState.helpPage + 1) % 14;
                                        if (GameState.helpPage == 9) {
                                            GameState.helpPage = 10;
                                        }
                                        GameState.completeTutorialStep(8);
                                        GameState.scrollRow = 0;
                                        resetSelection();
                                    }
                                }
                                break;
                            case 6:
                                if (true == checkHit(layer, offX, offY, item, action, true)) {
                                    hit = true;
                                    if (execute) {
                                        actionType = item[16];
                                        GameState.applySelection(GameState.helpEntry, true);
                                        GameState.confirmSelection();
                                        GameState.completeTutorialStep(9);
                                    }
                                }
                                break;
                            case 7:
                                if (GameState.canScroll(false) && true == checkHit(layer, offX, offY, item, action, true)) {
                                    hit = true;
                                    if (execute) {
                                        GameState.scrollRow--;
                                        GameState.completeTutorialStep(11);
                                    }
                                }
                                break;
                            case 8:
                                if (GameState.canScroll(true)) {
                                    if (true == checkHit(layer, offX, offY, item, action, true)) {
                                        hit = true;
                                        if (execute) {
                                            GameState.scrollRow++;
                                            GameState.completeTutorialStep(11);
                                        }
                                    }
                                }
                                break;
                            default:
                                if (true == checkHit(layer, offX, offY, item, action, true)) {
                                    hit = true;
                                }
                                break;
                        }
                    }
                    if (hit) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private static void resetSelection() {
        GameState.touchedItem = 0;
        // A value of -1 marks that no touch or drag is in progress.
        GameState.touchStart = -1;
        GameState.dragStartY = -1;
        drawn = false;
    }

    public static void initCache() {
        entityData = new short[60][][];
        sprites = new Sprite[84][];
        spriteRefCounts = new short[84];
        nextSpriteColumn = new short[84];
        resourcePath = "/6";
        for (int i = 0; i < 84; i++) {
            sprites[i] = new Sprite[20];
            spriteRefCounts[i] = 0;
            // Column counting starts at 1 because column 0 of each slot is kept for the shared
            // sprite.
            nextSpriteColumn[i] = 1;
            for (int j = 0; j < 20; j++) {
                sprites[i][j] = null;
            }
        }
        // The resource is opened once here, so each page below loads with init false and does not
        // reopen it.
        GameState.openResource(resourcePath);
        for (int i = 0; i < 60; i++) {
            loadPageData(i, false, false, 0);
        }
        GameState.closeResource();
    }

    public static void resetState() {
        // panelStates must already hold at least two entries.
        panelStates[0] = 0;
        panelStates[1] = 0;
        cursor = 0;
        oneIngredient = false;
        barFirst = 0;
        MenuState.active = false;
    }

    public static void initGroups() {
        short total = 0;
        short offset = 43;
        baseOffsets = new short[4];
        shopItems = new short[4][];
        pageItemCounts = new short[4];
        groupSlotBases = new short[4];
        for (int group = 0; group < 4; group++) {
            short itemCount = Game.countItems(group);
            // The array must be sized to exactly the number of items with field 34 equal to 1, or
            // the fill below runs past its end.
            shopItems[group] = new short[Game.countListed(group)];
            baseOffsets[group] = offset;
            short item = 0;
            short filled = 0;
            do {
                // Items are indexed as group * 50 + item, so a group holds at most 50 items.
                if (Game.items[(group * 50) + item][34] == 1) {
                    // Listed items are coded as group * 100 + item, so item 7 of group 2 becomes
                    // 207.
                    shopItems[group][filled] = (short) ((group * 100) + item);
                    filled++;
                }
                item++;
                // Group base offsets start at 43 and run on from one group to the next: if group 0
                // has 10 items, group 1 starts at 53.
                offset++;
            } while (item < itemCount);
            pageItemCounts[group] = (short) shopItems[group].length;
        }
        for (int group = 0; group < shopItems.length; group++) {
            for (int j = 0; j < shopItems[group].length; j++) {
                total++;
            }
        }
        // One flag for each listed item across all four groups.
        shopItemEnabled = new boolean[total];
    }

    public static void loadPageData(int page, boolean init, boolean preload, int cacheIdx) {
        // Reloading a page that is still loaded drops its old records first, without releasing
        // their sprites.
        if (null != entityData[page]) {
            unloadPage(page, false);
        }
        if (true == init) {
            GameState.openResource(resourcePath);
        }
        byte[] bytes = TextFormat.loadPageBytes(page);
        int idx = 0;
        int cnt = 0;
        // each record: 6 header bytes, a value count, then that many shorts
        while (idx < bytes.length) {
            idx += 6;
            // The count byte is a number of shorts, so it is doubled to get the byte length; a
            // count of 3 skips 6 bytes and the whole record spans 6 + 1 + 6 = 13 bytes.
            int len = (bytes[idx++] & 0xff) << 1;
            idx += len;
            cnt++;
        }
        int idx2 = 0;
        entityData[page] = new short[cnt][];
        for (int entry = 0; entry < cnt; entry++) {
            int idxx = idx2;
            if (bytes == null) {
                idx2 = idxx;
            } else {
                if (null != entityData[page][entry]) {
                    entityData[page][entry] = null;
                }
                int type = TextFormat.readByte(bytes, idxx) & 0xff;
                idxx++;
                short x = TextFormat.readShort(bytes, idxx);
                idxx += 2;
                short y = TextFormat.readShort(bytes, idxx);
                idxx += 2;
                byte flag = TextFormat.readByte(bytes, idxx);
                idxx++;
                int size = bytes[idxx++] & 0xff;
                // Slots 0 to 4 hold the header (type, x, y, flag, value count) and the values
                // start at slot 5, so a record with 3 values becomes a 8-entry array.
                entityData[page][entry] = new short[size + 5];
                entityData[page][entry][0] = (short) type;
                entityData[page][entry][1] = x;
                entityData[page][entry][2] = y;
                entityData[page][entry][3] = flag;
                entityData[page][entry][4] = (short) size;
                idx2 = idxx;
            }
            short count = entityData[page][entry][4];
            for (int i = 0; i < count; i++) {
                entityData[page][entry][i + 5] = TextFormat.readShort(bytes, idx2);
                idx2 += 2;
            }
        }
        // Preloading reads from the first entry with no per-call limit.
        if (true == preload) {
            loadEntries(page, cacheIdx, -1);
        }
        if (true == init) {
            GameState.closeResource();
        }
    }

    public static boolean loadEntries(int page, int je, int begin) {
        if (null == entityData[page]) {
            return true;
        }
        int start = begin;
        if (start == -1) {
            start = 0;
        }
        int loaded = 0;
        System.gc();
        int loadSize = Tables.data[11][page];
        int i;
        for (i = start; i < entityData[page].length; i++) {
            switch (entityData[page][i][0]) {
                case 27:
                    // Only slots below 43 get sprites. A negative field 8 shares column 0 of the
                    // slot. Otherwise the entry takes the next free column from nextSpriteColumn, up to 20
                    // columns, and field 6 records which column it got.
                    if (entityData[page][i][5] < 43) {
                        if (entityData[page][i][8] < 0) {
                            entityData[page][i][6] = 0;
                            if (null == sprites[entityData[page][i][5]][0]) {
                                sprites[entityData[page][i][5]][0] = GameState.createSprite(entityData[page][i][0], entityData[page][i][5], loadSize);
                                loaded++;
                            }
                        } else if (nextSpriteColumn[entityData[page][i][5]] < 20) {
                            entityData[page][i][6] = nextSpriteColumn[entityData[page][i][5]]++;
                            if (null == sprites[entityData[page][i][5]][entityData[page][i][6]]) {
                                sprites[entityData[page][i][5]][entityData[page][i][6]] = GameState.createSprite(entityData[page][i][0], entityData[page][i][5], loadSize);
                                if (entityData[page][i][7] < 0) {
                                    sprites[entityData[page][i][5]][entityData[page][i][6]].setAnimation(entityData[page][i][8], -1);
                                }
                                loaded++;
                            }
                        }
                        // spriteRefCounts counts every entry that refers to the slot, including those that
                        // reused an existing sprite; releasePage and releaseEntry count it back
                        // down and free column 0 at zero.
                        spriteRefCounts[entityData[page][i][5]]++;
                    }
                    break;
                case 28:
                    if (entityData[page][i][5] < 43) {
                        if (entityData[page][i][8] < 0) {
                            entityData[page][i][6] = 0;
                            if (null == sprites[entityData[page][i][5]][0]) {
                                // Type 28 entries use the same sprite kind as type 27.
                                sprites[entityData[page][i][5]][0] = GameState.createSprite(27, entityData[page][i][5], loadSize);
                                loaded++;
                            }
                        } else if (nextSpriteColumn[entityData[page][i][5]] < 20) {
                            entityData[page][i][6] = nextSpriteColumn[entityData[page][i][5]]++;
                            if (null == sprites[entityData[page][i][5]][entityData[page][i][6]]) {
                                sprites[entityData[page][i][5]][entityData[page][i][6]] = GameState.createSprite(27, entityData[page][i][5], loadSize);
                                if (entityData[page][i][7] < 0) {
                                    sprites[entityData[page][i][5]][entityData[page][i][6]].setAnimation(entityData[page][i][8], -1);
                                }
                                loaded++;
                            }
                        }
                        spriteRefCounts[entityData[page][i][5]]++;
                    }
                    break;
                default:
                    break;
            }
            // incremental loading: stop after a few sprites and remember where to resume
            if (begin != -1 && loaded >= 5) {
                GameState.resumeIndex = i + 1;
                break;
            }
        }
        // If the break fell on the last entry, i is length - 1 and false is returned; the next
        // call starts at length, runs no iterations, and returns true.
        if (i == entityData[page].length) {
            GameState.resumeIndex = 0;
            return true;
        }
        return false;
    }

    public static boolean loadEntriesFrom(int page, int je) {
        return loadEntries(page, je, -1);
    }

    public static Sprite getEntry(int slotIdx) {
        if (slotIdx < 0 || slotIdx >= 84) {
            return null;
        }
        if (null == sprites[slotIdx][0]) {
            // This lazily created shared sprite counts one reference only when it is created, not
            // on every call.
            sprites[slotIdx][0] = GameState.createSprite(27, slotIdx, 1);
            spriteRefCounts[slotIdx]++;
        }
        return sprites[slotIdx][0];
    }

    public static void unloadPage(int page, boolean releaseRefs) {
        // releasePage reads the page's records, so it must run before they are cleared below.
        if (true == releaseRefs) {
            releasePage(page);
        }
        for (int i = 0; i < entityData[page].length; i++) {
            if (null != entityData[page][i]) {
                entityData[page][i] = null;
            }
            entityData[page][i] = null;
        }
        entityData[page] = null;
    }

    public static void releasePage(int page) {
        if (null == entityData[page]) {
            return;
        }
        // Only pages 0, 15 and 37 give sprites back; for every other page this returns without
        // touching the counts.
        if (page != 0 && page != 37 && page != 15) {
            return;
        }
        for (int i = 0; i < entityData[page].length; i++) {
            switch (entityData[page][i][0]) {
                case 27:
                case 28:
                    if (entityData[page][i][5] < 43) {
                        // Slots 21 to 35 are never released here.
                        if (entityData[page][i][5] < 21 || entityData[page][i][5] > 35) {
                            if (null != sprites[entityData[page][i][5]][entityData[page][i][6]]) {
                                // Only per-entry columns (field 8 not negative) are freed and give
                                // their column back to nextSpriteColumn; the shared column 0 is freed only
                                // when the slot's reference count drops to zero.
                                if (entityData[page][i][8] >= 0) {
                                    GameState.releaseSprite(sprites[entityData[page][i][5]][entityData[page][i][6]]);
                                    sprites[entityData[page][i][5]][entityData[page][i][6]] = null;
                                    nextSpriteColumn[entityData[page][i][5]]--;
                                }
                                spriteRefCounts[entityData[page][i][5]]--;
                                if (spriteRefCounts[entityData[page][i][5]] <= 0) {
                                    GameState.releaseSprite(sprites[entityData[page][i][5]][0]);
                                    sprites[entityData[page][i][5]][0] = null;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        System.gc();
    }

    public static void releaseEntry(int idx) {
        if (idx < 0 || idx >= 84) {
            return;
        }
        if (null != sprites[idx][0]) {
            // Only a slot with a shared sprite is counted down; at zero or below, the sprite is
            // released.
            spriteRefCounts[idx]--;
            if (spriteRefCounts[idx] <= 0) {
                GameState.releaseSprite(sprites[idx][0]);
                sprites[idx][0] = null;
            }
        }
    }

    public static void startFilter(int mode, int layer) {
        if (mode == 0) {
            return;
        }
        // A mode of 0 is ignored and leaves any earlier queue state in place.
        filterMode = mode;
        filterLayer = layer;
        filterCount = 0;
    }

    public static void addFilterPair(int rowKind, int key) {
        // At most 15 pairs are kept; further ones, or any while no queue is started, are dropped.
        // filterPairs needs at least 15 rows of 2.
        if (filterMode == 0 || filterCount >= 15) {
            return;
        }
        filterPairs[filterCount][0] = rowKind;
        filterPairs[filterCount][1] = key;
        filterCount++;
    }

    public static void clearFilter() {
        // With mode 0, addFilterPair ignores everything until startFilter is called again.
        filterMode = 0;
        filterLayer = -1;
        filterCount = 0;
    }

	public static void drawLayer(Graphics graphics, int layer, int posX, int posY) {
		// An empty layer returns before the first-call step at the end of this method, so that
		// step waits for the first layer that has data.
		if (null == entityData[layer]) {
			return;
		}
		switch (layer) {
		case 0: {
			short[][] arrSprites = entityData[layer];
			if (arrSprites != null) {
				for (int idxSpr = 0; idxSpr < arrSprites.length; idxSpr++) {
					switch (arrSprites[idxSpr][0]) {
					case 21:
						drawLine(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 22:
						drawOutline(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 23:
						drawBlock(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 27: {
						short mode = arrSprites[idxSpr][16];
						if (mode == 5) {
							int stepsDone = GameState.progressTicks;
							// The meter length is the step count plus 40. For example, 10 steps and
							// 25 ticks give 25/50 of the width: a 100 px frame shows 50 px. At or
							// beyond the length, the meter is full.
							int stepsTotal = GameState.progressSteps.length + 40;

							int nFullWidth = sprites[arrSprites[idxSpr][5]][0].font.frameWidth(1);

							// the meter grows with progress until it reaches full width
							int nRedrawMeterWidth = stepsDone < stepsTotal ? nFullWidth * stepsDone / stepsTotal
									: nFullWidth;

							// The meter clip goes on TextFormat.graphics, not on the passed
							// graphics. Its height is the full 240 px, so only the width is
							// limited.
							TextFormat.setClip(TextFormat.graphics, arrSprites[idxSpr][1], 0, nRedrawMeterWidth, TextFormat.screenHeight,
									true);

							drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);

							// Reset to the full 320x240 screen straight after the draw, or every
							// later element would stay clipped to the meter.
							TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
							break;
						}
						// Only modes 5, -1 and 4 are drawn. Sprite elements with any other mode in
						// layer 0 are skipped.
						if (mode == -1) {
							drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						}
						if (mode == 4) {
							drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);
						}
						break;
					}
					default:
						break;
					}
				}
			}
			break;
		}
		case 1:
			if (GameState.hudDirty) {
				short[][] arrSprites = entityData[layer];
				if (arrSprites != null && (GameState.hudDirty || GameState.forceRedraw)) {
					// On screen 24, or when forced, drawing is limited to the strip x 195..244 and
					// both flags are cleared before the loop. Otherwise hudDirty is cleared after
					// the loop.
					if (GameState.screenState == 24 || GameState.forceRedraw) {
						graphics.setClip(195, 0, 50, 320);
						GameState.hudDirty = false;
						GameState.forceRedraw = false;
					}
					for (int idxSpr = 0; idxSpr < arrSprites.length; idxSpr++) {
						switch (arrSprites[idxSpr][0]) {
						case 23:
							drawBlock(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						case 24: {
							short tag = arrSprites[idxSpr][13];
							if (tag != 103 && tag != 104) {
								drawItem(graphics, layer, posX, posY, arrSprites[idxSpr], null);
							}
							break;
						}
						case 25: {
							short[] arrText = arrSprites[idxSpr];
							if (arrText != null) {
								try {
									switch (arrText[11]) {
									case 0:
										drawStyledText(graphics, layer, posX, posY, arrText,
												String.valueOf(GameState.playerLevel), true);
										break;
									case 1:
										if (GameState.playerLevel <= 99) {
											int experience = GameState.experience;
											// Experience above 1000 is shown in thousands, so
											// 25400 shows as 25. A value of exactly 1000 shows as
											// 1000.
											if (experience > 1000) {
												experience /= 1000;
											}
											drawStyledText(graphics, layer, posX, posY, arrText,
													new StringBuffer().append("").append(experience).toString(), true);
										}
										break;
									case 2: {
										String text = new StringBuffer().append("").append(GameState.reputation)
												.toString();
										// Drawing this value also copies carryValue into counters
										// rows 7 to 9. Those rows are refreshed only while this
										// element is drawn.
										ItemData.counters[7][0] = GameState.reputation;
										ItemData.counters[8][0] = GameState.reputation;
										ItemData.counters[9][0] = GameState.reputation;
										if (GameState.reputation > GameState.reputationTarget) {
											// over the limit: draw a copy with another colour
											TextFormat.copy(arrText, 0, textBuffer, 0, arrText.length);
											textBuffer[8] = 5;
											drawStyledText(graphics, layer, posX, posY, textBuffer, text, true);
											break;
										}
										drawStyledText(graphics, layer, posX, posY, arrText, text, true);
										break;
									}
									case 4:
										// Cases 4 and 5 both switch to the alternate style when
										// the cost exceeds the money, so cost and money are marked
										// together.
										if (GameState.costAmount > GameState.coins) {
											TextFormat.copy(arrText, 0, textBuffer, 0, arrText.length);
											textBuffer[8] = 5;
											drawIfEnabled(graphics, layer, posX, posY, textBuffer,
													TextFormat.formatNumber(GameState.costAmount, GameState.thousandsSeparator));
											break;
										}
										drawIfEnabled(graphics, layer, posX, posY, arrText,
												TextFormat.formatNumber(GameState.costAmount, GameState.thousandsSeparator));
										break;
									case 5:
										if (GameState.costAmount > GameState.coins) {
											TextFormat.copy(arrText, 0, textBuffer, 0, arrText.length);
											textBuffer[8] = 5;
											drawIfEnabled(graphics, layer, posX, posY, textBuffer,
													TextFormat.formatNumber(GameState.coins, GameState.thousandsSeparator));
											break;
										}
										drawIfEnabled(graphics, layer, posX, posY, arrText,
												TextFormat.formatNumber(GameState.coins, GameState.thousandsSeparator));
										break;
									case 6:
										// The coins' change time is cleared after 1000 ms
										// and the gems' after 100 ms. The value drawn is the
										// same either way.
										if (GameState.coinsChangeTime != 0L
												&& GameState.currentTime - GameState.coinsChangeTime >= 1000L) {
											GameState.coinsChangeTime = 0L;
										}
										drawIfEnabled(graphics, layer, posX + rowOffsets[0], posY, arrText,
												TextFormat.formatNumber(GameState.shownCoins, GameState.thousandsSeparator));
										break;
									case 7:
										if (GameState.gemsChangeTime != 0L
												&& GameState.currentTime - GameState.gemsChangeTime >= 100L) {
											GameState.gemsChangeTime = 0L;
										}
										drawIfEnabled(graphics, layer, posX + rowOffsets[1], posY, arrText,
												TextFormat.formatNumber(GameState.shownGems, GameState.thousandsSeparator));
										break;
									case 8: {
										if (GameState.itemsChangeTime != 0L) {
											int shownCount;
											if (GameState.currentTime - GameState.itemsChangeTime < 1000L) {
												// moves from the old value to the new one within a second
												shownCount = GameState.shownItemsBefore
														+ (int) ((GameState.shownItems - GameState.shownItemsBefore)
																* (GameState.currentTime - GameState.itemsChangeTime)
																/ 1000L);
											} else {
												shownCount = GameState.shownItems;
												// Clearing the time makes later frames take the
												// plain branch below.
												GameState.itemsChangeTime = 0L;
											}
											String text = new StringBuffer()
													.append(TextFormat.formatNumber(shownCount, GameState.thousandsSeparator))
													.append("/")
													.append(TextFormat.formatNumber(GameState.shownCapacity,
															GameState.thousandsSeparator))
													.toString();
											drawIfEnabled(graphics, layer, posX + rowOffsets[2], posY, arrText, text);
											break;
										}
										String text = new StringBuffer()
												.append(TextFormat.formatNumber(GameState.shownItems, GameState.thousandsSeparator))
												.append("/")
												.append(TextFormat.formatNumber(GameState.shownCapacity,
														GameState.thousandsSeparator))
												.toString();
										drawIfEnabled(graphics, layer, posX + rowOffsets[2], posY, arrText, text);
										break;
									}
									case 12:
										if (GameState.matchActive && GameState.screenState == 24
												&& GameState.session.phase != 1 && GameState.session.phase != 2) {
											drawIfEnabled(graphics, layer, posX, posY, arrText,
													formatTime((int) (GameState.currentTime - MapData.clockStart))
															.toString());
										}
										break;
									case 13: {
										String text = "";
										if (GameState.matchActive && GameState.screenState == 24
												&& GameState.session.phase != 1 && GameState.session.phase != 2) {
											// Messages are chosen in priority order: pending
											// target, then ready unit, then status 3 to 6. If none
											// applies, an empty string is still drawn.
											if (MapData.pendingTarget != null && GameState.matchActive) {
												if (MapData.targetType == 1) {
													// The target name is text 4181 plus targetIndex.
													text = TextFormat.format(GameState.getText(6197),
															new String[] { GameState.getText(4181 + MapData.targetIndex) });
												} else {
													text = GameState.getText(6193);
												}
											} else if (MapData.activeUnit != null && MapData.activeUnit.ready
													&& GameState.matchActive) {
												if (MapData.targetType == 1) {
													text = TextFormat.format(GameState.getText(6196),
															new String[] { GameState.getText(4181 + MapData.targetIndex) });
												} else {
													text = GameState.getText(6192);
												}
											} else if (MapData.status == 3 && GameState.matchActive) {
												text = GameState.getText(6187);
											} else if (MapData.status == 4 && GameState.matchActive) {
												text = GameState.getText(6188);
											} else if (MapData.status == 5 && GameState.matchActive) {
												text = GameState.getText(6190);
											} else if (MapData.status == 6 && GameState.matchActive) {
												text = GameState.getText(6189);
											}
											drawStyledText(graphics, layer, posX, posY, arrText, text, true);
										}
										break;
									}
									default:
										break;
									}
								} catch (Exception ex) {
									// a failed value is simply not drawn
								}
							}
							break;
						}
						case 27: {
							short mode = arrSprites[idxSpr][16];
							// Modes 100 and 101 are never drawn in this layer.
							if (mode != 100 && mode != 101) {
								short[] sprite = arrSprites[idxSpr];
								// The inner switch uses continue to skip to the next element
								// without drawing, and break to fall through to the shared
								// drawSpriteElement call below it. Cases 4 (when [5] is 1), 5 and
								// 34 draw only through that shared call.
								switch (sprite[7]) {
								case 1:
									if (1 == sprite[7]) {
										drawSprite(graphics, layer, posX + rowOffsets[0], posY, sprite, 13);
									}
									continue;
								case 2:
									if (2 == sprite[7]) {
										drawSprite(graphics, layer, posX + rowOffsets[1], posY, sprite, 12);
									}
									continue;
								case 3:
									drawIconIfActive(graphics, layer, posX + rowOffsets[2], posY, sprite);
									continue;
								case 4:
									if (sprite[5] == 11 && !GameState.tutorialMode && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& !GameScreens.dialogOpen) {
										drawIconIfActive(graphics, layer, posX, posY, sprite);
									}
									// Elements with [5] = 11 are drawn only under the match and
									// dialog conditions above. Elements with [5] = 1 are always
									// drawn by the shared call.
									if (sprite[5] == 1) {
										break;
									}
									continue;
								case 5:
									if (!GameState.tutorialMode && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& GameState.screenState != 31 && GameState.screenState != 45 && !popupOpen
											&& sprite[5] != 3) {
										break;
									}
									continue;
								case 6:
									if (GameState.playerLevel <= 99 && GameState.experience > 0) {
										layoutSprite(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// clip the bar to the filled share, in 1/256 steps
										int ratio = (GameState.experience << 8) / GameState.experienceTable[GameState.playerLevel];
										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);

										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawIconIfActive(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
									}
									continue;
								case 8:
									if (GameState.reputation > 0) {
										layoutSprite(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// A carry limit below 1 gives ratio 0, a zero-width bar,
										// instead of dividing by zero. A value over the limit is
										// capped at full width by Math.min.
										int ratio = GameState.reputationTarget < 1 ? 0
												: (GameState.reputation << 8) / GameState.reputationTarget;
										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);
										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawIconIfActive(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
									}
									continue;
								case 30:
								case 39:
									if (GameState.matchActive && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2) {
										drawIconIfActive(graphics, layer, posX + rowOffsets[2], posY, sprite);
									}
									continue;
								case 31:
									// && binds before ||, so the element is hidden during the
									// tutorial unless step 3 equals 32, on any listed screen, in a
									// dialog, in phase 1 or 2, with popupOpen set, or during a
									// match.
									if (GameState.tutorialMode && GameState.tutorialSteps[3] != 32
											|| GameState.screenState == 7 || GameState.screenState == 8
											|| GameState.screenState == 14 || GameState.screenState == 30
											|| GameState.screenState == 35 || GameState.screenState == 31
											|| GameState.screenState == 32 || GameState.screenState == 33
											|| GameState.screenState == 34 || GameState.screenState == 48
											|| GameState.screenState == 47 || GameState.screenState == 36
											|| GameState.screenState == 42 || GameState.screenState == 46
											|| GameState.screenState == 39 || GameState.screenState == 43
											|| GameState.screenState == 44 || GameState.screenState == 38
											|| GameState.screenState == 26 || GameState.screenState == 16
											|| GameState.screenState == 23 || GameState.screenState == 40
											|| GameState.screenState == 41 || GameState.screenState == 17
											|| GameState.screenState == 20 || GameState.screenState == 37
											|| GameState.screenState == 21 || GameState.screenState == 22
											|| GameState.screenState == 45 || GameScreens.dialogOpen
											|| GameState.session.phase == 1 || GameState.session.phase == 2
											|| popupOpen || GameState.matchActive) {
										continue;
									}
									drawIconIfActive(graphics, layer, posX + rowOffsets[2], posY, sprite);
									continue;
								case 34:
									if (!GameState.tutorialMode && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& !GameScreens.dialogOpen && !popupOpen && MapData.selecting) {
										break;
									}
									continue;
								case 36:
									if (GameState.shownItems > 0) {
										layoutSprite(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// Only shownItems is checked here, so shownCapacity must be
										// non-zero.
										int ratio = (GameState.shownItems << 8) / GameState.shownCapacity;

										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);
										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawIconIfActive(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
									}
									continue;
								default:
									break;
								}
								drawIconIfActive(graphics, layer, posX, posY, sprite);
							}
							break;
						}
						default:
							break;
						}
					}
				}
				GameState.hudDirty = false;
			}
			break;
		case 2:
			// On screen 17 this layer draws nothing.
			if (GameState.screenState != 17) {
				short[][] arrSprites = entityData[layer];
				if (arrSprites != null) {
					for (int idxSpr = 0; idxSpr < arrSprites.length; idxSpr++) {
						switch (arrSprites[idxSpr][0]) {
						case 23:
							drawBlock(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						case 24:
							drawItem(graphics, layer, posX, posY, arrSprites[idxSpr], null);
							break;
						case 27: {
							short[] sprite = arrSprites[idxSpr];
							if (sprite != null) {
								// Elements with [5] = 2 are handled entirely here, and every path
								// continues. Elements with [5] other than 2 or 12 draw nothing in
								// this layer.
								if (2 == sprite[5]) {
									switch (sprite[7]) {
									case 0:
										if (25 != GameState.screenState) {
											// Counter value 1 or 2 slides the element vertically
											// by panelOffset inside its own bounds, 3 draws it at
											// rest, and any other value hides it.
											switch (panelStates[0]) {
											case 1:
											case 2:
												layoutSprite(posX, posY, sprite, sprite[5], sprite[7], clipRect,
														true);

												TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1],
														clipRect[2], clipRect[3], true);

												drawIconIfActive(graphics, layer, posX, posY + panelOffset, sprite);
												break;
											case 3:
												drawIconIfActive(graphics, layer, posX, posY, sprite);
												break;
											default:
												break;
											}
										}
										continue;
									case 1:
										switch (panelStates[1]) {
										case 1:
										case 2:
											layoutSprite(posX, posY, sprite, sprite[5], sprite[7], clipRect,
													true);
											// The horizontal slide clips 10 px short of the
											// element's right edge.
											TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1],
													clipRect[2] - 10, clipRect[3], true);
											drawIconIfActive(graphics, layer, posX + panelOffset, posY, sprite);
											continue;
										case 3:
											drawIconIfActive(graphics, layer, posX, posY, sprite);
											continue;
										default:
											continue;
										}
									default:
										if (25 != GameState.screenState) {
											drawIconIfActive(graphics, layer, posX, posY, sprite);
										}
										continue;
									}
								}
								if (12 == sprite[5] && 25 != GameState.screenState) {
									switch (sprite[7]) {
									case 0:
									case 1:
									case 2:
									case 3:
									case 7:
										switch (panelStates[0]) {
										case 1:
										case 2:
											drawIconIfActive(graphics, layer, posX, posY + panelOffset, sprite);
											// The clip set for the sliding group stays in force
											// until the element with [7] = 7, or [7] = 6 for the
											// horizontal group, resets it. Those elements should
											// come last in the data.
											if (7 == sprite[7]) {
												TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
											}
											continue;
										case 3:
											drawIconIfActive(graphics, layer, posX, posY, sprite);
											continue;
										default:
											continue;
										}
									case 4:
									case 5:
									case 6:
										switch (panelStates[1]) {
										case 1:
										case 2:
											if (6 == sprite[7]) {
												drawSprite(graphics, layer, posX + panelOffset, posY, sprite, 8);
												TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
												continue;
											}
											drawIconIfActive(graphics, layer, posX + panelOffset, posY, sprite);
											continue;
										case 3:
											if (6 == sprite[7]) {
												drawSprite(graphics, layer, posX, posY, sprite, 8);
												continue;
											}
											drawIconIfActive(graphics, layer, posX, posY, sprite);
											continue;
										default:
											continue;
										}
									default:
										break;
									}
								}
							}
							break;
						}
						case 28:
							// Buttons are hidden while a menu or dialog is open, on the listed
							// screens, or when popupOpen is set.
							if (!GameState.menuOpen && GameState.screenState != 30 && GameState.screenState != 31
									&& GameState.screenState != 45 && GameState.screenState != 32
									&& GameState.screenState != 33 && GameState.screenState != 34
									&& GameState.screenState != 48 && GameState.screenState != 47
									&& GameState.screenState != 35 && GameState.screenState != 36
									&& GameState.screenState != 42 && GameState.screenState != 46
									&& GameState.screenState != 39 && GameState.screenState != 43
									&& GameState.screenState != 44 && GameState.screenState != 38
									&& GameState.screenState != 26 && GameState.screenState != 16
									&& !GameScreens.dialogOpen && !popupOpen) {
								short[] button = arrSprites[idxSpr];
								if (button != null) {
									switch (button[7]) {
									case 2:
										if (25 != GameState.screenState && 0 == GameState.session.phase) {
											// When locked, [9] is left at 0 afterwards, whatever
											// it held before.
											if (true == GameState.isLocked()) {
												button[9] = 1;
											}
											if (!GameState.isLocked()) {
												drawTextImage(graphics, layer, posX, posY, button);
											}
											if (true == GameState.isLocked()) {
												button[9] = 0;
											}
										}
										break;
									case 3:
									case 6:
										// Buttons 3 and 6 show only in phases 1, 3 and 4, outside
										// the tutorial.
										if (25 != GameState.screenState && !GameState.tutorialMode
												&& (3 == GameState.session.phase || 1 == GameState.session.phase
														|| 4 == GameState.session.phase)) {
											drawTextImage(graphics, layer, posX, posY, button);
										}
										break;
									default:
										if (25 != GameState.screenState) {
											drawTextImage(graphics, layer, posX, posY, button);
										}
										break;
									}
								}
							}
							break;
						default:
							break;
						}
					}
				}
			}
			break;
		case 4: {
			// Drawing layer 4 marks the HUD dirty, so the next layer 1 call repaints it.
			GameState.hudDirty = true;
			short[][] arrSprites = entityData[layer];
			if (arrSprites != null) {
				for (int idxSpr = 0; idxSpr < arrSprites.length; idxSpr++) {
					switch (arrSprites[idxSpr][0]) {
					case 23:
						drawBlock(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 24:
						drawItem(graphics, layer, posX, posY, arrSprites[idxSpr], null);
						break;
					case 27:
						switch (arrSprites[idxSpr][7]) {
						case 67:
							if (GameState.tutorialMode) {
								drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 73);
								continue;
							}
							drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);
							continue;
						case 68:
							switch (GameState.session.phase) {
							case 1:
								if (!GameState.tutorialMode) {
									if (arrSprites[idxSpr][7] == 68) {
										// Target kinds 201 to 204 use frame 79 instead of 68, and
										// the tutorial always uses 79. Phases other than 1 draw
										// nothing.
										if (GameState.session.target.typeId != 201 && GameState.session.target.typeId != 202
												&& GameState.session.target.typeId != 203
												&& GameState.session.target.typeId != 204) {
											drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 68);
											continue;
										}
										drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 79);
									}
									continue;
								}
								if (arrSprites[idxSpr][7] == 68) {
									drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 79);
								}
								continue;
							default:
								continue;
							}
						case 69:
							switch (GameState.session.phase) {
							case 1:
							case 2:
							case 5:
								// targetFrames counts frames drawn in phases 1, 2 and 5.
								targetFrames++;
								if (!Game.targetChosen && false == GameState.isLocked()
										&& GameState.session.target.selected
										|| GameState.tutorialMode
												&& GameState.session.cursorX == GameState.session.target.tileX
												&& GameState.session.cursorY == GameState.session.target.tileY) {
									// In tutorial step 11, drawing the chosen target completes the
									// step and marks the target selected. This draw changes game
									// state.
									if (GameState.tutorialMode && GameState.tutorialSteps[3] == 11
											&& !GameState.tutorialStepDone) {
										Game.targetChosen = false;
										Game.needsRefresh = true;
										GameState.completeTutorialStep(11);
										GameState.session.target.selected = true;
									}
									if (!GameState.tutorialMode && !GameState.forceRedraw) {
										drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 69);
										continue;
									}
									drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 69);
									continue;
								}
								if (GameState.tutorialMode
										&& (GameState.session.target == null || true != Game.targetChosen)
										&& GameState.session.target.selected) {
									drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 70);
									continue;
								}
								drawSprite(graphics, layer, posX, posY, arrSprites[idxSpr], 70);
								continue;
							default:
								continue;
							}
						default:
							drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);
							continue;
						}
					default:
						break;
					}
				}
			}
			break;
		}
		case 6:
			if (GameState.screenState != 17) {
				short[][] rows = entityData[layer];
				int count = ItemData.questBarCount;
				if (rows != null) {
					// Row heights are computed once, while rowHeights[0] is still 0. Each is the
					// row's y ([2]) minus its frame height. The data needs at least six rows. If
					// the first height comes out 0, this runs again every frame.
					if (rowHeights[0] == 0) {
						for (int row = 1; row <= 5; row++) {
							if (rows[row][0] == 27) {
								rowHeights[row - 1] = rows[row][2] - sprites[rows[row][5]][0].font.frameHeight(rows[row][7]);
							}
						}
					}
					boolean clipActive = false;
					int slideOffset = 0;
					int rowShift = 0;
					// slide the list in or out over 200 ms
					if (animating) {
						if (GameState.currentTime - animStartTime < 300L) {
							if ((slideOffset = 300 - (int) ((GameState.currentTime - animStartTime) * 1.5)) < 0) {
								slideOffset = 0;
							}
						}
					} else if (GameState.currentTime - animStartTime < 300L) {
						if ((slideOffset = (int) ((GameState.currentTime - animStartTime) * 1.5)) > 300) {
							slideOffset = 300;
						}
					} else {
						slideOffset = 300;
					}
					// More than four items shift the icons up 15 px and enable the scroll arrows.
					if (count > 4) {
						rowShift = -15;
					}
					for (int idx = 0; idx < rows.length; idx++) {
						switch (rows[idx][0]) {
						case 25:
							if (count > 0 && !GameState.menuOpen && GameState.screenState != 30
									&& GameState.screenState != 31 && GameState.screenState != 45
									&& GameState.screenState != 32 && GameState.screenState != 33
									&& GameState.screenState != 34 && GameState.screenState != 48
									&& GameState.screenState != 47 && GameState.screenState != 35
									&& GameState.screenState != 36 && GameState.screenState != 42
									&& GameState.screenState != 46 && GameState.screenState != 39
									&& GameState.screenState != 43 && GameState.screenState != 44
									&& GameState.screenState != 38 && GameState.screenState != 26
									&& !GameState.tutorialMode && !GameScreens.dialogOpen
									&& GameState.world.viewMode != 4 && !popupOpen) {
								drawItem(graphics, layer, posX, posY, rows[idx], String.valueOf(count));
							}
							break;
						case 27:
						case 28: {
							short command = rows[idx][16];
							short rowFrame = rows[idx][7];
							// [16] selects the role. -3 is shown for 3 s after lastHitTime, -2 is
							// the count sprite, -1 are the arrows and main button, a value equal
							// to count (or 5 when count is over 4) is the panel, 301..400 are
							// icons, and 401 and up are markers.
							if (command == -3) {
								if (GameState.currentTime - lastHitTime < 3000L) {
									drawTextImage(graphics, layer, posX, posY, rows[idx]);
								}
								break;
							}
							if (command == -2) {
								if (count > 0 && !GameState.menuOpen && GameState.screenState != 30
										&& GameState.screenState != 31 && GameState.screenState != 45
										&& GameState.screenState != 32 && GameState.screenState != 33
										&& GameState.screenState != 34 && GameState.screenState != 48
										&& GameState.screenState != 47 && GameState.screenState != 35
										&& GameState.screenState != 36 && GameState.screenState != 42
										&& GameState.screenState != 46 && GameState.screenState != 39
										&& GameState.screenState != 43 && GameState.screenState != 44
										&& GameState.screenState != 38 && GameState.screenState != 26
										&& !GameState.tutorialMode && !GameScreens.dialogOpen
										&& GameState.world.viewMode != 4 && !popupOpen) {
									drawIconIfActive(graphics, layer, posX, posY, rows[idx]);
								}
								break;
							}
							if (command == -1) {
								// Arrow [10] is set to 1 when the list can scroll and to 0 when
								// four or fewer items fit.
								if (rowFrame == 1 || rowFrame == 2) {
									if (slideOffset != 300) {
										if (count > 4) {
											if (rowFrame == 2) {
												rows[idx][10] = 1;
											}

											drawIconIfActive(graphics, layer, posX, posY + slideOffset, rows[idx]);

											// barFirst is the first visible item. At the top, the
											// frame 2 arrow shows frame 10; at the bottom (count - 4), the
											// frame 1 arrow shows frame 9.
											if (rowFrame == 2 && barFirst == 0) {
												drawSprite(graphics, layer, posX, posY + slideOffset,
														rows[idx], 10);
												break;
											}
											if (rowFrame == 1 && barFirst == count - 4) {
												drawSprite(graphics, layer, posX, posY + slideOffset,
														rows[idx], 9);
												break;
											}
											drawIconIfActive(graphics, layer, posX, posY + slideOffset, rows[idx]);
										} else {
											if (rowFrame == 2) {
												rows[idx][10] = 0;
											}
										}
										break;
									}
									break;
								}
								if (rowFrame == 0) {
									// [9] is raised only for this draw while the list is empty or
									// locked, then lowered again below.
									if (count == 0 || true == GameState.isLocked()) {
										rows[idx][9] = 1;
									}
									// clipActive marks a panel clip that is still active. It is reset
									// before the button so the button is not clipped.
									if (clipActive) {
										TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
										clipActive = false;
									}
									if (!GameState.menuOpen && GameState.screenState != 30
											&& GameState.screenState != 31 && GameState.screenState != 45
											&& GameState.screenState != 32 && GameState.screenState != 33
											&& GameState.screenState != 34 && GameState.screenState != 48
											&& GameState.screenState != 47 && GameState.screenState != 35
											&& GameState.screenState != 36 && GameState.screenState != 42
											&& GameState.screenState != 46 && GameState.screenState != 39
											&& GameState.screenState != 43 && GameState.screenState != 44
											&& GameState.screenState != 38 && GameState.screenState != 26
											&& (!GameState.tutorialMode || 23 == GameState.tutorialStage()
													|| 26 == GameState.tutorialStage())
											&& !GameScreens.dialogOpen && GameState.world.viewMode != 4 && !popupOpen) {
										drawTextImage(graphics, layer, posX, posY, rows[idx]);
									}
									if (count == 0 || true == GameState.isLocked()) {
										rows[idx][9] = 0;
									}
								}
								break;
							}
							if (slideOffset == 300) {
								break;
							}
							if (command == count || command == 5 && count > 4) {
								TextFont textfont = sprites[rows[idx][5]][0].font;
								int width = textfont.frameWidth(rows[idx][7]);
								int height = textfont.frameHeight(rows[idx][7]);
								lastCommand = command;
								// [2] is the bottom edge, so the clip spans the frame above it.
								TextFormat.setClip(graphics, rows[idx][1], rows[idx][2] - height, width,
										height, true);

								clipActive = true;
								drawIconIfActive(graphics, layer, posX, posY + slideOffset, rows[idx]);
							} else if (command >= 301 && command < 401) {
								int itemIndex;
								int slot;
								// For example, command 302 with barFirst 3 gives item 4. The index
								// must be below count and map to a slot of 0 or more.
								if ((itemIndex = command - 301 + barFirst) >= 0 && itemIndex < count
										&& (slot = ItemData.slotAt(itemIndex)) >= 0) {
									int frame = ItemData.iconFrame(slot);
									drawSprite(graphics, layer, posX, posY + slideOffset + rowShift,
											rows[idx], frame);
								}
							} else if (command >= 401 && slideOffset == 0) {
								if (clipActive) {
									TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
									clipActive = false;
								}
								int itemIndex;
								int slot;
								if ((itemIndex = command - 401 + barFirst) >= 0 && itemIndex < count
										&& (slot = ItemData.slotAt(itemIndex)) >= 0
										&& ItemData.questBar[slot][1] == 2) {
									drawTextImageWithFrame(graphics, layer, posX, posY + slideOffset + rowShift, rows[idx],
											-1);
								}
							}
							break;
						}
						default:
							break;
						}
					}
					// Resets a panel clip left by the last element.
					if (clipActive) {
						TextFormat.setClip(graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
					}
				}
			}
			break;
		case 7: {
			// Layer 7 draws only when the panel is dirty or forced, and only while changed is set.
			if (!GameState.panelDirty && !GameState.forceRedraw) {
				break;
			}
			short[][] rows = entityData[layer];
			if (rows != null && changed) {
				for (int idx = 0; idx < rows.length; idx++) {
					switch (rows[idx][0]) {
					case 23:
						drawBlock(graphics, layer, posX, posY, rows[idx]);
						break;
					case 24: {
						// For [11] below 3073 the element shows its own text. From 3073 to 4095 it
						// shows text [11] plus currentPage. From 4096, [13] = -1 shows only on
						// tutorial page 2 at progress 75 or more. Any other [13] shows the label
						// of cell columnBase + [13], shifted by shopShiftX.
						if (rows[idx][11] < 3073) {
							drawItem(graphics, layer, posX, posY, rows[idx], null);
						} else if (rows[idx][11] < 4096) {
							drawItem(graphics, layer, posX, posY, rows[idx], GameState.getText(rows[idx][11] + currentPage));
						} else if (rows[idx][13] == -1) {
							if (GameState.tutorialMode && GameState.lessonStage >= 75 && currentPage == 2) {
								drawItem(graphics, layer, posX, posY, rows[idx], null);
							}
						} else {
							int cellIndex;
							if ((cellIndex = columnBase + rows[idx][13]) < shopItems[currentPage].length) {
								drawItem(graphics, layer, posX + shopShiftX, posY, rows[idx], lookupLabel(shopItems[currentPage][cellIndex]));
							}
						}

						int cellIndex;
						// Tag 56 adds the cell's attribute 6 as a count when it is positive, and
						// null otherwise.
						if (rows[idx][14] == 56
								&& (cellIndex = columnBase + rows[idx][13]) < shopItems[currentPage].length) {
							int amount;
							String text;
							if ((amount = Game.getItemValue(shopItems[currentPage][cellIndex], 6)) > 0) {
								text = new StringBuffer().append("").append(amount).toString();
							} else {
								text = null;
							}

							if (GameState.tutorialMode && GameState.lessonStage >= 75 && rows[idx][13] == 0
									&& currentPage == 2) {
								break;
							}
							drawItem(graphics, layer, posX + shopShiftX, posY, rows[idx], text);
						}
						break;
					}
					case 25:
						drawShopText(graphics, layer, posX, posY, rows[idx]);
						break;
					case 27:
						drawShopElement(graphics, layer, posX, posY, rows[idx], idx);
						break;
					default:
						break;
					}
				}
			}
			break;
		}
		case 8:
			// panelDirty is cleared before the nested layer 7 call, so that call draws only when
			// forceRedraw is set. Layer 1 is redrawn only when hudDirty or forceRedraw is set.
			drawDetailPanel(graphics, layer, posX, posY, entityData[layer]);
			GameState.panelDirty = false;
			if (!GameState.hudDirty && !GameState.forceRedraw) {
				break;
			}
			drawLayer(graphics, 7, 0, 0);
			drawLayer(graphics, 1, 0, 0);
			break;
		case 11:
			// Without braces, the if guards only the flag reset. The screen is drawn regardless.
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			drawItems(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 13:
		case 55:
		case 56:
			if (GameState.hudDirty || GameState.forceRedraw) {
				drawLayer(graphics, 1, 0, 0);
				GameState.hudDirty = false;
			}
			GameScreens.drawQuestDetail(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 14:
			drawGuideText(graphics, layer, posX + guideShiftX(), posY + guideShiftY(), entityData[layer]);
			break;
		case 15:
			drawGuide(graphics, layer, posX + guideShiftX(), posY + guideShiftY(), entityData[layer]);
			break;
		case 16:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawLevelUpPopup(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 20:
		case 34:
		case 35:
			if (!GameState.buttonsHidden)
				drawButtons(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 21:
			drawBasicEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 23:
			drawStatusEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 24:
			drawOverlayEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 25:
			drawIconEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 26:
			drawScrollEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 27:
			drawBonusEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 28:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawLevelPanel(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 29:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawReputationPanel(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 30:
			drawSpriteList(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 31:
			GameScreens.drawOptionMenu(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 32:
			// changed is set both before and after the nested draw, so the nested code sees it
			// true and it stays true afterwards. The first-call reset at the end of this method
			// still clears it on the very first drawLayer call.
			changed = true;
			drawScreen(graphics, layer, posX, posY, entityData[layer]);
			changed = true;
			break;
		case 36:
			changed = true;
			drawStatusEntries(graphics, layer, posX, posY, entityData[layer]);
			changed = true;
			break;
		case 37: {
			short[][] arrSprites = entityData[layer];
			if (arrSprites != null) {
				for (int idxSpr = 0; idxSpr < arrSprites.length; idxSpr++) {
					switch (arrSprites[idxSpr][0]) {
					case 23:
						drawBlock(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 27:
						drawIconIfActive(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					default:
						break;
					}
				}
			}
			break;
		}
		case 38:
		case 41:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			drawRowItems(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 39:
		case 57:
			// During the tutorial these layers keep hudDirty set every frame.
			if (GameState.tutorialMode)
				GameState.hudDirty = true;
			if ((GameState.hudDirty || GameState.forceRedraw) && !GameState.tutorialMode)
				GameState.hudDirty = false;
			GameScreens.drawProductionSlots(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 40:
			// the "Gems:" labels (rows 21 and 22) and the claim's grey boxes (rows 9 and 17) show
			// on the places that hold an achievement
			setCell(40, 21, FIELD_TEXT_SHOWN, ItemData.order[rowBase] < ItemData.counters.length ? 1 : 0);
			setCell(40, 22, FIELD_TEXT_SHOWN, ItemData.order[rowBase + 1] < ItemData.counters.length ? 1 : 0);
			setCell(40, 9, FIELD_ICON_SHOWN, ItemData.order[rowBase] < ItemData.counters.length ? 1 : 0);
			setCell(40, 17, FIELD_ICON_SHOWN, ItemData.order[rowBase + 1] < ItemData.counters.length ? 1 : 0);
			drawAchievementEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 42:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawUpgradeScreen(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 43:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawDynamicLabels(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 44:
			drawDetailEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 46:
			drawElements(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 47:
			changed = true;
			GameScreens.drawGatedSprites(graphics, layer, posX, posY, entityData[layer]);
			changed = true;
			break;
		case 48:
			drawLabels(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 50:
			GameScreens.drawPackShop(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 51:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawReputationNotice(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 52:
			GameScreens.drawBuildingPicker(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 53:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawDepositPicker(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 54:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawMarketStalls(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 59:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawUpgradeDetails(graphics, layer, posX, posY, entityData[layer]);
			break;
		default:
			break;
		}
		// the first call after start clears the flag once
		if (!drawn) {
			// This runs after any layer's drawing, so layers that set changed still end with it
			// false on the first call.
			changed = false;
			drawn = true;
		}
	}

	/**
	 * Sends a touch to a layer, the counterpart of drawLayer: the layer's handler hit-tests its
	 * rows at the pointer and returns whether it took the touch. Action 1 is a press, 3 a drag
	 * and 0 a release; execute lets the hit act. Each drag is a new pass of the hit tests.
	 */
	static boolean touchLayer(int layer, int action, boolean execute) {
		short[][] rows = entityData[layer];
		if (3 == action) {
			actionBlocked = false;
		}
		switch (layer) {
		case 2:
			return handleTownTouch(layer, 0, 0, rows, action, execute);
		case 4:
			// the target button; the popups that show layer 4 over the town keep their touches
			return 24 == GameState.screenState && processHits(layer, 0, 0, rows, action, execute);
		case 6:
			return handleBarTouch(layer, 0, 0, rows, action, execute);
		case 7:
			return handleShopTouch(layer, 0, 0, rows, action, execute);
		case 8:
			return processConfirmClick(layer, 0, 0, rows, action, execute);
		case 11:
			return processUpgradeClick(layer, 0, 0, rows, action, execute);
		case 13:
			return GameScreens.onTouchQuestDetail(layer, 0, 0, rows, action, execute);
		case 14:
			return checkTriggers(layer, guideShiftX(), guideShiftY(), rows, action, execute);
		case 16:
			return GameScreens.onTouchLevelUpPopup(layer, 0, 0, rows, action, execute);
		case 20:
		case 34:
		case 35:
			return checkMenuEvents(layer, 0, 0, rows, action, execute);
		case 21:
			return handleSaveSlotsTouch(layer, 0, 0, rows, action, execute);
		case 23:
		case 36:
			return handleOptionsTouch(layer, 0, 0, rows, action, execute);
		case 24: {
			int answer = handlePopupTouch(layer, 0, 0, action, execute);
			// Yes (3) on a pack's confirm (reason 8, GameScreens.onTouchPackShop) pays the price in the
			// chosen currency for the pack's amount of the other.
			if (3 == answer && 8 == popupReason) {
				if (GameState.payWithCoins) {
					GameState.coins -= GameState.pendingCoinPrice;
					GameState.gems += GameState.pendingCoinAmount;
				} else {
					GameState.gems -= GameState.pendingGemPrice;
					GameState.coins += GameState.pendingGemAmount;
				}
				GameState.updateUi();
			} else if (3 == answer && 6 == popupReason) {
				// Yes on a trade's goods (reason 6, handleTradeTouch row 51) pays the price shown,
				// goodsPrice gems, for the amounts the trade needs.
				if (GameState.gems < goodsPrice) {
					popupReason = 5;
					popupTitle = GameState.getText(7379);
					setMessageById(1, 7286);
					return true;
				}
				for (int t = 4; t <= 6; t += 2) {
					if (ItemData.trade[t] >= 0 && ItemData.counts[ItemData.trade[t]] < ItemData.trade[t + 1]) {
						GameState.itemTotal += ItemData.trade[t + 1] - ItemData.counts[ItemData.trade[t]];
						ItemData.counts[ItemData.trade[t]] = ItemData.trade[t + 1];
					}
				}
				GameState.gems -= goodsPrice;
				GameState.updateUi();
			}
			return 0 != answer;
		}
		case 25:
			return checkLevelEvents(layer, 0, 0, rows, action, execute);
		case 26:
			return checkMoveActions(layer, 0, 0, rows, action, execute);
		case 28:
			return GameScreens.onTouchLevelPanel(layer, 0, 0, rows, action, execute);
		case 29:
			return GameScreens.onTouchReputationPanel(layer, 0, 0, rows, action, execute);
		case 30:
			return handleHelpTouch(layer, 0, 0, rows, action, execute);
		case 31:
			return GameScreens.onTouchOptionMenu(layer, 0, 0, rows, action, execute);
		case 37:
			return handleRecordsTouch(layer, 0, 0, rows, action, execute);
		case 38:
			return handleTradeTouch(layer, 0, 0, rows, action, execute);
		case 39:
		case 57:
			return handleRoomTouch(layer, 0, 0, rows, action, execute);
		case 40:
		case 41:
			return handleAchievementJobTouch(layer, 0, 0, rows, action, execute);
		case 42:
			return GameScreens.onTouchUpgrade(layer, 0, 0, rows, action, execute);
		case 43:
			return GameScreens.onTouchBuildingInfo(layer, 0, 0, rows, action, execute);
		case 46:
			return handleInfoTouch(layer, 0, 0, rows, action, execute);
		case 47:
			return GameScreens.onTouchChallenge(layer, 0, 0, rows, action, execute);
		case 48:
			return handleSourceTouch(layer, 0, 0, rows, action, execute);
		case 50:
			return GameScreens.onTouchPackShop(layer, 0, 0, rows, action, execute);
		case 51:
			return GameScreens.onTouchReputationNotice(layer, 0, 0, rows, action, execute);
		case 52:
			return GameScreens.onTouchBuildingPicker(layer, 0, 0, rows, action, execute);
		case 53:
			return GameScreens.onTouchDepositPicker(layer, 0, 0, rows, action, execute);
		case 54:
			return GameScreens.onTouchMarketStalls(layer, 0, 0, rows, action, execute);
		case 55:
			return GameScreens.onTouchQuestNotice(layer, 0, 0, rows, action, execute);
		case 56:
			return GameScreens.onTouchQuestExchange(layer, 0, 0, rows, action, execute);
		case 59:
			return GameScreens.onTouchUpgradeDetails(layer, 0, 0, rows, action, execute);
		default:
			return false;
		}
	}

	/**
	 * The town's menu buttons on layer 2 (kind 28, field 16 the button's role): 1 the market
	 * notice, whose OK opens the shop, 2 the warehouse list, 3 the deposit screen, 4 the quests,
	 * 5 and 6 the coin and gem packs, 7 the building in focus; 28, 29 and 47 open that screen
	 * (level, reputation, the menu); 8 slides the side panel, 9 and 10 end the action on a target.
	 */
	private static boolean handleTownTouch(int layer, int x, int y, short[][] rows, int action, boolean execute) {
		for (int i = rows.length - 1; i >= 0; i--) {
			if (28 != rows[i][0] || !checkHit(layer, x, y, rows[i], action, true)) {
				continue;
			}
			if (!execute || GameState.menuOpen) {
				return true;
			}
			switch (rows[i][16]) {
			case 1:
				MapData.popupAction = 1;
				popupTitle = GameState.getText(7379);
				setMessageById(1, 7110);
				GameState.playSound(10);
				break;
			case 2:
				// While a locked lesson runs, whose warehouse keeps its back button for the lesson's
				// Upgrade, the warehouse opens only for the storage lesson's step (33).
				if (GameState.lessonLocked && 33 != GameState.tutorialStage()) {
					break;
				}
				GameState.setParentState(GameState.screenState);
				// As the warehouse's back button reopens its list (processUpgradeClick row 1): the
				// Expand button answers again, and the page arrows show past eight kinds of goods.
				setCell(11, 19, FIELD_TOUCHABLE, 1);
				int arrowsShown = countFilledSlots() > 8 ? 1 : 0;
				setCell(11, 21, FIELD_ICON_SHOWN, arrowsShown);
				setCell(11, 22, FIELD_ICON_SHOWN, arrowsShown);
				openItemList();
				if (GameState.lessonLocked) {
					// The list hides Expand while a tutorial runs, so the storage lesson opens on the
					// upgrade, as Expand does (processUpgradeClick row 19), with its button shown.
					setCell(11, 19, FIELD_ICON_SHOWN, 1);
					setCell(11, 20, FIELD_TEXT_SHOWN, 1);
					setCell(11, 39, FIELD_TEXT_SHOWN, 0);
					setCell(11, 21, FIELD_ICON_SHOWN, 0);
					setCell(11, 22, FIELD_ICON_SHOWN, 0);
					setCell(11, 1, 7, 5);
					updateShopButtons();
				}
				GameState.setState(11, true);
				GameState.playSound(11);
				break;
			case 3:
				// While a tutorial runs, the market (whose close and stall picker it refuses) opens
				// only for the market lesson's step that waits there.
				if (GameState.tutorialMode && 35 != GameState.tutorialStage()) {
					break;
				}
				GameState.setParentState(GameState.screenState);
				GameScreens.openDepositScreen();
				GameState.playSound(11);
				break;
			case 4:
				ItemData.showQuestPage(0);
				GameState.playSound(11);
				break;
			case 5:
			case 6:
				GameState.payWithCoins = 5 == rows[i][16];
				GameState.setParentState(GameState.screenState);
				GameState.setState(50, true);
				GameState.playSound(11);
				break;
			case 7: {
				// The building tapped last, else the one whose screen was open last, but while the
				// picker's choice waits for its upgrade (freeUpgradePending) that one; with none the bakery,
				// where the intro's picker (41) starts. A job shows its timer (33); a production
				// building below its top level its upgrade (34); any other building its info (35).
				Character b = GameScreens.freeUpgradePending ? GameState.world.buildings[Game.buildingIndices[3 * GameScreens.mode]]
						: GameState.world.selected != null ? GameState.world.selected
								: Game.current != null ? Game.current : GameState.world.buildings[Game.buildingIndices[0]];
				GameState.setParentState(GameState.screenState);
				Game.current = b;
				GameState.setState(b.inJob ? 33 : 4 == b.group && b.upgradeLevel < 2 ? 34 : 35, true);
				GameState.playSound(11);
				break;
			}
			case 28:
			case 29:
			case 47:
				GameState.setParentState(GameState.screenState);
				GameState.setState(rows[i][16], true);
				GameState.playSound(11);
				break;
			case 8: {
				// The side panel (sheet 2 frame 1 and its sheet 12 icons, rows 13-16) slides in from
				// the left (2, at rest 3) or back out (1, then hidden 0); updateLayer moves it.
				if (0 == panelStates[1] % 3) {
					boolean in = 0 == panelStates[1];
					panelStates[1] = in ? 2 : 1;
					panelOffset = in ? -120 : 0;
					panelTarget = in ? 0 : -120;
					panelStep = in ? 12 : -12;
					GameState.playSound(11);
				}
				break;
			}
			case 9:
			case 10: {
				// The action on the target ends (GameState.startAction showed these two); Visit (9)
				// opens the target building's screen.
				Character t = GameState.session.target;
				GameState.session.phase = 0;
				setCell(layer, 11, FIELD_ICON_SHOWN, 0);
				setCell(layer, 12, FIELD_ICON_SHOWN, 0);
				if (9 == rows[i][16] && t != null && (204 == t.typeId || t.typeId >= 400)) {
					t.openMenu();
				}
				GameState.playSound(11);
				break;
			}
			default:
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether the handler of layer sends touches on to the popup itself while it is up (and acts
	 * on its answer); for any other layer the popup layer 24 takes them directly.
	 */
	static boolean routesPopup(int layer) {
		switch (layer) {
		case 7:
		case 8:
		case 13:
		case 20:
		case 21:
		case 46:
		case 48:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Whether a layer of the shown screen is up: the tutorial's guide and text box (15, 14) while
	 * it runs, the item info popup (46) while infoPopupOpen, the ingredient source dialog (48) while
	 * dialogOpen, any other layer always.
	 */
	static boolean isShown(int layer) {
		if (layer == 14 || layer == 15) {
			return GameState.tutorialMode;
		}
		return layer == 46 ? infoPopupOpen : layer != 48 || dialogOpen;
	}

	/**
	 * Whether a layer over the town map draws where the pointer is, so that a touch there is the
	 * layer's and not the town's: a block (kind 23: the bars of layer 0, the HUD strip of layer 1),
	 * the side panel of layer 2 while it is out, the quick bar's background (layer 6) while it is in.
	 */
	static boolean coversMap(int layer) {
		short[][] rows = entityData[layer];
		for (int i = 0; rows != null && i < rows.length; i++) {
			short[] r = rows[i];
			if (23 == r[0] && TextFormat.contains(r[1], r[2], r[5], r[6])) {
				return true;
			}
			if (27 != r[0] || null == sprites[r[5]]) {
				continue;
			}
			if (2 == layer && 2 == r[5] && 1 == r[7] && 0 != panelStates[1]) {
				layoutSprite(0, 0, r, r[5], r[7], clipRect, true);
				if (TextFormat.contains(clipRect[0], clipRect[1], clipRect[2], clipRect[3])) {
					return true;
				}
			} else if (6 == layer && animating
					&& (ItemData.questBarCount == r[16] || 5 == r[16] && ItemData.questBarCount > 4)) {
				// as drawLayer clips it: [2] is the bottom edge
				TextFont font = sprites[r[5]][0].font;
				int height = font.frameHeight(r[7]);
				if (TextFormat.contains(r[1], r[2] - height, font.frameWidth(r[7]), height)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * How far down the guide (layers 15 and 14) sits: at the top of the town (24, 36) and the
	 * warehouse (11), 120 px lower over the other lesson screens, clear of the buttons their lessons
	 * use.
	 */
	static int guideShiftY() {
		return 24 == GameState.screenState || 36 == GameState.screenState || 11 == GameState.screenState ? 0 : 120;
	}

	/** How far right the guide sits: on the shop (7) right of the first column, which its lesson uses. */
	static int guideShiftX() {
		return 7 == GameState.screenState ? 124 : 0;
	}

	/**
	 * The quick item bar's touches (layer 6, by field 16 of a row): its button (-1, frame 0)
	 * slides the bar in or out; while it is in, the arrows (-1, frames 1 and 2) move its first
	 * entry (barFirst) and an entry (301..) shows its quest.
	 */
	private static boolean handleBarTouch(int layer, int x, int y, short[][] rows, int action, boolean execute) {
		int count = ItemData.questBarCount;
		for (int i = rows.length - 1; i >= 0; i--) {
			short[] r = rows[i];
			int c = r[16];
			boolean live = -1 == c && 0 == r[7]
					|| animating && (-1 == c && count > 4 || c >= 301 && c < 401 && c - 301 + barFirst < count);
			// the entries are drawn 15 px higher while the arrows show
			if (27 != r[0] && 28 != r[0] || !live
					|| !checkHit(layer, x, y + (c >= 301 && count > 4 ? -15 : 0), r, action, true)) {
				continue;
			}
			if (!execute) {
				return true;
			}
			if (c >= 301) {
				ItemData.currentQuest = ItemData.questBar[ItemData.slotAt(c - 301 + barFirst)][0];
				animating = false;
				animStartTime = GameState.currentTime;
				GameState.completeTutorialStep(26);
				ItemData.showQuestPage(0);
			} else if (0 == r[7]) {
				animating = !animating;
				animStartTime = GameState.currentTime;
				if (animating) {
					GameState.completeTutorialStep(23);
				}
			} else {
				barFirst = Math.max(0, Math.min(count - 4, barFirst + (1 == r[7] ? 1 : -1)));
			}
			GameState.playSound(11);
			return true;
		}
		return false;
	}

/**
 * All state is static, so the shop, limit, bonus and detail screens share one scroll position, one
 * category and one set of scratch buffers. A buffer's contents last only until the next element is
 * drawn.
 */

    private static short[] auxLayout;
    private static int stateValue;
    public static boolean[] flags;
    static long timer;
    static int maxScroll;
    private static String[] strings;

    public static void updateMaxScroll() {
        // Leaves room for four rows. For example, 10 items give a max scroll of 6, and fewer than
        // 4 items give 0.
        maxScroll = ItemData.questBarCount - 4;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
    }

    /**
     * Draws the text chosen by S[11]: one of the two amounts, a current/max pair, a row's value, a
     * row's discount price, or the selected row's frame. A null entry draws nothing.
     */
    private static void drawShopText(Graphics g, int layer, int x, int y, short[] S) {
        if (S == null) {
            return;
        }
        // Any exception while drawing is swallowed, so a faulty layout entry draws no text this
        // frame.
        try {
            switch (S[11]) {
                case 0:
                    drawIfEnabled(g, layer, x, y, S, TextFormat.formatNumber(GameState.coins, GameState.thousandsSeparator));
                    break;
                case 1:
                    drawIfEnabled(g, layer, x, y, S, TextFormat.formatNumber(GameState.gems, GameState.thousandsSeparator));
                    break;
                case 2:
                    drawIfEnabled(g, layer, x, y, S, new StringBuffer().append(TextFormat.formatNumber(GameState.itemTotal, GameState.thousandsSeparator)).append("/").append(TextFormat.formatNumber(GameState.storageCapacity, GameState.thousandsSeparator)).toString());
                    break;
                case 3: {
                    int i;

                    // S[13] is the visible row slot, and adding scroll gives the index into the
                    // current category. For example, scroll 2 and slot 1 give item 3. Slots past
                    // the end of a short category draw nothing.
                    i = columnBase + S[13];
                    if (i < shopItems[currentPage].length) {
                        int coinPrice = Game.getItemValue(shopItems[currentPage][i], 6);
                        // Writing into the textBuffer copy leaves S untouched, so the override of
                        // field 8 does not carry over to later rows or frames.
                        TextFormat.copy(S, 0, textBuffer, 0, S.length);
                        textBuffer[8] = 3;

                        if (coinPrice != 0) {
                            // In stages 75 and 76, a value of exactly 1000 shows text 7289 instead
                            // of the number. This is the same text that a value of 0 gets.
                            if (GameState.lessonStage != 75 && GameState.lessonStage != 76 || coinPrice != 1000) {
                                drawIfEnabled(g, layer, x + shopShiftX, y, textBuffer, TextFormat.formatNumber(coinPrice, GameState.thousandsSeparator));
                            } else {
                                drawIfEnabled(g, layer, x + shopShiftX, y, textBuffer, GameState.getText(7289));
                            }
                        } else {
                            drawIfEnabled(g, layer, x + shopShiftX, y, textBuffer, GameState.getText(7289));
                        }
                    }
                    break;
                }
                case 4: {
                    int i;
                    if ((i = columnBase + S[13]) >= shopItems[currentPage].length) {
                        break;
                    }
                    // The discount price shows only when item value 25 is non-zero and the
                    // matching shopItems entry passes canSpawn. The discount icon in
                    // drawShopElement entry 22 uses the same checks, so change them together.
                    if (0 == Game.getItemValue(shopItems[currentPage][i], 25)) {
                        break;
                    }
                    if (false == canSpawn(shopItems[currentPage][i])) {
                        break;
                    }
                    if (i < shopItems[currentPage].length) {
                        TextFormat.copy(S, 0, textBuffer, 0, S.length);
                        // The row offset is added to field 1 of the copied layout rather than to
                        // y, together with discountPriceLayout[0]. Field 2 takes
                        // discountPriceLayout[1].
                        textBuffer[1] += shopShiftX + discountPriceLayout[0];
                        textBuffer[2] += discountPriceLayout[1];
                        TextFormat.copy(discountPriceLayout, 2, textBuffer, 5, 6);
                        int price = Game.getItemValue(shopItems[currentPage][i], 23);
                        drawIfEnabled(g, layer, x, y, textBuffer, TextFormat.formatNumber(price, GameState.thousandsSeparator));
                    }
                    break;
                }
                case 5: {
                    int i;

                    i = columnBase + S[13];
                    // Only the selected row gets a frame. Category 3 never gets one, and special
                    // items are skipped.
                    if (i != focusIndex) {
                        break;
                    }
                    if (i < shopItems[currentPage].length) {
                        switch (currentPage) {
                            case 3:
                                break;
                            default:
                                if (false == canSpawn(shopItems[currentPage][i])) {
                                    drawInfoRows(g, layer, x, y, S, 10, shopItems[currentPage][i]);
                                }
                                break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Draws one shop layout entry, using S[5] and S[7] to decide whether it appears for the
     * current scroll, category and selection. List rows are shifted by shopShiftX, while tabs and
     * arrows stay at y.
     */
    private static void drawShopElement(Graphics g, int layer, int x, int y, short[] S, int row) {
        int i;

        if (S == null) {
            return;
        }
        // these rows show the sprite of the listed item
        if (row == 11 || row == 19 || row == 27) {
            // In this method S[16] is the row slot, where drawShopText uses S[13].
            i = columnBase + S[16];
            if (i < shopItems[currentPage].length) {
                int index = lookupIndex(shopItems[currentPage][i]);
                // Both branches set fields 5 and 7 of the entry through setCell, so
                // whichever branch ran last decides them. Without a loaded sprite the plain
                // element is drawn instead.
                if (null == sprites[index][0]) {
                    setCell(layer, row, 5, 4);
                    setCell(layer, row, 7, -1);
                    setCell(layer, row, 8, 0);
                    drawIconIfActive(g, layer, x + shopShiftX, y, S);
                } else {
                    setCell(layer, row, 5, index);
                    setCell(layer, row, 7, 0);
                    drawSpriteFrame(g, layer, x + shopShiftX, y, S, index, 0, -1);
                }
            }
        } else {
            switch (S[5]) {
                case 1:
                    if (2 != S[7]) {
                        drawIconIfActive(g, layer, x, y, S);
                    } else {
                        drawSprite(g, layer, x, y, S, 12);
                    }
                    break;
                case 4:
                    switch (S[7]) {
                        case 0:
                            // The first row slot clears the whole 320x240 area. This relies on
                            // slot 0 being drawn before the other rows.
                            if (0 == S[16]) {
                                TextFormat.fillRect(g, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
                            }
                            if (columnBase + S[16] < shopItems[currentPage].length) {
                                drawIconIfActive(g, layer, x + shopShiftX, y, S);
                            }
                            break;
                        case 2:
                            if (columnBase + S[16] == focusIndex) {
                                drawIconIfActive(g, layer, x + shopShiftX, y, S);
                            }
                            break;
                        case 3:
                            if ((i = columnBase + S[16]) < shopItems[currentPage].length && i != focusIndex) {
                                // Item id 200 never gets this element, and the selected row is
                                // left to entry 2.
                                if (200 == shopItems[currentPage][i]) {
                                    break;
                                }
                                drawIconIfActive(g, layer, x + shopShiftX, y, S);
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            // Tab entries 5 to 12 carry their category number in S[16]. The active
                            // tab is drawn as frame S[7] + 8, so entry 5 uses frame 13.
                            if (currentPage == S[16]) {
                                drawSprite(g, layer, x, y, S, S[7] + 8);
                            } else {
                                drawIconIfActive(g, layer, x, y, S);
                            }
                            break;
                        case 21:
                            break;
                        case 22:
                            try {
                                if ((i = columnBase + S[16]) >= shopItems[currentPage].length) {
                                    break;
                                }
                                if (0 == Game.getItemValue(shopItems[currentPage][i], 25)) {
                                    break;
                                }
                                if (false == canSpawn(shopItems[currentPage][i])) {
                                    break;
                                }
                                TextFormat.copy(S, 0, iconBuffer, 0, S.length);
                                iconBuffer[1] += shopShiftX + discountIconLayout[0];
                                iconBuffer[2] += discountIconLayout[1];
                                iconBuffer[7] = discountIconLayout[2];
                                drawIconIfActive(g, layer, x, y, iconBuffer);
                            } catch (Exception err) {
                            }
                            break;
                        case 25:
                            if ((i = columnBase + S[16]) < shopItems[currentPage].length) {
                            } else {
                                break;
                            }
                            if (200 != shopItems[currentPage][i]) {
                                // In limited mode from stage 75 on, the top visible slot skips
                                // this element. Item 200 never gets it.
                                if (GameState.lessonLocked && GameState.lessonStage >= 75 && S[16] == 0) {
                                } else {
                                    drawIconIfActive(g, layer, x + shopShiftX, y, S);
                                }
                            }
                            break;
                        case 26:
                            if (columnBase + S[16] < shopItems[currentPage].length) {
                                drawIconIfActive(g, layer, x + shopShiftX, y, S);
                            }
                            break;
                        case 41:
                            if ((i = columnBase + S[16]) >= shopItems[currentPage].length) {
                                break;
                            }
                            // This is drawn at y without shopShiftX. It appears only while both
                            // hasSelection and blinkOn are set and the row holds
                            // highlightIndex.
                            if (true == hasSelection && true == blinkOn && i == highlightIndex) {
                                drawIconIfActive(g, layer, x, y, S);
                            }
                            break;
                        case 66:
                        case 67:
                        case 70:
                            if ((i = columnBase + S[16]) < shopItems[currentPage].length) {
                                int subType = Game.getItemValue(shopItems[currentPage][i], 32);
                                if (currentPage == 3 || currentPage == 2 || subType == 0) {
                                    break;
                                }
                                // Sub types 1 to 3 pick element 66, types 4 to 6 pick 70, and
                                // any other non-zero sub type picks 67. Sub type 0 and categories 2 and 3
                                // draw nothing. Field 7 is rewritten even when the selected row is
                                // then skipped. drawDetailPanel slot 2 uses the same mapping.
                                if (subType == 1 || subType == 2 || subType == 3) {
                                    setCell(layer, row, 7, 66);
                                } else if (subType == 4 || subType == 5 || subType == 6) {
                                    setCell(layer, row, 7, 70);
                                } else {
                                    setCell(layer, row, 7, 67);
                                }
                                if (i != focusIndex) {
                                    drawIconIfActive(g, layer, x + shopShiftX, y, S);
                                }
                            }
                            break;
                        case 42: {
                            if ((i = columnBase + S[16]) < shopItems[currentPage].length) {
                            } else {
                                break;
                            }
                            short id = shopItems[currentPage][i];
                            // Category 3 rows and special items get no element 42, and the
                            // selected row is skipped.
                            if (currentPage == 3 || canSpawn(id)) {
                                break;
                            }
                            if (i != focusIndex) {
                                drawIconIfActive(g, layer, x + shopShiftX, y, S);
                            }
                            break;
                        }
                        default:
                            drawIconIfActive(g, layer, x, y, S);
                            break;
                    }
                    break;
                case 38:
                    switch (S[7]) {
                        case 10:
                            // The up frame needs scroll above 0.
                            if (columnBase > 0) {
                                drawSprite(g, layer, x, y, S, 8);
                            }
                            break;
                        case 11:
                            // The down frame shows while an item exists past index scroll + 3.
                            // With 6 items it shows for scroll 0 to 2.
                            if (columnBase + 3 < shopItems[currentPage].length) {
                                drawSprite(g, layer, x, y, S, 9);
                            }
                            break;
                        default:
                            drawIconIfActive(g, layer, x, y, S);
                            break;
                    }
                    break;
                default:
                    drawIconIfActive(g, layer, x, y, S);
                    break;
            }
        }
    }

    /**
     * Only S[5] values 4, 38 and 41 are drawn, and everything else is ignored. Nothing here
     * catches exceptions.
     */
    public static void drawBuildingInfoElement(Graphics g, int layer, int x, int y, short[] S) {
        switch (S[5]) {
            case 4:
            case 38:
            case 41:
                switch (S[7]) {
                    // Entries 24 and 119 swap with each other. When state is not 1,
                    // setCell(43, 2, ...) turns the entry into 38/119 and nothing is drawn
                    // this frame. Case 119 turns it back once state is 1.
                    case 24:
                        if (Game.current.state == 1) {
                        } else {
                            setCell(43, 2, 5, 38);
                            setCell(43, 2, 7, 119);
                            break;
                        }
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                    case 53: {
                        int status = Game.current.state;
                        // Entry 53 shows only in states 0 and 1.
                        if (status == 0 || status == 1) {
                        } else {
                            break;
                        }
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                    }
                    case 76:
                        // Game.current must be a ShopItem while bonusActive is set, or this cast
                        // throws. The frame shows only while count is below 2.
                        if (GameState.bonusActive && ((ShopItem) Game.current).count < 2) {
                        } else {
                            break;
                        }
                        drawSprite(g, layer, x, y, S, 76);
                        break;
                    case 119: {
                        int status = Game.current.state;
                        // States other than 0 and 1 leave the entry as 119 and draw nothing.
                        if (status == 0) {
                        } else {
                            if (status == 1) {
                                setCell(43, 2, 5, 4);
                                setCell(43, 2, 7, 24);
                            }
                            break;
                        }
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                    }
                    default:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the limit list and its page and scroll arrows from rowBase, GameState.page and the
     * ItemData counters.
     */
    private static void drawLimitElement(Graphics g, int layer, int x, int y, short[] S) {
        switch (S[5]) {
            case 1:
                switch (S[7]) {
                    case 21: {
                        // ItemData.order maps the visible slot to a counter index, and rowBase
                        // + S[16] must lie inside order. Indexes at or past counters.length draw
                        // nothing.
                        int i = rowBase + S[16];
                        int index = ItemData.order[i];
                        if (index < ItemData.counters.length) {
                            int limit;
                            // Counter field 1 picks the limit column: type 0 uses limits[0], type
                            // 1 uses limits[2], and anything else uses limits[4].
                            if (ItemData.counters[index][1] == 0) {
                                limit = ItemData.limits[index][0];
                            } else if (ItemData.counters[index][1] == 1) {
                                limit = ItemData.limits[index][2];
                            } else {
                                limit = ItemData.limits[index][4];
                            }
                            // This is drawn while the counter has a non-zero limit and its type is
                            // below 3.
                            if (ItemData.counters[index][1] < 3 && limit != 0) {
                                drawIconIfActive(g, layer, x, y, S);
                            }
                        }
                        break;
                    }
                    default:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                }
                break;
            case 4:
                switch (S[7]) {
                    case 2:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                    default:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                }
                break;
            case 38:
                switch (S[7]) {
                    case 10:
                        if (rowBase > 0) {
                            drawSprite(g, layer, x, y, S, 8);
                        } else {
                            drawIconIfActive(g, layer, x, y, S);
                        }
                        break;
                    case 11:
                        // The down frame shows up to rowBase 16, because the bound 17 is fixed
                        // rather than taken from the list length.
                        if (rowBase < 17) {
                            drawSprite(g, layer, x, y, S, 9);
                        } else {
                            drawIconIfActive(g, layer, x, y, S);
                        }
                        break;
                    case 109:
                        // The next-page frame shows on every page but the last, for example pages
                        // 0 and 1 of 3.
                        if (GameState.page < GameState.pageCount - 1) {
                            drawSprite(g, layer, x, y, S, 107);
                        } else {
                            drawIconIfActive(g, layer, x, y, S);
                        }
                        break;
                    case 110:
                        if (GameState.page > 0) {
                            drawSprite(g, layer, x, y, S, 108);
                        } else {
                            drawIconIfActive(g, layer, x, y, S);
                        }
                        break;
                    default:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                }
                break;
            case 41:
                switch (S[7]) {
                    case 32: {
                        int i = rowBase + S[16];
                        int index = ItemData.order[i];
                        if (index >= ItemData.counters.length) {
                            break;
                        }
                        int limit;
                        if (ItemData.counters[index][1] == 0) {
                            limit = ItemData.limits[index][0];
                        } else if (ItemData.counters[index][1] == 1) {
                            limit = ItemData.limits[index][2];
                        } else {
                            limit = ItemData.limits[index][4];
                        }
                        int count = ItemData.counters[index][0];
                        int tier = ItemData.counters[index][1];
                        // A limit counts as reached when count is at or above a positive limit,
                        // for example count 5 with limit 5. A limit of 0 or a tier of 3 or more
                        // never counts as reached.
                        if (count >= limit && limit > 0 && tier < 3) {
                            drawIconIfActive(g, layer, x, y, S);
                        }
                        break;
                    }
                    default:
                        drawIconIfActive(g, layer, x, y, S);
                        break;
                }
                break;
            default:
                drawIconIfActive(g, layer, x, y, S);
                break;
        }
    }

    /**
     * Returns true as soon as any counter has reached its limit, using the same column choice and
     * rule as entry 32 of drawLimitElement. An empty counters array gives false.
     */
    private static boolean hasReachedLimit() {
        for (int i = 0; i < ItemData.counters.length; i++) {
            if (i < ItemData.counters.length) {
                int limit;
                if (ItemData.counters[i][1] == 0) {
                    limit = ItemData.limits[i][0];
                } else if (ItemData.counters[i][1] == 1) {
                    limit = ItemData.limits[i][2];
                } else {
                    limit = ItemData.limits[i][4];
                }
                int count = ItemData.counters[i][0];
                int tier = ItemData.counters[i][1];
                if (count >= limit && limit > 0 && tier < 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the detail panel for detailItem, with field 0 of each entry picking its kind. Kinds
     * other than 23, 24, 25, 27 and 28 are skipped.
     */
    private static void drawDetailPanel(Graphics g, int layer, int x, int y, short[][] rows) {
        if (rows == null) {
            return;
        }
        // Nothing is drawn while visible is false.
        if (false == changed) {
            return;
        }
        // One exception ends the whole loop, so the entries after a failing one are not drawn this
        // frame.
        try {
            for (int i = 0; i < rows.length; i++) {
                switch (rows[i][0]) {
                    case 23:
                        drawBlock(g, layer, x, y, rows[i]);
                        break;
                    case 24:
                        drawItem(g, layer, x, y, rows[i], lookupLabel(detailItem));
                        break;
                    case 25: {
                        short[] S = rows[i];
                        if (S != null) {
                            try {
                                switch (S[11]) {
                                    case 1:
                                        switch (detailPage) {
                                            // Mode 4 is drawn with the mode 2 frame.
                                            case 4:
                                                drawInfoRows(g, layer, x, y, S, 2, detailItem);
                                                break;
                                            default:
                                                drawInfoRows(g, layer, x, y, S, detailPage, detailItem);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception err) {
                            }
                        }
                        break;
                    }
                    case 27: {
                        short[] S = rows[i];
                        if (S == null) {
                            break;
                        }
                        switch (S[5]) {
                            case 4:
                                switch (S[7]) {
                                    case -1: {
                                        // A negative S[8] draws nothing, and only frame 0 is
                                        // handled.
                                        if (S[8] < 0) {
                                            break;
                                        }
                                        switch (S[8]) {
                                            case 0: {
                                                int index = lookupIndex(detailItem);
                                                if (null == sprites[index][0]) {
                                                    drawIconIfActive(g, layer, x, y, S);
                                                } else {
                                                    drawSpriteFrame(g, layer, x, y, S, index, 0, -1);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 21: {
                                        int shopPage = detailPage;
                                        int subType = Game.getItemValue(detailItem, 32);
                                        try {
                                            for (int slot = 0; slot < iconLayouts[0].length; slot++) {
                                                // iconBuffer is refilled from S for every slot, so
                                                // the offsets added below do not pile up across
                                                // slots.
                                                TextFormat.copy(S, 0, iconBuffer, 0, S.length);
                                                // Slot 1 gets an extra 4 in field 1 and slot 2 an
                                                // extra 2, on top of the iconLayouts offsets.
                                                if (slot == 1) {
                                                    iconBuffer[1] += 4 + iconLayouts[0][slot][0];
                                                } else if (slot == 2) {
                                                    iconBuffer[1] += 2 + iconLayouts[0][slot][0];
                                                } else {
                                                    iconBuffer[1] += 0 + iconLayouts[0][slot][0];
                                                }
                                                iconBuffer[2] += iconLayouts[0][slot][1];
                                                // Slot 0 shows the shop page: 0 gives 21, 1 gives 24, 2
                                                // gives 52, and anything else gives 27.
                                                if (slot == 0) {
                                                    if (shopPage == 0) {
                                                        iconBuffer[7] = 21;
                                                    } else if (shopPage == 1) {
                                                        iconBuffer[7] = 24;
                                                    } else if (shopPage == 2) {
                                                        iconBuffer[7] = 52;
                                                    } else {
                                                        iconBuffer[7] = 27;
                                                    }
                                                } else if (slot == 2) {
                                                    // Slot 2 shows the sub type: 0 gives 52, types 1
                                                    // to 3 give 66, types 4 to 6 give 70, and others
                                                    // give 67.
                                                    if (subType == 0) {
                                                        iconBuffer[7] = 52;
                                                    } else if (subType != 1 && subType != 2 && subType != 3) {
                                                        if (subType != 4 && subType != 5 && subType != 6) {
                                                            iconBuffer[7] = 67;
                                                        } else {
                                                            iconBuffer[7] = 70;
                                                        }
                                                    } else {
                                                        iconBuffer[7] = 66;
                                                    }
                                                } else {
                                                    iconBuffer[7] = iconLayouts[0][slot][2];
                                                }
                                                // Mode 3 overrides every slot with element 52.
                                                if (shopPage == 3) {
                                                    iconBuffer[7] = 52;
                                                }
                                                // Icons are drawn at x + 3 and y - 3.
                                                drawIconIfActive(g, layer, x + 3, y - 3, iconBuffer);
                                            }
                                        } catch (Exception err) {
                                        }
                                        break;
                                    }
                                    case 26:
                                        drawIconIfActive(g, layer, x, y, S);
                                        break;
                                    case 43:
                                    case 64:
                                    case 71:
                                        drawIconIfActive(g, layer, x, y, S);
                                        break;
                                    default:
                                        drawIconIfActive(g, layer, x, y, S);
                                        break;
                                }
                                break;
                            default:
                                drawIconIfActive(g, layer, x, y, S);
                                break;
                        }
                        break;
                    }
                    case 28:
                        // Only entries whose field 7 equals 4 are drawn.
                        if (4 != rows[i][7]) {
                            break;
                        }
                        if (true == bonusPending) {
                            // An item whose value 6 is 0 shows text 7388 instead of a price.
                            if (Game.getItemValue(detailItem, 6) == 0) {
                                drawTextImageFrame(g, layer, x, y, rows[i], -1, -1, -1, GameState.getText(7388));
                            } else {
                                drawTextImage(g, layer, x, y, rows[i]);
                            }
                        } else {
                            // Field 24 is set on the messageBuffer copy, so rows[i] keeps its own
                            // value. rows[i] needs at least 25 fields.
                            TextFormat.copy(rows[i], 0, messageBuffer, 0, rows[i].length);
                            messageBuffer[24] = 7395;
                            drawTextImage(g, layer, x, y, messageBuffer);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception err) {
        }
    }

/**
 * Static drawing helpers for clip structures; field 0 of each struct is its type code, from 21 to
 * 28.
 */


	
	private static void drawInfoRows(Graphics g, int layer, int offsetX,
			int offsetY, short[] entry, int shopPage, int itemId) {
		// Any exception in any row, such as a short frame row or a null text, is swallowed and
		// also stops the rows after it from being drawn.
		try {
			// Each row of infoLineLayouts[0] is one info line; the row index i, not the row's content,
			// decides what that line shows.
			for (int i = 0; i < infoLineLayouts[0].length; i++) {
				// textBuffer is refilled from entry for every row; rows 1 and 2 are shifted by the
				// row's first two values, and row values from index 2 on are written into
				// textBuffer from index 5.
				TextFormat.copy(entry, 0, SpriteDraw.textBuffer, 0, entry.length);
				SpriteDraw.textBuffer[1] = (short) (entry[1] + infoLineLayouts[0][i][0]);
				SpriteDraw.textBuffer[2] = (short) (entry[2] + infoLineLayouts[0][i][1]);
				TextFormat.copy(infoLineLayouts[0][i], 2, SpriteDraw.textBuffer, 5, 6);

				int subType = Game.getItemValue(itemId, 32);
				String infoText = null;

				switch (i) {

				case 0:
					switch (shopPage) {
					case 0:
						infoText = GameState.getText(3105);
						break;

					case 1:
						infoText = GameState.getText(3109);
						break;

					case 3:
						if (itemId == 300)
							infoText = GameState
									.getText(4261);
						else if (itemId == 301)
							infoText = GameState
									.getText(4262);
						else if (itemId == 302)
							infoText = GameState
									.getText(4263);
						else if (itemId == 303)
							infoText = GameState
									.getText(4264);
						else
							infoText = GameState
									.getText(4265);
						break;

					default:

						infoText = " ";
					}

					drawIfEnabled(g, layer, offsetX, offsetY,
							SpriteDraw.textBuffer, infoText);
					break;

				case 1:
					switch (shopPage) {
					case 0:
						int level = Game.getItemValue(itemId, 7);
						infoText = TextFormat.formatNumber(level, GameState.thousandsSeparator);
						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
						break;

					case 1:
						// The int is cast before dividing, so the tenths survive; for example, 125
						// is shown as "12.5%".
						float value = (float) Game.getItemValue(itemId, 27) / 10;
						infoText = value + "%";

						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
						break;

					default:

						break;

					}
					break;

				case 2:
					switch (shopPage) {
					case 3:

						break;

					default:
						infoText = GameState
								.getText(infoLineLayouts[0][i][8]);

						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
					}
					break;

					// Time
				case 3:
					StringBuffer bfTime = new StringBuffer();

					switch (shopPage) {
					case 3:

						break;
					default:
						int time = Game.getItemValue(itemId, 12);

						// Under an hour, only whole minutes are shown and leftover seconds are
						// dropped, so 150 gives "2" plus the 7602 text; anything under 60,
						// negatives included, is shown as is with the 7601 text.
						if (time < 60) {
							bfTime.append(time +

									GameState.getText(7601));
						} else if (time < 3600) {
							bfTime.append(time / 60 +

									GameState.getText(7602));
						} else if (time >= 3600 && time % 3600 == 0) {
							bfTime.append(time / 3600

									+ GameState.getText(7603));
						} else if (time >= 3600 && time % 3600 != 0) {
							// Any time of an hour or more that is not a whole hour shows hours,
							// minutes and, when nonzero, seconds; for example, 3725 gives 1, 7603
							// text, ":2", 7602 text, ":5", 7601 text, and 3720 stops after the
							// minutes.
							int min = (time % 3600) / 60;
							int sec = (time % 3600) % 60;
							if (sec == 0)
								bfTime.append(time / 3600 +

										GameState.getText(7603) + ":" +
										min + GameState.getText(7602));
							else
								bfTime.append(time / 3600 +

										GameState.getText(7603) + ":" + min +

										GameState.getText(7602) + ":" + sec

										+ GameState.getText(7601));
						} else if (time >= 60 && time % 60 == 0) {
							bfTime.append(time / 60 +

									GameState.getText(7602));
						} else if (time >= 60 && time % 60 != 0) {
							int sec = time % 60;
							bfTime.append(time / 60 +

									GameState.getText(7602) + ":" + sec +

									GameState.getText(7601));
						}

						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, bfTime.toString());
					}
					break;

				case 4:
					switch (shopPage) {
					case 3:

						break;

					default:

						if (subType != 0) {
							infoText = GameState
									.getText(infoLineLayouts[0][i][8]);

							drawIfEnabled(g, layer, offsetX, offsetY,
									SpriteDraw.textBuffer, infoText);
						} else if (shopPage == 2) {
							infoText = GameState
									.getText(3108);
							// The 3108 text appears only in state 2, for items with sub-type 0,
							// and only while canSpawn is false.
							if (!canSpawn(detailItem)) {
								drawIfEnabled(g, layer, offsetX, offsetY,
										SpriteDraw.textBuffer, infoText);
							}
						} else
							break;
					}
					break;

				case 5:
					switch (shopPage) {
					case 3:

						break;

					default:

						if (subType != 0) {

							// Sub-types 1 to 3 and 4 to 6 share a text; every other nonzero
							// sub-type gets 3117.
							if (subType == 1 || subType == 2 || subType == 3)
								infoText = GameState
										.getText(3116);

							else if (subType == 4 || subType == 5
									|| subType == 6) {

								infoText = GameState
										.getText(3118);

							} else
								infoText = GameState
										.getText(3117);

							drawIfEnabled(g, layer, offsetX, offsetY,
									SpriteDraw.textBuffer, infoText);
						} else if (shopPage == 2) {
							infoText = GameState
									.getText(3097);
							// detailItem 201 to 204 each pick one level count and a multiplier; for
							// example, warehouseCount 3 with 202 gives 45 as the single format
							// argument.
							if (detailItem == 204) {
								if (!canSpawn(detailItem)) {
									drawIfEnabled(g, layer, offsetX, offsetY,
											SpriteDraw.textBuffer, TextFormat.format(
													infoText, new String[] { ""
															+ (workshopCount * 10) }));
								}
							} else if (detailItem == 202) {
								if (!canSpawn(detailItem)) {
									drawIfEnabled(g, layer, offsetX, offsetY,
											SpriteDraw.textBuffer, TextFormat.format(
													infoText, new String[] { ""
															+ (warehouseCount * 15) }));
								}
							} else if (detailItem == 203) {
								if (!canSpawn(detailItem)) {
									drawIfEnabled(g, layer, offsetX, offsetY,
											SpriteDraw.textBuffer, TextFormat.format(
													infoText, new String[] { ""
															+ (marketCount * 20) }));
								}
							} else if (detailItem == 201) {
								if (!canSpawn(detailItem)) {
									drawIfEnabled(
											g,
											layer,
											offsetX,
											offsetY,
											SpriteDraw.textBuffer,
											TextFormat.format(infoText,
													new String[] { ""
															+ (wellCount * 10) }));
								}
							}
						} else
							break;
						break;
					}
					break;

				case 6:
					if (canSpawn(detailItem)) {
						infoText = " ";
						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
					} else if (shopPage == 2) {
						infoText = " ";
						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
					} else {
						infoText = GameState
								.getText(infoLineLayouts[0][i][8]);
						drawIfEnabled(g, layer, offsetX, offsetY,
								SpriteDraw.textBuffer, infoText);
					}
					break;

				case 7:
					// A spawnable bonus or state 2 blanks this line; otherwise sub-types 1 to 8
					// map to 4181 to 4188, and all others, 0 included, map to 4189.
					if (canSpawn(detailItem))
						infoText = " ";
					else if (shopPage == 2)
						infoText = " ";
					else if (subType == 1)
						infoText = GameState
								.getText(4181);
					else if (subType == 2)
						infoText = GameState
								.getText(4182);
					else if (subType == 3)
						infoText = GameState
								.getText(4183);
					else if (subType == 4)
						infoText = GameState
								.getText(4184);
					else if (subType == 5)
						infoText = GameState
								.getText(4185);
					else if (subType == 6)
						infoText = GameState
								.getText(4186);
					else if (subType == 7)
						infoText = GameState
								.getText(4187);
					else if (subType == 8)
						infoText = GameState
								.getText(4188);
					else
						infoText = GameState
								.getText(4189);
					drawIfEnabled(g, layer, offsetX, offsetY,
							SpriteDraw.textBuffer, infoText);
					break;

				default:

				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws items
	 * 
	 * @param g
	 *            Graphics pointer
	 * @param layer
	 *            the layer id
	 * @param offsetX
	 *            Snap x
	 * @param offsetY
	 *            Snap y
	 * @param structs
	 *            Content arrays
	 */
	private static void drawItems(Graphics g, int layer, int offsetX,
			int offsetY, short[][] structs) {
		String msg = null;

		if (structs == null)
			return;

		if (!changed)
			return;

		// For example, storageCapacity 50 gives 3 slots; the sum is integer division, so 55 also gives
		// 3.
		int slots = (GameState.storageCapacity - 20) / 10;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				// The back button's X (40) shows only while the button (1) shows.
				if (i == 40 && structs[1][18] <= 0)
					break;
				// Entry positions 23, 27 to 29 and 33 to 35 are fixed in the structs layout;
				// moving an entry changes which text it gets.
				if (i == 23) {
					msg = TextFormat.formatNumber(GameState.itemTotal,
							GameState.thousandsSeparator) + "/"
							+ TextFormat.formatNumber(GameState.storageCapacity,
									GameState.thousandsSeparator);
					drawItem(g, layer, offsetX, offsetY, structs[i], msg);
				} else if (i == 33) {
					// Entries 33 to 35 show the slots still free, times 15; for example, 3 slots
					// with counts[39] at 1 gives 30.
					msg = "" + (slots - ItemData.counts[39]) * 15;
					drawItem(g, layer, offsetX, offsetY, structs[i], msg);
				} else if (i == 34) {
					msg = "" + (slots - ItemData.counts[40]) * 15;
					drawItem(g, layer, offsetX, offsetY, structs[i], msg);
				} else if (i == 35) {
					msg = "" + (slots - ItemData.counts[41]) * 15;
					drawItem(g, layer, offsetX, offsetY, structs[i], msg);
				} else {
					// A -1 in field 11 marks an entry that shows the count of the item whose id is
					// in field 13.
					if (structs[i][11] == -1) {
						msg = "" + ItemData.counts[structs[i][13]];
						drawItem(g, layer, offsetX, offsetY, structs[i], msg);
					} else
						drawItem(g, layer, offsetX, offsetY, structs[i], null);
				}

				break;
				
			case 25:
				// Entries 27 to 29 show "count/slots" only when there is more than one slot;
				// otherwise they show "1/1".
				msg = "1/1";
				if(i == 27 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[39], GameState.thousandsSeparator) + "/"
					+ slots;
					drawIfEnabled(g, layer, offsetX, offsetY, structs[i], msg);	
				}else if(i == 28 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[40], GameState.thousandsSeparator) + "/"
					+ slots;
					drawIfEnabled(g, layer, offsetX, offsetY, structs[i], msg);	
				}else if(i == 29 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[41], GameState.thousandsSeparator) + "/"
					+ slots;
				}
				drawIfEnabled(g, layer, offsetX, offsetY, structs[i], msg);	
				break;
				
			case 27: // ICON
				drawIconIfActive(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				drawTextImage(g, layer, offsetX, offsetY, structs[i]);
				break;
			}
		}
	}

	public static int[] valueTable;
	
	private static void drawGuideText(Graphics g, int layer, int offsetX, int offsetY, short[][] structs)
	{

		if (structs == null)
			return;
		
		// Counts calls, including those that draw nothing, but not calls with null structs.
		frameCount++;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				// The text id is the entry's base in field 11 plus the offset held in guideState[1].
				drawItem(g, layer, offsetX, offsetY, structs[i], GameState.getText(structs[i][11] + GameState.guideState[1]));
				break;
			case 27: // ICON
				drawIconIfActive(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				drawTextImage(g, layer, offsetX, offsetY, structs[i]);
				break;
			}
		}
	}
	
	/**
	 * Draws the tutorial guide (layer 15).
	 */
	private static void drawGuide(Graphics g, int layer, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;
		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM

				switch (structs[i][13]) {
				case 0:
					// Menu items of kind 0 appear only in UI mode 2, and kind 1 only in mode 3,
					// and only with a selection index of 0 or more in guideState[13].
					if (2 == GameState.guideState[10]) {
						if (GameState.guideState[13] >= 0) {
							String str = GameState
									.getText(structs[i][11]
											+ GameState.guideState[13]);
							
							
							
							if (12 == GameState.screenState) {							
								
								drawItem(g, layer, offsetX
										+ GameState.guideState[11] +
										 GameState.offsetAdjustX, offsetY
										+ GameState.guideState[12]+
										 GameState.offsetAdjustY, structs[i], str);
							} else if (16 == GameState.screenState) {
								
								
								drawItem(g, layer, offsetX
										+ GameState.guideState[11] +
										 GameState.offsetAdjustX, offsetY
										+ GameState.guideState[12]+
										 GameState.offsetAdjustY, structs[i], str);
							}
						}
					}
					break;

				case 1:
				
				
					if (3 == GameState.guideState[10]) {

						if (GameState.guideState[13] >= 0) {
							
							String str = GameState
									.getText(structs[i][11]
											+ GameState.guideState[13]);

							if (23 == GameState.screenState) {
								drawItem(g, layer, offsetX
										+ GameState.guideState[11], offsetY
										+ GameState.guideState[12], structs[i], str);
							} else {

								
								// Outside screen 23, the item is pulled back by the shift so it
								// follows the shifted view.
								drawItem(g, layer, offsetX
										+ GameState.guideState[11] -
										 GameState.shiftX, offsetY
										+ GameState.guideState[12] -GameState.shiftY, structs[i], str);
							}
						}
					}
					break;

				default:
					if (structs[i][13] == GameState.guideState[10]) {
						drawItem(g, layer, offsetX, offsetY, structs[i], null);
					}
					break;
				}
				break;

			case 27: // ICON
				// A negative field 7 with a field 8 of 0 or more marks a guide icon; field 8 picks
				// the guide step, and all guide icons need guideEnabled.
				if (structs[i][7] < 0 && structs[i][8] >= 0) {
					if (true == GameState.guideEnabled)
						switch (structs[i][8]) {
						case 0:
							if (GameState.guideState[10] == 2) {
								if (12 == GameState.screenState) {

									drawIconIfActive(g, layer, offsetX
											+ GameState.guideState[11] +
											 GameState.offsetAdjustX, offsetY
											+ GameState.guideState[12]+
											 GameState.offsetAdjustY, structs[i]);
								} else if (GameState.lessonStage <= 60 || GameState.guideState[3] == 7|| GameState.guideState[3] == 9|| GameState.guideState[3] == 10||GameState.stepId==31||(GameState.stepId==14&& 33==GameState.guideState[3]))
								{
									drawIconIfActive(g, layer, offsetX
											+ GameState.guideState[11], offsetY
											+ GameState.guideState[12], structs[i]);
								}

							} else {
								// This break leaves the guide switch, so no icon is drawn unless
								// the mode is 4.
								if (!GameState.altPosition
										&& (GameState.guideState[10] != 3 || GameState.stepId == 30))
								{
									if(GameState.guideState[10] == 4)
										drawIconIfActive(g, layer, offsetX+ GameState.guideState[11], offsetY
												+ GameState.guideState[12], structs[i]);
									
									break;
								}
								// With altPosition, the icon uses a fixed place instead of the
								// guideState offsets.
								if (GameState.altPosition)
									drawIconIfActive(g, layer, offsetX + 270,
											offsetY + 70, structs[i]);
								else
									drawIconIfActive(g, layer, offsetX
											+ GameState.guideState[11], offsetY
											+ GameState.guideState[12], structs[i]);
							}
							break;
						case 1:
							if (5 == GameState.guideState[10]) {
								drawIconIfActive(g, layer, offsetX
										+ GameState.guideState[11], offsetY
										+ GameState.guideState[12], structs[i]);
							}

							break;
						case 2:
							if (6 == GameState.guideState[10])
								drawIconIfActive(g, layer, offsetX
										+ GameState.guideState[11], offsetY
										+ GameState.guideState[12], structs[i]);
							break;

						case 3:
							if ((GameState.guideState[10] == 7)
									|| GameState.stepId == 33||
									 GameState.stepId == 23||
									 GameState.stepId == 30)
									{
										// For guideState[3] equal to 32, the overlay layer is drawn
										// and flagged before the icon, so the icon sits on top.
										if(GameState.guideState[3]==32)
											{
												GameState.overlayActive=true;
												SpriteDraw.drawLayer(g,
														1,0,0);
												
													}
									if(GameState.stepId == 33)
									{
										drawIconIfActive(g, layer, offsetX
												+ 208, offsetY + 200, structs[i]);
									}
									else if(GameState.stepId == 23 &&  GameState.lessonStage<71)
									{
										drawIconIfActive(g, layer, offsetX
												+ 200, offsetY + 220, structs[i]);
									}
									else if( GameState.stepId == 30 && 21==GameState.screenState)
									{
										drawIconIfActive(g, layer, offsetX
												+ 220, offsetY + 225, structs[i]);
									}
									else if(GameState.stepId!= 30)
											drawIconIfActive(g, layer, offsetX
													+ GameState.guideState[11], offsetY
													+ GameState.guideState[12], structs[i]);
									}
							break;
							
						case 4:
							if((GameState.guideState[10] == 1))
							{
								if(GameState.guideState[3]==32)
								{
									GameState.overlayActive=true;
									SpriteDraw.drawLayer(g,
											1,0,0);
									
								}
								
								
								if((32==GameState.screenState || 36==GameState.screenState ||  37==GameState.screenState))
									drawIconIfActive(g, layer, offsetX
											+ GameState.guideState[11], offsetY
											+ GameState.guideState[12], structs[i]);
							}
							
							break;
						default:

							break;
						}

				} else {
					// Icons outside the guide are drawn only when guideState[7] is 1.
					if (1 == GameState.guideState[7])
						drawIconIfActive(g, layer, offsetX,
								offsetY, structs[i]);
				}

				break;

			}
		}
	}
	
	
	
	
	/**
	 * draws buttons for the menu
	 */
	private static void drawButtons(Graphics g, int layer, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				short[] item = structs[i];
				if (item != null) {
					try {
						switch (item[13]) {
						case 0:
							// Items of kind 0 stay hidden until featureUnlocked.
							if (GameState.featureUnlocked)
								drawItem(g, layer, offsetX, offsetY, item, null);
							break;
						default:
							drawItem(g, layer, offsetX, offsetY, item, null);
							break;
						}
					} catch (Exception ex) {
					}
				}
				
				break;

			case 27: // ICON
				drawIconIfActive(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				// Sprites with tag 8 are drawn only in extended mode while the menu is unlocked,
				// and skip all the per-clip rules below.
				if (8 == structs[i][16]) {
					if (GameState.extendedMode && !GameState.menuLocked)
						drawTextImage(g, layer, offsetX, offsetY,
								structs[i]);
					break;
				}

				if (GameState.extendedMode) {
					if (layer == 20) {
						if (popupOpen && i == 11) {
						} else if (i == 12) {
						} else if (!GameState.featureUnlocked && i == 9) {
						} else if (!hasReachedLimit() && i == 4) {
						} else {
							// The notice sprite at this index is never drawn itself; a "!" is
							// drawn in its frame when a slot is free, and nothing at all
							// otherwise.
							if (hasReachedLimit() && i == 4) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 4) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (layer == 34) {
						if (popupOpen && i == 1) {
						} else if (!GameState.featureUnlocked && i == 3) {
						} else if (!hasReachedLimit() && i == 9) {
						} else {
							if (hasReachedLimit() && i == 9) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 9) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}

						}
					} else if (layer == 35) {
						if (popupOpen && i == 2) {
						} else if (!GameState.featureUnlocked && i == 4) {
						} else if (!hasReachedLimit() && i == 6) {
						} else {
							if (hasReachedLimit() && i == 6) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 6) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}
						}
					}
				} else {
					// Outside extended mode, popupOpen is ignored for clips 20 and 34 but still
					// applies to clip 35.
					if (layer == 20) {
						if (!GameState.featureUnlocked && i == 9) {
						} else if (!hasReachedLimit() && i == 4) {
						} else {
							if (hasReachedLimit() && i == 4) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 4) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (layer == 34) {
						if (!GameState.featureUnlocked && i == 3) {
						} else if (!hasReachedLimit() && i == 9) {
						} else {
							if (hasReachedLimit() && i == 9) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 9) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (layer == 35) {
						if (popupOpen && i == 2) {
						} else if (!GameState.featureUnlocked && i == 4) {
						} else if (!hasReachedLimit() && i == 6) {
						} else {
							if (hasReachedLimit() && i == 6) {

								drawTextImageFrame(g, layer, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 6) {
								drawTextImage(g, layer, offsetX,
										offsetY, structs[i]);
							}
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * draws a screen's entries
	 */
	private static void drawScreen(Graphics g, int layer, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;

		// Nothing is drawn while changed is false.
		if (!changed)
			return;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 21: // BUTTON
				drawLine(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 22: // SCREEN
				drawOutline(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 23: // BLOCK
				drawBlock(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				switch (structs[i][13]) {

				case 1:
					// Kind 1 items stand for the painter's content, which is drawn and then pushed
					// to the 320 by 240 area.
					GameState.world.paint(g);
					TextFormat.drawArea(TextFormat.graphics, 0,
							0, TextFormat.screenWidth, TextFormat.screenHeight, true);
					break;
				default:
					drawItem(g, layer, offsetX, offsetY, structs[i], null);
					break;
				}
				break;

			case 27: // ICON

				// Icons tagged 4 are hidden while nothing is pending.
				if (4 == structs[i][16] && GameState.pendingCount <= 0) {
					break;
				}
				drawIconIfActive(g, layer, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE

				// Only sprites tagged 12 are drawn on screens.
				if (12 == structs[i][16]) {
					drawTextImage(g, layer, offsetX, offsetY, structs[i]);
				}
				break;
			}

		}
	}

	/**
	 * -1 marks an empty slot; resetting after release keeps a second call from releasing the same
	 * entry again.
	 */
	/**
	 * Takes one reference on sheet for the upgrade recipe and keeps it in the first free entry of
	 * recipeSheets, so that clearRecipeSlot or clearRecipeItems gives it back later.
	 */
	static void addRecipeItem(int sheet) {
		for (int h = 0; h < recipeSheets.length; h++) {
			if (recipeSheets[h] == -1) {
				if (null == sprites[sheet][0]) {
					getEntry(sheet);
				} else {
					spriteRefCounts[sheet]++;
				}
				recipeSheets[h] = sheet;
				return;
			}
		}
	}

	/** Gives back the sheet held in recipe entry k and frees the entry. */
	static void clearRecipeSlot(int k) {
		if (recipeSheets[k] != -1) {
			releaseEntry(recipeSheets[k]);
			recipeSheets[k] = -1;
		}
	}

	/**
	 * Collects the finished product of production slot i of the current building: the item goes
	 * to the stock, keeping itemTotal equal to the sum of counts, and the slot is emptied.
	 */
	static void collectSlot(int i) {
		Character current = Game.current;
		int item = current.slotItems[i];
		if (item < 0) {
			return;
		}
		ItemData.counts[item]++;
		GameState.itemTotal++;
		current.slotItems[i] = -1;
		current.progress[i] = 0;
		current.durations[i] = 0;
	}

	/**
	 * Set when a tap on an item of the production screen should show its info panel; see
	 * GameScreens.selectItem.
	 */
	static boolean itemLocked = false;

	public static void clearRecipeItems() {
		for (int h = 0; h < recipeSheets.length; h++) {
			if(recipeSheets[ h ] != -1)
			{
				releaseEntry(recipeSheets[h]);
				recipeSheets[h] = -1;
				
			}
		}
	}

	/**
	 * Resets both tables to -1, then records one row/column pair for each of the 56 entries whose
	 * unlock level matches; levelItemCount ends as the number of matches.
	 */
	public static void fillSlotIndex(int level) {
		for (int idx = 0; idx < levelItemFrames.length; idx++) {
			levelItemFrames[idx] = -1;
		}

		for (int j = 0; j < GameState.slotSheets.length; j++) {
			GameState.slotSheets[j] = -1;
		}

		// Number of entries found for the given level
		int slots = 0;

		for (int i = 0; i < 56; i++) {
			int unlockLevel = ItemData.itemInfo[i][3];

			if (level == unlockLevel) {
				int value = ItemData.itemInfo[i][2];

				if (GameState.slotSheets[slots] == -1) {
					// The value is split into a row below 9 and a column starting at 21; for
					// example, 20 gives row 2, column 23.
					int row = (value % 9);
					int col = (value / 9) + 21;

					GameState.slotSheets[slots] = col;
					SpriteDraw.levelItemFrames[slots] = row;
				}
				slots++;
			}
		}

		SpriteDraw.levelItemCount = slots;
	}

   /**
    * Draws rows keyed by the type code in row[0], and unknown codes are skipped. Nothing is drawn
    * while rows is null or changed is false.
    */
   private static void drawBasicEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               // Icons with row[5] 0x25 are drawn even after finished; other icons whose row[16]
               // is 4 are hidden once finished is set.
               if(0x25 == rows[i][5])
               {
                  drawIconIfActive(g, layout, x, y, rows[i]);
                  break;
               }
               if((0x04 == rows[i][16])&&(false != finished))
                  break;
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               switch(rows[i][16])
               {
                  case 0x00:
                  case 0x01:
                  case 0x02:
                     // row[16] indexes Data.slotHasSave and Data.slotLevels directly, and only 0–2 reach
                     // here. A set flag formats text row[24] with the value; an unset flag shows
                     // text 7177.
                     if(true == Data.slotHasSave[rows[i][16]])
                     {
                        drawTextImageFrame(g, layout, x, y, rows[i], 0x29,
                              0, -1, TextFormat.format(GameState.getText(rows[i][24]),
                              new String[] {String.valueOf(Data.slotLevels[rows[i][16]])}));
                     }
                     else
                     {
                        drawTextImageFrame(g, layout, x, y, rows[i], -1, -1, -1,
                              GameState.getText(7177));
                     }
                     break;

                  case 0x04:
                     if(false == finished)
                        drawTextImage(g, layout, x, y, rows[i]);
                     break;

                  default:
                     if(false == finished)
                        drawTextImage(g, layout, x, y, rows[i]);
                     break;
               }
            default:
               break;
         }
      }
   }

   /**
    * Like drawBasicEntries, but columns 0 and 1 follow GameState.soundOn and musicOn. While an option is not
    * true its fixed text is shown, and once true the default sprite is drawn.
    */
   private static void drawStatusEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               if(0x25 == rows[i][5])
               {
                  drawIconIfActive(g, layout, x, y, rows[i]);
                  break;
               }
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               switch(rows[i][16])
               {
                  case 0x00:
                     if(true != GameState.soundOn)
                        drawTextImageFrame(g, layout, x, y, rows[i], -1, 14, 2, GameState.getText(7186));
                     else
                        drawTextImage(g, layout, x, y, rows[i]);
                     break;

                  case 0x01:
                     if(true != GameState.musicOn)
                        drawTextImageFrame(g, layout, x, y, rows[i], -1, 13, 2, GameState.getText(7188));
                     else
                        drawTextImage(g, layout, x, y, rows[i]);
                     break;

                  case 0x03:
                     drawTextImage(g, layout, x, y, rows[i]);
                     break;

                  default:
                     drawTextImage(g, layout, x, y, rows[i]);
                     break;
               }

            default:
               break;
         }
      }
   }

   /**
    * Draws only when changed and popupOpen are both set and popupButtons is non-zero; otherwise the
    * cells below are left as they are.
    */
   private static void drawOverlayEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if (rows == null)
         return;

      if (!changed)
         return;

      if (!popupOpen)
         return;

      if (popupButtons == 0)
         return;

      // All five cells are cleared before the loop, so each pass starts with them off and only
      // rows 1 and 4 below can turn some back on; without this a cell set on an earlier pass would
      // stay set.
      setCell(layout, 5, FIELD_ICON_SHOWN, 0);
      setCell(layout, 8, FIELD_ICON_SHOWN, 0);
      setCell(layout, 7, FIELD_ICON_SHOWN, 0);
      setCell(layout, 9, FIELD_TEXT_SHOWN, 0);
      setCell(layout, 10, FIELD_TEXT_SHOWN, 0);

      rowCount = rows.length;

      for (int i = 0; i < rowCount; ++i)
      {
         switch (rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // Item text depends on row position: row 3 gets messageText, row 6 gets popupTitle
               // and row 10 the unit count. Reordering the rows moves these texts.
               if( i == 3 )
                  drawItem(g, layout, x, y, rows[i], messageText);
               else if( i == 6 )
                  drawItem(g, layout, x, y, rows[i], popupTitle);
               else if( i == 10 )
                  drawItem(g, layout, x, y, rows[i], String.valueOf(Data.unitCount));
               else
                  drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               // Which row is shown depends on its position and on popupButtons: rows 1 and 2 are
               // skipped when popupButtons is 1, and row 4 is drawn only when it is 1, so the two
               // groups never show together.
               if( i == 1 )
               {
                  if( popupButtons == 1 )
                     break;

                  // Phase 1 shows lives with cell (5,18) on; otherwise popupReason 6 shows
                  // goodsPrice with cell (8,18) on; in every other case both cells are off and
                  // the row's default sprite is drawn.
                  if( Data.stats.phase == 1 )
                  {
                     setCell(layout, 5, FIELD_ICON_SHOWN, 1);
                     setCell(layout, 8, FIELD_ICON_SHOWN, 0);

                     drawTextImageFrame(g, layout, x, y, rows[i], -1, -1, -1, Integer.toString(Game.lives));
                     break;
                  }
                  else if( popupReason == 6 )
                  {
                     setCell(layout, 5, FIELD_ICON_SHOWN, 0);
                     setCell(layout, 8, FIELD_ICON_SHOWN, 1);

                     drawTextImageFrame(g, layout, x, y, rows[i], -1, -1, -1, Integer.toString(goodsPrice));
                     break;
                  }
                  else
                  {
                     setCell(layout, 8, FIELD_ICON_SHOWN, 0);
                     setCell(layout, 5, FIELD_ICON_SHOWN, 0);
                  }

                  drawTextImage(g, layout, x, y, rows[i]);
               }
               else if( i == 2 )
               {
                  if( popupButtons == 1 )
                     break;

                  drawTextImage(g, layout, x, y, rows[i]);
               }
               else if( i == 4 )
               {
                  if( popupButtons != 1 )
                     break;

                  // These cells are turned on only when units exist and rank is 1.
                  if( (Data.unitCount != 0) && (Data.rank == 1) )
                  {
                     setCell(24, 7, FIELD_ICON_SHOWN, 1);
                     setCell(24, 9, FIELD_TEXT_SHOWN, 1);
                     setCell(24, 10, FIELD_TEXT_SHOWN, 1);
                  }

                  drawTextImage(g, layout, x, y, rows[i]);
               }
               break;

            default:
               break;
         }
      }
   }

   /**
    * Unlike most draw methods here, this one does not check changed, so it draws on every call.
    */
   private static void drawIconEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawLine(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawOutline(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // A non-negative column 13 shows that record of the shown level; a negative one
               // falls back to the row's own text.
               if(rows[i][13] >= 0)
               {
                  drawItem(g, layout, x, y, rows[i], String.valueOf(Level.records[Level.shownLevel][rows[i][13]]));
               }
               else
                  drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               // A non-negative row[16] draws a frame from the shown level's picture sheet. The value -10
               // hides the row, and other negatives draw the icon.
               if(rows[i][16] >= 0)
                  drawSpriteFrame(g, layout, x, y, rows[i], Level.pictureSlot(
                        Level.shownLevel), rows[i][16], -1);
               else if(rows[i][16] != -10)
                  drawIconIfActive(g, layout, x, y, rows[i]);
               break;
         }
      }
   }

   private static void drawScrollEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawLine(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawOutline(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               {
                  short column = rows[i][13];
                  // levelListStart shifts every layer index in this method, and only indices below 0x0f
                  // (15) are drawn. For example, row[14] = 3 with levelListStart 10 gives 13 and is drawn;
                  // with levelListStart 12 it gives 15 and is skipped.
                  int levelIdx = rows[i][14] + levelListStart;

                  if(column < 0)
                     drawItem(g, layout, x, y, rows[i], null);
                  else if(levelIdx < 0x0f)
                     drawItem(g, layout, x + levelShiftX, y, rows[i], null);
               }
               break;

            case 0x19:
               {
                  short column = rows[i][13];
                  int levelIdx = rows[i][14] + levelListStart;

                  // This box is drawn before the row's text, so the text lands on top of it.
                  if((7 == column)&&(0 == rows[i][14]))
                     TextFormat.fillRect(g, 60, 50, 208, 170, true);

                  if(levelIdx < 0x0f)
                  {
                     String str = null;

                     // Columns 0–3 read a tile value at Level.records[levelIdx][column], and
                     // columns 4–6 read fields 10–12 of the level entry. Any other column leaves
                     // str null.
                     if((column >= 0)&&(column <= 3))
                        str = String.valueOf(Level.records[levelIdx][
                              column]);
                     else if((column >= 4)&&(column <= 6))
                     {
                        int bonusLife = Level.levelData.entries[levelIdx][10];
                        int bonusItem = Level.levelData.entries[levelIdx][11];
                        int bonusCash = Level.levelData.entries[levelIdx][12];

                        if(4 == column)
                           str = String.valueOf(bonusLife);
                        else if(5 == column)
                           str = String.valueOf(bonusItem);
                        else if(6 == column)
                           str = String.valueOf(bonusCash);
                     }

                     // Rows with column 6 draw no text.
                     if(6 != column)
                        drawIfEnabled(g, layout, x + levelShiftX, y,
                           rows[i], str);
                  }

                  // This box is drawn after the row's text, so anything it paints covers that
                  // text.
                  if((3 == column)&&(5 == rows[i][14]))
                     TextFormat.fillRect(g, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
               }
               break;

            case 0x1b:
               {
                  short column = rows[i][16];
                  int levelIdx = rows[i][17] + levelListStart;
                  switch (rows[i][5])
                  {
                     case 0x0c:
                        drawIconIfActive(g, layout, x, y, rows[i]);
                        break;

                     case 0x26:
                        switch(rows[i][7])
                        {
                           case 0x0a:
                              // With levelListStart 0 the plain icon is drawn, and with any other levelListStart
                              // sprite 0x08 is drawn.
                              if(0 == levelListStart)
                                 drawIconIfActive(g, layout, x, y, rows[i]);
                              else
                                 drawSprite(g, layout, x, y, rows[i], 0x08);
                              break;

                           case 0x0b:
                              // This switches to the plain icon once three more indices would
                              // reach 15. For example, row[17] = 2 with levelListStart 10 gives 12 + 3 =
                              // 15, so the plain icon is drawn.
                              if((levelIdx + 3) >= 0x0f)
                                 drawIconIfActive(g, layout, x, y, rows[i]);
                              else
                                 drawSprite(g, layout, x, y, rows[i], 0x09);
                              break;

                           default:
                              drawIconIfActive(g, layout, x, y, rows[i]);
                              break;
                        }
                        break;

                     default:
                        if(levelIdx < 0x0f)
                        {
                           // Columns 0–3 use frame 0x15 + levelIdx, so levelIdx 2 gives 0x17.
                           // Column 6 draws nothing, and other columns draw the row's icon. All
                           // of these are shifted right by levelShiftX.
                           if((column >= 0)&&(column <= 3))
                              drawSpriteFrame(g, layout, x + levelShiftX,
                                 y, rows[i], 0x15 + levelIdx, column, -1);
                           else if(column != 6)
                              drawIconIfActive(g, layout, x + levelShiftX, y,
                                 rows[i]);
                        }
                  }
               }
         }
      }
   }

   private static void drawBonusEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawLine(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawOutline(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x19:
               if(rows[i][13] == 0)
               {
                  // bonusLevel selects the level entry, and fields 10 and 11 are read from it. Only
                  // positive values count, so with both at zero or below this row draws nothing.
                  int bonusLife = Level.levelData.entries[bonusLevel][10];
                  int bonusItem = Level.levelData.entries[bonusLevel][11];
                  int numBonus = 0;
                  int bonusAmounts[] = new int[3];

                  if(bonusLife > 0)
                     bonusAmounts[numBonus++] = bonusLife;
                  if(bonusItem > 0)
                     bonusAmounts[numBonus++] = bonusItem;

                  // One bonus is drawn at x; two are drawn at x - 25 and x + 25, with the field-10
                  // value always on the left.
                  if(numBonus == 1)
                  {
                     drawIfEnabled(g, layout, x, y, rows[i],
                           "+ " + bonusAmounts[0]);
                  }
                  else if(numBonus == 2)
                  {
                     drawIfEnabled(g, layout, x - 0x19, y, rows[i],
                           "+" + bonusAmounts[0]);
                     drawIfEnabled(g, layout, x + 0x19, y, rows[i],
                           "+" + bonusAmounts[1]);
                  }
               }
               break;

            case 0x1b:
               if((rows[i][5] == 0x26)&&(rows[i][7] == 0x2e))
               {
                  int bonusLife = Level.levelData.entries[bonusLevel][10];
                  int bonusItem = Level.levelData.entries[bonusLevel][11];
                  int numBonus = 0;
                  int bonusType[] = new int[3];

                  // Sprite 0x31 marks the field-10 bonus and 0x2e the field-11 bonus, and they are
                  // placed left to right in that order.
                  if(bonusLife > 0)
                     bonusType[numBonus++] = 0x31;
                  if(bonusItem > 0)
                     bonusType[numBonus++] = 0x2e;

                  if(numBonus == 1)
                  {
                     drawSprite(g, layout, x, y, rows[i],
                           bonusType[0]);
                  }
                  else if(numBonus == 2)
                  {
                     drawSprite(g, layout, x - 0x19, y, rows[i],
                           bonusType[0]);
                     drawSprite(g, layout, x + 0x19, y, rows[i],
                           bonusType[1]);
                  }
               }
               else if((rows[i][5] == 0x26)&&(rows[i][7] == 0x19))
               {
                  int bonusLife = Level.levelData.entries[bonusLevel][10];
                  int bonusItem = Level.levelData.entries[bonusLevel][11];
                  int numBonus = 0;
                  int bonusType[] = new int[3];

                  if(bonusLife > 0)
                     bonusType[numBonus++] = 0x30;
                  if(bonusItem > 0)
                     bonusType[numBonus++] = 0x2e;

                  // This branch draws the row's own frame once or twice, depending only on how
                  // many bonuses are positive.
                  if(numBonus == 1)
                  {
                     drawSpriteFrame(g, layout, x, y, rows[i],
                           0x26, 0x19, -1);
                  }
                  else if(numBonus == 2)
                  {
                     drawSpriteFrame(g, layout, x - 0x19, y, rows[i],
                           0x26, 0x19, -1);
                     drawSpriteFrame(g, layout, x + 0x19, y, rows[i],
                           0x26, 0x19, -1);
                  }
               }
               else
                  drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               drawTextImage(g, layout, x, y, rows[i]);

            default:
               break;
         }
      }
   }

   /**
    * Does not check changed, so it draws on every call.
    */
   private static void drawAchievementEntries(Graphics g, int layout, int x, int y, short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // Item rows are drawn only while levelIndex is below 0x11 (17).
               if(levelIndex < 0x11)
               {
                  // Column 4 shows "1/N" where N = itemTypes.length / 2 + 1; 10 types give "1/6".
                  if(rows[i][13] == 4)
                     drawItem(g, layout, x, y, rows[i], String.valueOf(1) +
                        "/" + String.valueOf(ItemData.counters.length/2 + 1));
                  else
                     drawItem(g, layout, x, y, rows[i], null);
               }
               break;

            case 0x1b:
               if((0x26 == rows[i][5])&&(0x2b == rows[i][7])&&
                  (false == Game.achievementsComplete()))
                  drawSprite(g, layout, x, y, rows[i], 0x2c);
               else if((0x26 == rows[i][5])&&(0x4c == rows[i][7])&&
                  (false == Game.achievementsComplete()))
                  drawSprite(g, layout, x, y, rows[i], 0x4d);
               else if((0x04 == rows[i][5])&&(0x35 == rows[i][7]))
               {
                  // rowBase + row[16] is looked up through Items.itemIndex. Results at or past the
                  // end of Items.itemTypes draw nothing.
                  int displayIdx = rowBase + rows[i][16];
                  int achievement = ItemData.order[displayIdx];

                  if(achievement < ItemData.counters.length)
                  {
                     int singleTierOffset = 0;

                     // When item stats 2 and 4 are both zero the sprite moves 4 further. For
                     // example, type column 1 = 1 gives 0x35 + 4 + 1 = 0x3a.
                     if((ItemData.limits[achievement][2] == 0)&&
                        (ItemData.limits[achievement][4] == 0))
                        singleTierOffset = 4;

                     drawSprite(g, layout, x, y, rows[i],
                           0x35 + singleTierOffset + ItemData.counters[achievement][1]);
                  }
               }
               else
                  drawLimitElement(g, layout, x, y, rows[i]);
               break;

            case 0x1d:
               {
                  int displayIdx = rowBase + rows[i][13];
                  int achievement = ItemData.order[displayIdx];

                  if(achievement < ItemData.counters.length)
                  {
                     int gemReward;
                     int maxVal;

                     // Type column 1 picks which stat pair is used: 0 uses stats 1/0, 1 uses stats
                     // 3/2, and anything else uses stats 5/4, where the second of each pair is the
                     // maximum.
                     if(ItemData.counters[achievement][1] == 0)
                     {
                        gemReward = ItemData.limits[achievement][1];
                        maxVal = ItemData.limits[achievement][0];
                     }
                     else if(ItemData.counters[achievement][1] == 1)
                     {
                        gemReward = ItemData.limits[achievement][3];
                        maxVal = ItemData.limits[achievement][2];
                     }
                     else
                     {
                        gemReward = ItemData.limits[achievement][5];
                        maxVal = ItemData.limits[achievement][4];
                     }

                     int curVal = ItemData.counters[achievement][0];
                     int tier = ItemData.counters[achievement][1];
                     String str = " ";

                     // row[16] picks the text. 0 is the looked-up name, 1 is text 10272 + achievement,
                     // 2 is the stat value, 3 is progress and 4 is text 7412. Any other value
                     // shows "/".
                     if(rows[i][16] == 0)
                        str = achievementName(achievement);
                     else if(rows[i][16] == 1)
                        str = GameState.getText(achievement + 10272);
                     else if(rows[i][16] == 2)
                     {
                        if((tier <=2)&&(maxVal != 0))
                           str = " "+String.valueOf(gemReward);
                        else
                           str = " ";
                     }
                     else if(rows[i][16] == 3)
                     {
                        // Progress shows "cur / max", such as "3 / 5", until cur reaches max, and
                        // then shows text 7393. A zero max, or a tier above 2, shows text
                        // 7278 instead.
                        if((tier <=2)&&(maxVal != 0))
                        {
                           if(curVal >= maxVal)
                              str = GameState.getText(7393);
                           else
                              str = String.valueOf(curVal) + " / " + maxVal;
                        }
                        else
                           str = GameState.getText(7278);
                     }
                     else if(rows[i][16] == 4)
                     {
                        if((tier <=2)&&(maxVal != 0))
                           str = GameState.getText(7412);
                        else
                           str = " ";
                     }
                     else
                        str = "/";

                     drawItem(g, layout, x, y, rows[i], str);
                  }
               }
               break;
         }
      }
   }

   /**
    * Does not check changed. The slot is found as Data.baseIndex plus a row column, and slotData
    * field 1 holds its kind, 1–4.
    */
   private static void drawDetailEntries(Graphics g, int layout, int x, int y, short[][] rows)
   {
      int rowCount;
      String str;

      if(rows == null)
         return;

      rowCount = rows.length;

      // keeps its value between rows when a row sets no text
      str = " ";
      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               {
                  int slotIdx = Data.baseIndex + rows[i][16];
                  int slotType;
                  int spriteOff = 0;
                  short slotColumn = rows[i][16];

                  // Rows 4, 7, 9 and 11 are special by position. Row 7 draws only for slot kinds 1
                  // or 3, row 11 only for kind 2, and row 9 only for kind 1. All other rows draw
                  // the action sprite.
                  if(i == 4)
                  {
                     slotType = Data.slotData[slotIdx][0];

                     // For kind 1 the sprite moves by itemInfo field 30 of the slot's type, added
                     // to the base 4.
                     if(Data.slotData[slotIdx][1] == 1)
                        spriteOff = ItemData.itemInfo[slotType][30];

                     if((slotColumn == 1)&&(Data.slotData[1][1] == 0))
                        ;
                     else
                        drawSprite(g, layout, x, y, rows[i], spriteOff + 4);
                  }
                  else if(i == 7)
                  {
                     if((Data.slotData[slotIdx][1] != 1)&&(Data.slotData[slotIdx][1] != 3))
                        ;
                     else
                        drawIconIfActive(g, layout, x, y, rows[i]);
                  }
                  else if(i == 11)
                  {
                     if(Data.slotData[slotIdx][1] == 2)
                        drawIconIfActive(g, layout, x, y, rows[i]);
                  }
                  else if((i == 9)&&(Data.slotData[slotIdx][1] != 1))
                     ;
                  else
                     drawLimitElement(g, layout, x, y, rows[i]);
               }
               break;

            case 0x1d:
               {
                  int slotIdx = Data.baseIndex + rows[i][13];
                  int slotType = Data.slotData[slotIdx][0];

                  // Column 0 gives a heading per slot kind. For kind 3 the heading also depends on
                  // slotType 1–7, and any other slotType gives a blank.
                  if(rows[i][16] == 0)
                  {
                     if(Data.slotData[slotIdx][1] == 1)
                        str = GameState.getText(13337);
                     else if(Data.slotData[slotIdx][1] == 2)
                        str = GameState.getText(13336);
                     else if(Data.slotData[slotIdx][1] == 3)
                     {
                        String itemTitle = " ";

                        if(slotType == 1) itemTitle = GameState.getText(13335);
                        else if(slotType == 2) itemTitle = GameState.getText(13332);
                        else if(slotType == 3) itemTitle = GameState.getText(13331);
                        else if(slotType == 4) itemTitle = GameState.getText(13329);
                        else if(slotType == 5) itemTitle = GameState.getText(13330);
                        else if(slotType == 6) itemTitle = GameState.getText(13334);
                        else if(slotType == 7) itemTitle = GameState.getText(13333);

                        str = itemTitle;
                     }
                     else if(Data.slotData[slotIdx][1] == 4)
                        str = GameState.getText(13328);
                  }

                  // Columns 1–3 fill the details per kind. Kind 1 shows name, field 28 and field
                  // 27 of itemInfo; kinds 2 and 3 show slot field 2. A slot kind outside 1–4
                  // resets the text to a blank.
                  if(Data.slotData[slotIdx][1] == 1)
                  {
                     if(rows[i][16] == 1)
                     {
                        str = GameState.getText(13322) + " " + GameState.getText(slotType);
                     }
                     else if(rows[i][16] == 2)
                     {
                        str = ""+ItemData.itemInfo[slotType][28];
                     }
                     else if(rows[i][16] == 3)
                     {
                        str = ""+ItemData.itemInfo[slotType][27];
                     }
                  }
                  else if(Data.slotData[slotIdx][1] == 2)
                  {
                     if(rows[i][16] == 1)
                        str = GameState.getText(13323) + " " +
                           achievementName(slotType);
                     else if(rows[i][16] == 2)
                        str = String.valueOf(Data.slotData[slotIdx][2]);
                     else if(rows[i][16] == 3)
                        str = " ";
                  }
                  else if(Data.slotData[slotIdx][1] == 3)
                  {
                     if(rows[i][16] == 1)
                     {
                        String itemTitle = " ";

                        if(slotType == 1) itemTitle = GameState.getText(13327);
                        else if(slotType == 2) itemTitle = GameState.getText(13321);
                        else if(slotType == 3) itemTitle = GameState.getText(13320);
                        else if(slotType == 4) itemTitle = GameState.getText(13318);
                        else if(slotType == 5) itemTitle = GameState.getText(13319);
                        else if(slotType == 6) itemTitle = GameState.getText(13326);
                        else if(slotType == 7) itemTitle = GameState.getText(13325);

                        str = itemTitle;
                     }
                     else if(rows[i][16] == 2)
                     {
                        str = String.valueOf(Data.slotData[slotIdx][2]);
                     }
                     else if(rows[i][16] == 3)
                     {
                        str = " ";
                     }
                  }
                  else if(Data.slotData[slotIdx][1] == 4)
                  {
                     if(rows[i][16] == 1)
                     {
                        str = TextFormat.format(GameState.getText(13312), new String[] { "" + slotIdx });
                     }
                     else if(rows[i][16] == 2)
                     {
                        str = " ";
                     }
                     else if(rows[i][16] == 3)
                     {
                        str = " ";
                     }
                  }
                  else
                     str = " ";
               }
               drawItem(g, layout, x, y, rows[i], str);
               break;
         }
      }
   }
   /**
    * Holds each value 0–7 exactly once.
    */
   private static int[] DIAL_TABLE = {0,1,2,3,5,7,6,4};
   private static short[] DESPAWN_TABLE;
   private static int currentTime;
   private static int finalTime;
   private static int doubleTime;
   private static int[] keyVisualData;
   private static short[] basicInfoData;
   private static int[] rbSwitchTable;

    /**
     * Draws each row of rows by its type code in element 0: 23 is a filled block, 24 an item, 25 a
     * text value, and 27 a sprite or icon. Other codes draw nothing, and a null rows returns at
     * once.
     */
    private static void drawRowItems(Graphics graphics, int entity, int x, int y, short[][] rows)
    {
        if (rows == null) {
            return;
        }

        int shopGroup = Game.current.group;
        Character character = Game.current;
        for (int i2 = 0; i2 < rows.length; i2++) {
            switch (rows[i2][0]) {
                case 23:
                    drawBlock(graphics, entity, x, y, rows[i2]);
                    break;
                case 24:
                    if (GameState.screenState == 30) {
                        String label = null;
                        // Rows are matched by array identity against entityData[entity][n], not by
                        // content, so a copied row with equal values will never match.
                        if (rows[i2] == entityData[entity][46]) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.upgradeLevel + 1).toString();
                        } else if (rows[i2] == entityData[entity][47]) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.upgradeLevel + 2).toString();
                        } else if (rows[i2] == entityData[entity][3]) {
                            label = buildingName(Game.current.typeId);
                        } else if (rows[i2] == entityData[entity][48] && shopGroup != 2 && shopGroup != 3) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.upgradeLevel + 1).toString();
                        }
                        drawItem(graphics, entity, x, y, rows[i2], label);
                    } else if (GameState.screenState == 33) {
                        if (rows[i2] == entityData[entity][7]) {
                            // d is the time remaining. Row 7 is drawn in the practice-mode cases
                            // or when 30000 or less remains, and is skipped otherwise.
                            long d = Game.current.durations[0] - Game.current.progress[0];
                            if ((GameState.practiceMode && (Game.current.typeId == 0 || Game.current.typeId == 1 || isBitSet(GameState.flagBits, 1))) || d < 30001) {
                                drawItem(graphics, entity, x, y, rows[i2], null);
                            }
                        } else if (rows[i2] == entityData[entity][9]) {
                            // Row 9, "tap elsewhere to close", shows only where that tap closes:
                            // outside the tutorial.
                            if (!GameState.tutorialMode) {
                                drawItem(graphics, entity, x, y, rows[i2], null);
                            }
                        } else {
                            drawItem(graphics, entity, x, y, rows[i2], null);
                        }
                    } else {
                        drawItem(graphics, entity, x, y, rows[i2], null);
                    }
                    break;
                case 25:
                    if (GameState.screenState == 30) {
                        int amount = -1;
                        boolean showPlus = false;
                        boolean valueOnly    = false;

                        // amount stays -1 for any row not matched below, and that -1 is still
                        // formatted and drawn.
                        if (rows[i2] == entityData[entity][28] || rows[i2] == entityData[entity][21]) {
                            amount = ItemData.trade[5];
                        } else if (rows[i2] == entityData[entity][35]) {
                            amount = ItemData.trade[7];
                        } else if (rows[i2] == entityData[entity][12]) {
                            amount = ItemData.trade[1];
                            showPlus = true;
                        } else if (rows[i2] == entityData[entity][13]) {
                            amount = ItemData.trade[10];
                            showPlus = true;
                        } else if (rows[i2] == entityData[entity][14]) {
                            amount = 1;
                            showPlus = true;
                        } else if (rows[i2] == entityData[entity][8]) {
                            amount = ItemData.trade[3];
                            showPlus = true;
                        } else if (rows[i2] == entityData[entity][31] || rows[i2] == entityData[entity][38] || rows[i2] == entityData[entity][24]) {
                            valueOnly = true;
                            switch (i2) {
                                case 24:
                                    amount = (ItemData.trade[5] - ItemData.counts[ItemData.trade[4]]) * ItemData.records[ItemData.trade[4]][23];
                                    break;
                                case 31:
                                    amount = (ItemData.trade[5] - ItemData.counts[ItemData.trade[4]]) * ItemData.records[ItemData.trade[4]][23];
                                    break;
                                case 38:
                                    if (!SpriteDraw.oneIngredient) {
                                        amount = (ItemData.trade[7] - ItemData.counts[ItemData.trade[6]]) * ItemData.records[ItemData.trade[6]][23];
                                    }
                                    break;
                            }
                        }
                        String buffer = "";
                        // When values[6] is -1, tiers 0 and 1 take the single-value branch, which
                        // reads only values[4].
                        boolean noSecondIngredient = ItemData.trade[6] == -1;
                        // On screen 30, the trade state decides which fields setCell changes. The calls
                        // run every time a type-25 row is drawn, so the cell data is rewritten on
                        // every such row and frame, not once.
                        switch (getTradeState()) {
                            case 0:
                                if (!noSecondIngredient) {
                                    if (rows[i2] == entityData[entity][28]) {
                                        buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                    }
                                    if (rows[i2] == entityData[entity][35]) {
                                        buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                    }
                                } else {
                                    if (rows[i2] == entityData[entity][21]) {
                                        buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                    }
                                }
                                break;
                            case 1:
                                if (!noSecondIngredient) {
                                    setCell(entity, 32, FIELD_ICON_SHOWN, 1);
                                    setCell(entity, 39, FIELD_ICON_SHOWN, 1);
                                    if (rows[i2] == entityData[entity][28]) {
                                        buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                    }
                                    if (rows[i2] == entityData[entity][35]) {
                                        buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                    }
                                } else {
                                    setCell(entity, 25, FIELD_ICON_SHOWN, 1);
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                }
                                setCell(entity, 22, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 23, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 22, FIELD_TOUCHABLE, 0);
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                setCell(entity, 24, FIELD_TEXT_SHOWN, 0);
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 2:
                                buffer = new StringBuffer().append("").append(ItemData.trade[5]).toString();
                                setCell(entity, 22, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 23, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 25, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 22, FIELD_TOUCHABLE, 0);
                                setCell(entity, 24, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 3:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[5]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                }
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                // state is only switched between 1 and 2 when it is already
                                // nonzero. A state of 0 stays 0.
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 2;
                                }
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 4:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[7]).toString();
                                }
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 1;
                                }
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 7:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[5]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[7]).toString();
                                }
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                setCell(entity, 22, FIELD_TOUCHABLE, 0);
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 22, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 23, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 32, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 39, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 25, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 9:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                }
                                setCell(entity, 32, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 2;
                                }
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 10:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                }
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 39, FIELD_ICON_SHOWN, 1);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 1;
                                }
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 11:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[4]]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[7]).toString();
                                }
                                setCell(entity, 32, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                            case 12:
                                if (rows[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.trade[5]).toString();
                                }
                                if (rows[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.counts[ItemData.trade[6]]).toString();
                                }
                                setCell(entity, 39, FIELD_ICON_SHOWN, 1);
                                setCell(entity, 29, FIELD_TOUCHABLE, 0);
                                setCell(entity, 29, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 30, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 36, FIELD_TOUCHABLE, 0);
                                setCell(entity, 36, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 37, FIELD_ICON_SHOWN, 0);
                                setCell(entity, 31, FIELD_TEXT_SHOWN, 0);
                                setCell(entity, 38, FIELD_TEXT_SHOWN, 0);
                                break;
                        }
                        // The default text is "buffer/amount", for example "120/" followed by the
                        // formatted 80. showPlus replaces the prefix with "+". valueOnly is applied
                        // last, replaces it with a blank, and wins if both are set.
                        String prefix = new StringBuffer().append(buffer).append("/").toString();
                        if (showPlus) {
                            prefix = "+";
                        }
                        if (valueOnly) {
                            prefix = " ";
                        }
                        drawIfEnabled(TextFormat.graphics, entity, x, y, rows[i2], new StringBuffer().append(prefix).append(TextFormat.formatNumber(amount, GameState.thousandsSeparator)).toString());
                    }
                    if (GameState.screenState == 33) {
                        if (rows[i2] == entityData[entity][3]) {
                            String label;
                            if (Game.current.typeId == 400) {
                                label = GameState.getText(4181);
                            } else if (Game.current.typeId == 403) {
                                label = GameState.getText(4184);
                            } else if (Game.current.typeId == 406) {
                                label = GameState.getText(4187);
                            } else if (Game.current.typeId == 401) {
                                label = GameState.getText(4182);
                            } else if (Game.current.typeId == 404) {
                                label = GameState.getText(4185);
                            } else if (Game.current.typeId == 407) {
                                label = GameState.getText(4188);
                            } else if (Game.current.typeId == 402) {
                                label = GameState.getText(4183);
                            } else if (Game.current.typeId == 405) {
                                label = GameState.getText(4186);
                            } else if (Game.current.typeId == 408) {
                                label = GameState.getText(4189);
                            } else {
                                label = lookupLabel(Game.current.typeId);
                            }
                            drawIfEnabled(TextFormat.graphics, entity, x, y, rows[i2], label);
                        }
                        if (rows[i2] == entityData[entity][4]) {
                            // This works out to totalTime - elapsedTime + 500. For example,
                            // totalTime 60000 and elapsedTime 10000 give 50500.
                            int t = (Game.current.durations[0] + 300 - (Game.current.progress[0] - 200));
                            drawIfEnabled(TextFormat.graphics, entity, x, y, rows[i2], formatTime(t).toString());
                        }
                        if (rows[i2] == entityData[entity][8]) {
                            long total = Game.current.durations[0];
                            long d = Game.current.durations[0] - Game.current.progress[0];
                            // The remaining time d is split into Game.getStat(classId, 13) equal
                            // chunks, and the result counts chunks from 1. For example, total
                            // 60000 with stat 6 gives a chunk of 10000, and d 25000 gives 2 + 1 =
                            // 3. The stat must be nonzero and no greater than total, or the
                            // integer division divides by zero.
                            int gemPrice = (int) d / (int) (total / Game.getItemValue(Game.current.typeId, 13)) + 1;
                            String priceText;
                            // This uses the same condition that hides row 7 on screen 33, so the
                            // count is blanked exactly when that row is hidden.
                            if ((GameState.practiceMode && (Game.current.typeId == 0 || Game.current.typeId == 1 || isBitSet(GameState.flagBits, 1))) || d < 30001) {
                                priceText = " ";
                            } else if (GameState.practiceMode && Game.current.typeId == 204) {
                                priceText = "1";
                            } else {
                                priceText = new StringBuffer().append("").append(gemPrice).toString();
                            }
                            drawIfEnabled(TextFormat.graphics, entity, x, y, rows[i2], priceText);
                        }
                    }
                    break;
                case 27:
                    // Sprite 37 is drawn for every tier except 1, and sprite 26 for tiers 1, 2, 7,
                    // 11 and 12. Any other row falls through to the icon branch below.
                    if (41 == rows[i2][5] && 37 == rows[i2][7] && getTradeState() != 1) {
                        drawSprite(graphics, entity, x, y, rows[i2], 37);
                    } else if (41 == rows[i2][5] && 26 == rows[i2][7] && (getTradeState() == 1 || getTradeState() == 2 || getTradeState() == 7 || getTradeState() == 11 || getTradeState() == 12)) {
                        drawSprite(graphics, entity, x, y, rows[i2], 26);
                    } else {
                        // Field 18 of cells 18 and 19 on entity 38 is turned off in practice mode.
                        // For the party leader it follows isLocked, and for everyone else it
                        // follows isClosed. The first argument is always 38, whatever entity is
                        // being drawn.
                        if (GameState.practiceMode) {
                            setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 0);
                            setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 0);
                        } else if (Game.current.isLeader()) {
                            if (GameState.world.isLocked()) {
                                setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 0);
                                setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 0);
                            } else {
                                setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 1);
                                setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 1);
                            }
                        } else if (GameState.world.isClosed()) {
                            setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 0);
                            setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 0);
                        } else {
                            setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 1);
                            setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 1);
                        }
                        // This block runs after the one above and overrides it. When Game.openedView is 1 or
                        // a dialog is open, fields 18 and 10 are both cleared. Otherwise field 10
                        // is turned on and field 9 is set to -1.
                        if (Game.openedView == 1 || dialogOpen) {
                            setCell(TRADE_LAYER, 18, FIELD_ICON_SHOWN, 0);
                            setCell(TRADE_LAYER, 19, FIELD_ICON_SHOWN, 0);
                            setCell(TRADE_LAYER, 18, FIELD_TOUCHABLE, 0);
                            setCell(TRADE_LAYER, 19, FIELD_TOUCHABLE, 0);
                        } else {
                            setCell(TRADE_LAYER, 18, 9, -1);
                            setCell(TRADE_LAYER, 19, 9, -1);
                            setCell(TRADE_LAYER, 18, FIELD_TOUCHABLE, 1);
                            setCell(TRADE_LAYER, 19, FIELD_TOUCHABLE, 1);
                        }
                        drawIconIfActive(graphics, entity, x, y, rows[i2]);
                    }
                    break;
            }
        }
    }

    /**
     * row[1] and row[2] offset the start point, row[5] and row[6] give the extent, and row[7] to row[9]
     * are colour components. The draw is skipped when isFilteredOut returns true.
     */
    private static void drawLine(Graphics graphics, int entity, int x, int y, short[] row)
    {
        if (row == null) {
            return;
        }

        if (true == isFilteredOut(1, entity, row)) {
            return;
        }

        TextFormat.setColor(graphics, row[7], row[8], row[9]);
        TextFormat.drawLine(TextFormat.graphics, row[1] + x, row[2] + y, row[1] + row[5] + x, row[2] + row[6] + y, true);
    }

    /**
     * Uses the same layout as drawLine, but draws an outlined rectangle of size row[5] by row[6].
     */
    private static void drawOutline(Graphics graphics, int entity, int x, int y, short[] row)
    {

        if (row == null) {
            return;
        }

        if (true == isFilteredOut(1, entity, row)) {
            return;
        }

        TextFormat.setColor(graphics, row[7], row[8], row[9]);
        TextFormat.drawRect(TextFormat.graphics, row[1] + x, row[2] + y, row[5], row[6], true);
    }

    /**
     * Uses the same layout as drawOutline, but the rectangle is filled.
     */
    public static void drawBlock(Graphics graphics, int entity, int x, int y, short[] row)
    {

        if (row == null) {
            return;
        }

        if (true == isFilteredOut(1, entity, row)) {
            return;
        }

        TextFormat.setColor(graphics, row[7], row[8], row[9]);
        TextFormat.fillRect(graphics, row[1] + x, row[2] + y, row[5], row[6], true);
    }

    /**
     * Draws a bordered box centred on screen with the text wrapped to half the screen width. The
     * text shares the 40-slot cache with drawCachedText, keyed by the string. For example, a
     * 240x320 screen gives w 120 and h 160.
     */
    public static void showPopup(Graphics graphics, String text, int idx)
    {
        int w = TextFormat.screenWidth >> 1;
        int h = TextFormat.screenHeight >> 1;
        TextFont font = GameState.fonts[0];
        font.setPalette(0);

        short[] measure = font.wrapText(text, w, false);
        // Twice the pixel height of the wrapped text, where measure[0] is the line count. For
        // example, 3 lines at height 12 with gap 2 give (36 + 4) << 1 = 80. The value is stored as
        // the slot's scroll limit, and popupActive is cleared once slotScroll[slot] equals it.
        int scrollLimit = ((measure[0] * font.getLineHeight() + (measure[0] - 1) * font.getLineGap()) << 1);
        int slot;

        if ((slot = indexOfSlot(text)) == -1) {
            if ((slot = findFreeSlot()) != -1) {
                font.measure(text, null);
                initSlot(slot, text, h, scrollLimit);
                // drawnTicks accumulates frame time on every call, whether the slot was just
                // created or already existed.
                drawnTicks[slot] += TextFormat.frameTime;
            }
        } else {
            drawnTicks[slot] += TextFormat.frameTime;
        }

        // This outer rectangle is 5 pixels larger on each side than the white one drawn next, so
        // it shows as a border.
        TextFormat.graphics.setColor(15111483);

        int boxX = w - font.getMargin() - (w >> 1) - 5;
        int boxWidth = w + (font.getMargin() << 1) + 10;
        int boxY = h - 10 - 5;
        int boxHeight = (h >> 2) + 22;
        TextFormat.fillRect(TextFormat.graphics, boxX, boxY, boxWidth, boxHeight, true);

        // Graphics.setColor uses only the low 24 bits, so -1 gives white.
        TextFormat.graphics.setColor(-1);

        boxX = w - font.getMargin() - (w >> 1); //Xvalue
        boxWidth = w + (font.getMargin() << 1); //長度
        boxY = h - 10;
        boxHeight = (h >> 2) + 12;
        TextFormat.fillRect(TextFormat.graphics, boxX, boxY, boxWidth, boxHeight, true);

        boxX = w - font.getMargin() - (w >> 1);
        boxWidth = w + (font.getMargin() << 1);
        boxY = h - (h >> 1);
        // Limits the text to the band from h/2 to 3h/2, inside the box.
        TextFormat.setClip(TextFormat.graphics, boxX, boxY, boxWidth, h, true);

        int textY = h + (font.getMargin() << 1);
        font.drawWrapped(graphics, text, measure, w, textY, 0, 999, 3, -1);

        // Restores the full-screen clip so that later drawing is not cut off.
        TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);

        drawn = true;

        if (slot != -1 && slotScroll[slot] == scrollLimit) {
            GameState.popupActive = false;
        }

        font.setPalette(0);
    }

    /**
     * Returns true when the given number of lines is taller than maxHeight. For example, 4 lines
     * at height 12 with gap 2 give 54, which is true for a maxHeight of 50.
     */
    private static boolean overflowsHeight(TextFont font, int maxHeight, int lineCount)
    {
        if ((lineCount * font.getLineHeight() + (lineCount - 1 ) * font.getLineGap()) > maxHeight) {
            return true;
        }

        return false;
    }

    /**
     * Tests the string in two ways. If it does not start with a digit, or lacks either a space or
     * a newline, it returns true only when both a space and a newline are absent. Otherwise it
     * returns true only when every character but the last is a digit or a space. Since a newline
     * is present, that means the newline must be the final character. An empty string throws on
     * charAt(0).
     */
    private static boolean isSingleLine(String s)
    {
        int spaceIdx = s.indexOf(" ");
        int newlineIdx = s.indexOf("\n");

        if ((s.charAt(0) < '0' || s.charAt(0) > '9'
                || spaceIdx == -1 || newlineIdx == -1)) {
            if (spaceIdx == -1 && newlineIdx == -1) {
                return true;
            }
            return false;
        } else {
            int counter = 0;
            for (int i3 = 0; i3 < ((s.length() - 1)); i3++) {
                if (!(s.charAt(i3) >= '0' && s.charAt(i3) <= '9')
                    && s.charAt(i3) != ' ') {
                    counter++;
                }
            }

            if (counter > 0) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Returns true when the text is wider than width. It relies on measure() setting the static
     * TextFont.measuredWidth.
     */
    private static boolean overflowsWidth(TextFont font, String text, int width)
    {
        font.measure(text, null);

        if (TextFont.measuredWidth > width) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The flags in anchor use the Graphics anchor bits. HCENTER (1) and RIGHT (8) are applied here by
     * shifting x, and then replaced by LEFT (4), so the text is always drawn left-anchored from
     * the shifted x. TOP (16), VCENTER (2) and BOTTOM (32) pass through unchanged.
     */
    private static void drawCachedText(Graphics graphics, String text, int x, int y, int frameWidth, int height, TextFont font, int anchor)
    {
        int lineHeight = font.getLineHeight();
        int i5 = 0;

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth >> 1;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }

        if ((anchor & Graphics.TOP) != 0) {
            i5 = Graphics.TOP;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            i5 |= Graphics.VCENTER;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            i5 |= Graphics.BOTTOM;
        }

        if ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0) {
            i5 |= Graphics.LEFT;
        }

        int anchorFlags = i5;
        int slot = -1;

        // Looks for an existing slot holding the same string, using equals rather than identity.
        for (int i9 = 0; i9 < TEXT_SLOT_COUNT; i9++) {
            if (messages[i9] != null && text.equals(messages[i9])) {
                slot = i9;
                break;
            }
        }

        i5 = slot;

        // Not cached yet: take the first free slot
        if (slot == -1) {
            // anchor is reused here as a loop counter, because its flags were already copied into
            // anchorFlags.
            for (anchor = 0; anchor < TEXT_SLOT_COUNT; anchor++) {
                if (messages[anchor] == null) {
                    slot = anchor;
                    break;
                }
            }

            anchor = slot;

            if (slot != -1) {
                font.measure(text, null);
                i5    = anchor;
                drawnTicks[i5] = 0;
                elapsedTicks[i5] = 0;
                messages[i5] = text;
                slotScroll[i5]        = 0;
                // Cached scrolling text stores its frame width in slotBoxWidths and its text width
                // in slotTextWidths. It is marked as looping, unlike popup slots.
                slotBoxWidths[i5] = frameWidth;
                slotTextWidths[i5] = TextFont.measuredWidth;
                delays[i5] = 0;
                looping[i5] = true;
            }
        }

        if (i5 != -1) {
            drawnTicks[i5] += TextFormat.frameTime;
        }
        // The clip starts one line above y and is two line heights taller than the box height, so
        // glyphs above and below the baseline are not cut off.
        height += (lineHeight << 1);

        TextFormat.setClip(TextFormat.graphics, x, y - lineHeight, frameWidth, height, true);
        // slotScroll holds the scroll offset, and a larger value moves the text further left inside
        // the clip.
        font.drawString(graphics, text, x - (i5 == -1 ? 0 : slotScroll[i5]), y, anchorFlags);

        TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
    }

    /**
     * Returns the slot whose message equals text, or -1. text must be non-null.
     */
    private static int indexOfSlot(String text)
    {

        int slot = -1;

        for (int i = 0; i < TEXT_SLOT_COUNT; i++) {
            if (messages[i] != null && text.equals(messages[i])) {
                slot = i;
                break;
            }
        }

        return slot;
    }

    /**
     * Returns the lowest empty slot among the 40, or -1 when all are taken.
     */
    private static int findFreeSlot()
    {
        int slot = -1;

        for (int i = 0; i < TEXT_SLOT_COUNT; i++) {
            if (messages[i] == null) {
                slot = i;
                break;
            }
        }

        return slot;
    }

    /**
     * Slot fields are parallel arrays indexed by slot. h goes into slotHeights and the limit into
     * slotScrollLimits. Popup slots do not loop.
     */
    private static void initSlot(int slot, String message, int h, int scrollLimit)
    {
        drawnTicks[slot] = 0;
        elapsedTicks[slot]         = 0;
        messages[slot]    = message;
        slotScroll[slot]           = 0;
        slotHeights[slot]        = h;
        slotScrollLimits[slot]  = scrollLimit;
        delays[slot]         = 0;
        looping[slot]      = false;
    }

	private static final int TEXT_SLOT_COUNT = 40;
	private static final int TEXT_ITEM_DELAY = 4000;
	private static short[] itemData;
	static boolean ready;
	
	// Scrolls the non-looping slots and frees those that were not drawn for two frames
	public static void advanceSlots() {
		for (int i = 0; i < TEXT_SLOT_COUNT; i++) {
			if (messages[i] != null && !looping[i]) {
				elapsedTicks[i] += TextFormat.frameTime;
				delays[i]--;
				if (delays[i] <= 0) {
					// In state 21 the scroll moves 1 + scrollStep per advance and stops while
					// scrollPaused is set. Other states move one step.
					if (GameState.screenState == 21) {
						if (!Game.scrollPaused)
							slotScroll[i] += 1 + Game.scrollStep;
					} else {
						slotScroll[i]++;
					}
					if (slotScroll[i] > slotScrollLimits[i]) {
						slotScroll[i] = 0;
					}
					// drawnTicks grows by frameTime on every draw in drawScrollingText, while
					// elapsedTicks grows here on every advance. The gap widens only while the slot
					// goes undrawn, so two missed frames free it. The check runs only once delays
					// has run out.
					if (elapsedTicks[i] - drawnTicks[i] >= 2 * TextFormat.frameTime) {
						resetSlot(i);
					}
				}
			}
		}
	}
	
	private static void resetSlot(int slot) {
		drawnTicks[slot] = 0;
		elapsedTicks[slot] = 0;
		messages[slot] = null;
		slotScroll[slot] = 0;
		slotBoxWidths[slot] = 0;
		delays[slot] = 0;
		looping[slot] = false;
	}
	
	public static void advanceLoopingSlots() {
		for (int i = 0; i < TEXT_SLOT_COUNT; i++) {
			if (messages[i] != null && looping[i]) {
				elapsedTicks[i] += TextFormat.frameTime;
				delays[i]--;
				if (delays[i] <= 0) {
					slotScroll[i]++;
					if (slotScroll[i] > slotTextWidths[i]) {
						// Past the frame count, the offset wraps back by slotTextWidths plus the
						// slot's slotBoxWidths value rather than to zero.
						slotScroll[i] -= slotTextWidths[i];
						slotScroll[i] -= slotBoxWidths[i];
					} else if (slotScroll[i] == 0) {
						delays[i] = 0;
					}
					// Looping slots use the same draw-versus-advance gap, but are freed only after
					// TEXT_ITEM_DELAY (4000) ticks without being drawn.
					if (elapsedTicks[i] - drawnTicks[i] >= TEXT_ITEM_DELAY) {
						resetSlot(i);
					}
				}
			}
		}
	}
	
	// Draws text taller than its box, clipped to the box and shifted by the slot's scroll offset
	private static void drawScrollingText(TextFont font, Graphics g, String text, short[] layout, int x, int y, int w, int h, int textHeight, int anchor) {
		int textY = y;
		int slot = indexOfSlot(text);
		if (slot == -1) {
			int freeSlot = findFreeSlot();
			if (freeSlot != -1) {
				font.measure(text, null);
				// A new slot is set up only when one is free. Otherwise slot keeps the value -1
				// from findFreeSlot.
				initSlot(freeSlot, text, h, textHeight);
				drawnTicks[freeSlot] += TextFormat.frameTime;
			}
			slot = freeSlot;
		} else {
			drawnTicks[slot] += TextFormat.frameTime;
		}
		int clipX = x;
		// Vertical centring (2) is turned into a top anchor (16) by moving y up half the box. With
		// hasPending the box also loses 2 pixels at top and bottom.
		if (hasPending && (anchor & Graphics.VCENTER) != 0) {
			y = y - (h >> 1) + 2;
			h -= 4;
			textY = y + 2;
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
		}
		if (!hasPending && (anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
			textY = y + 2;
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			clipX = x - (w >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			clipX = x - w;
		}
		// A pending reset restarts this slot's scroll from the top once, on the next label drawn
		// that has a slot.
		if (resetPending && slot != -1) {
			resetPending = false;
			slotScroll[slot] = 0;
		}
		// With more than five wrapped lines, the text starts two line heights lower.
		if (layout[0] > 5) {
			textY += font.getLineHeight() << 1;
		}
		// The clip is widened by the font margin on both sides so glyph edges at the box border
		// are not cut.
		clipX -= font.getMargin();
		w += 2 * font.getMargin();
		TextFormat.setClip(TextFormat.graphics, clipX, y, w, h, true);
		// The text is drawn shifted up by the slot's scroll offset (none without a slot), so the
		// clip set above shows only the part that lies inside the box.
		font.drawWrapped(g, text, layout, x, textY - (slot == -1 ? 0 : slotScroll[slot]), 0, 999, anchor, -1);
		// The clip must go back to the full screen, or every later draw would stay confined to
		// this box.
		TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
		if (hasPending)
			hasPending = false;
	}
	
	public static void drawItem(Graphics g, int layer, int x, int y, short[] args, String text) {
		if (args[15] != 1)
			return;
		String label = null;
		int anchor = 0;
		if (args == null)
			return;
		if (true == isFilteredOut(1, layer, args))
			return;
		TextFont font = GameState.fonts[0];
		font.setPalette(0);
		if (args[8] >= 0 && args[8] < font.getPaletteCount()) {
			font.setPalette(args[8]);
		}
		// The alignment codes map to Graphics anchors (4 LEFT, 1 HCENTER, 8 RIGHT). x is moved to
		// the matching point of the box, args[5] wide.
		switch (args[9]) {
		case 0:
			anchor = Graphics.LEFT;
			break;
		case 1:
			anchor = Graphics.HCENTER;
			x += args[5] >> 1;
			break;
		case 2:
			anchor = Graphics.RIGHT;
			x += args[5];
			break;
		}
		// Same for vertical: 16 TOP, 2 VCENTER, 32 BOTTOM over a box args[6] high.
		switch (args[10]) {
		case 0:
			anchor |= Graphics.TOP;
			break;
		case 1:
			anchor |= Graphics.VCENTER;
			y += args[6] >> 1;
			break;
		case 2:
			anchor |= Graphics.BOTTOM;
			y += args[6];
			break;
		}
		if (text == null) {
			if (args[11] >= 0) {
				label = GameState.getText(args[11]);
			}
		} else {
			label = text;
		}
		if (label != null) {
			short[] wrapArgs = font.wrapText(label, args[5], false);
			boolean singleLine = isSingleLine(label);
			boolean tooTall = !singleLine && overflowsHeight(font, args[6], wrapArgs[0]);
			boolean tooWide = singleLine && overflowsWidth(font, label, args[5]);
			// In state 22 labels never take the scrolling path.
			if (GameState.screenState == 22) {
				tooTall = false;
			}
			if (tooWide) {
				drawCachedText(g, label, x + args[1], y + args[2], args[5], args[6], font, anchor);
				drawn = true;
			} else if (tooTall) {
				// Total wrapped height, with no spacing after the last line. For example, 3 lines
				// at height 10 and spacing 2 give 3 * 12 - 2 = 34.
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineGap()) - font.getLineGap();
				drawScrollingText(font, g, label, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, anchor);
				drawn = true;
			} else {
				font.drawWrapped(g, label, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, anchor, -1);
			}
		}
		// The font is shared through GameState.fonts[0], so its palette is put back to 0 for the next
		// caller.
		font.setPalette(0);
	}
	
	private static void drawIfEnabled(Graphics g, int layer, int x, int y, short[] args, String text) {
		if (args[15] != 1)
			return;
		drawStyledText(g, layer, x, y, args, text, false);
	}
	
	private static void drawStyledText(Graphics g, int layer, int x, int y, short[] args, String text, boolean noScroll) {
		if (args == null)
			return;
		if (text == null)
			return;
		if (true == isFilteredOut(1, layer, args))
			return;
		int anchor = 0;
		TextFont font = GameState.fonts[0];
		font.setPalette(0);
		if (args[8] >= 0 && args[8] < font.getPaletteCount()) {
			font.setPalette(args[8]);
		}
		switch (args[9]) {
		case 0:
			anchor = Graphics.LEFT;
			break;
		case 1:
			anchor = Graphics.HCENTER;
			x += args[5] >> 1;
			break;
		case 2:
			anchor = Graphics.RIGHT;
			x += args[5];
			break;
		}
		switch (args[10]) {
		case 0:
			anchor |= Graphics.TOP;
			break;
		case 1:
			anchor |= Graphics.VCENTER;
			y += args[6] >> 1;
			break;
		case 2:
			anchor |= Graphics.BOTTOM;
			y += args[6];
			break;
		}
		if (text != null) {
			short[] wrapArgs = font.wrapText(text, args[5], false);
			boolean singleLine = isSingleLine(text);
			boolean tooTall = !singleLine && overflowsHeight(font, args[6], wrapArgs[0]);
			boolean tooWide = singleLine && overflowsWidth(font, text, args[5]);
			// Unlike drawItem, the scrolling path is tried before the cached one, and noScroll
			// turns it off.
			if (tooTall && !noScroll) {
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineGap()) - font.getLineGap();
				drawScrollingText(font, g, text, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, anchor);
				drawn = true;
			} else if (tooWide) {
				drawCachedText(g, text, x + args[1], y + args[2], args[5], args[6], font, anchor);
				drawn = true;
			} else if (layer == 1 && (args[11] == 2 || args[11] == 3)) {
				font.drawString(g, text, (x + args[1]), (y + args[2]), anchor);
			} else {
				font.drawWrapped(g, text, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, anchor, -1);
			}
		}
		font.setPalette(0);
	}
	
	/**
	 * Arguments sit one index later than in drawItem: palette in args[9], alignment in args[10]
	 * and args[11].
	 */
	public static void drawText(Graphics g, String text, int layer, int x, int y, short[] args) {
		if (text == null)
			return;
		int anchor = 0;
		if (isFilteredOut(1, layer, args))
			return;
		TextFont font = GameState.fonts[0];
		int prevPalette = font.getPalette();
		font.setPalette(0);
		if (args[9] >= 0 && args[9] < font.getPaletteCount()) {
			font.setPalette(args[9]);
		}
		switch (args[10]) {
		case 0:
			anchor = Graphics.LEFT;
			break;
		case 1:
			anchor = Graphics.HCENTER;
			x += args[5] >> 1;
			break;
		case 2:
			anchor = Graphics.RIGHT;
			x += args[5];
			break;
		}
		switch (args[11]) {
		case 0:
			anchor |= Graphics.TOP;
			break;
		case 1:
			anchor |= Graphics.VCENTER;
			y += args[6] >> 1;
			break;
		case 2:
			anchor |= Graphics.BOTTOM;
			y += args[6];
			break;
		}
		short[] wrapArgs = font.wrapText(text, args[5], false);
		boolean singleLine = isSingleLine(text);
		boolean tooTall = !singleLine && overflowsHeight(font, args[6], wrapArgs[0]);
		boolean tooWide = singleLine && overflowsWidth(font, text, args[5]);
		if (tooTall || tooWide) {
			if (tooWide) {
				drawCachedText(g, text, x + args[1], y + args[2], args[5], args[6], font, anchor);
				drawn = true;
			} else {
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineGap()) - font.getLineGap();
				drawScrollingText(font, g, text, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, anchor);
				drawn = true;
			}
		} else {
			font.drawWrapped(g, text, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, anchor, -1);
		}
		// The caller's palette is restored here instead of being reset to 0.
		font.setPalette(prevPalette);
	}
	
	public static void drawCursor(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs) {
		sprites[4][0].font.drawFrame(g, 31, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
	}
	
	public static void drawIconIfActive(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs) {
		if (widgetArgs[18] > 0)
			drawSpriteFrame(g, layer, baseX, baseY, widgetArgs, -1, -1, -1);
	}
	
	public static void drawSprite(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs, int frame) {
		drawSpriteFrame(g, layer, baseX, baseY, widgetArgs, -1, frame, -1);
	}
	
	public static void drawSpriteFrame(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs, int spriteIndex, int frameIndex, int alignment) {
		if (widgetArgs == null)
			return;
		if (true == isFilteredOut(1, layer, widgetArgs))
			return;
		// A widget with no frame of its own but an args[8] entry is placed through placeWidget,
		// unless a frame was passed in.
		if (widgetArgs[7] < 0 && widgetArgs[8] >= 0 && frameIndex < 0) {
			placeWidget(layer, baseX, baseY, widgetArgs);
			return;
		}
		int sprite = widgetArgs[5];
		short index = widgetArgs[6];
		// A sprite index passed in overrides the widget's sprite and always uses its entry 0.
		if (spriteIndex >= 0) {
			sprite = spriteIndex;
			index = 0;
		}
		int frame = widgetArgs[7];
		// In mode 11 = 1, 12 = 2, the frame comes from args[13], and a frame passed in is ignored.
		if (frameIndex < 0) {
			if (1 == widgetArgs[11] && 2 == widgetArgs[12])
				frame = widgetArgs[13];
		} else if ((1 != widgetArgs[11] || 2 != widgetArgs[12]) && frameIndex >= 0) {
			frame = frameIndex;
		}
		short paletteIndex = widgetArgs[9];
		if (sprites[sprite] == null) {
			TextFormat.log("GUI sprite1 null");
			return;
		}
		if (sprites[sprite][index] == null) {
			TextFormat.log("GUI sprite2 null DrawLayer_ImageItem" + sprite);
			return;
		}
		TextFont font = sprites[sprite][index].font;
		if (font == null) {
			TextFormat.log("GUI sprite3 null");
			return;
		}
		if (paletteIndex >= 0 && paletteIndex < font.getPaletteCount()) {
			font.setPalette(paletteIndex);
		}
		// In mode 11 = 1, 12 = 1, args[13] is a palette index instead.
		if (1 == widgetArgs[11] && 1 == widgetArgs[12]) {
			short altPalette = widgetArgs[13];
			if (altPalette >= 0 && altPalette < font.getPaletteCount()) {
				font.setPalette(altPalette);
			}
		}
		// When args[11] is nonzero, the frame is drawn only for args[14] values 0 and 2.
		if (0 != widgetArgs[11]) {
			switch (widgetArgs[14]) {
			case 0:
				font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
				break;
			case 2:
				font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
				break;
			}
		} else {
			font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
		}
		font.setPalette(0);
	}
	
	public static void drawTextImage(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs) {
		drawTextImageFrame(g, layer, baseX, baseY, widgetArgs, -1, -1, -1, null);
	}
	
	public static void drawTextImageWithFrame(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs, int frame) {
		drawTextImageFrame(g, layer, baseX, baseY, widgetArgs, -1, frame, -1, null);
	}
	
	// Draws the widget's image and then its text over it
	private static void drawTextImageFrame(Graphics g, int layer, int baseX, int baseY, short[] widgetArgs, int spriteIndex, int frameIndex, int altIndex, String text) {
		if (widgetArgs == null)
			return;
		if (true == isFilteredOut(1, layer, widgetArgs))
			return;
		if (widgetArgs[7] < 0 && widgetArgs[8] >= 0 && frameIndex < 0) {
			placeWidget(layer, baseX, baseY, widgetArgs);
			Sprite item = sprites[widgetArgs[5]][widgetArgs[6]];
			drawImageText(g, baseX, baseY, widgetArgs, item.getFrame(), item.font, true, text);
			return;
		}
		int sprite = widgetArgs[5];
		short index = widgetArgs[6];
		if (spriteIndex >= 0) {
			sprite = spriteIndex;
			index = 0;
		}
		int frame = widgetArgs[7];
		if (frameIndex < 0) {
			if (1 == widgetArgs[11] && 2 == widgetArgs[12])
				frame = widgetArgs[13];
		} else if (1 == widgetArgs[11] && 2 == widgetArgs[12]) {
			if (altIndex >= 0)
				frame = altIndex;
		} else if (frameIndex >= 0) {
			frame = frameIndex;
		}
		short paletteIndex = widgetArgs[9];
		if (sprites[sprite] == null) {
			TextFormat.log("GUI sprite1 null");
			return;
		}
		if (sprites[sprite][index] == null) {
			TextFormat.log("GUI sprite2 null DrawLayer_TextImage");
			return;
		}
		TextFont font = sprites[sprite][index].font;
		if (font == null) {
			TextFormat.log("GUI sprite3 null");
			return;
		}
		if (paletteIndex >= 0 && paletteIndex < font.getPaletteCount()) {
			font.setPalette(paletteIndex);
		}
		if (1 == widgetArgs[11] && 1 == widgetArgs[12]) {
			// A palette from args[13] is used only when no frame was passed in. Otherwise altIndex
			// serves as the palette.
			int altPalette = frameIndex < 0 ? widgetArgs[13] : altIndex;
			if (altPalette >= 0 && altPalette < font.getPaletteCount()) {
				font.setPalette(altPalette);
			}
		}
		if (0 != widgetArgs[11]) {
			switch (widgetArgs[14]) {
			case 0:
				font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
				break;
			case 2:
				font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
				break;
			}
		} else {
			font.drawFrame(g, frame, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
		}
		font.setPalette(0);
		// The text is drawn after the palette reset, over the frame just chosen.
		drawImageText(g, baseX, baseY, widgetArgs, frame, font, false, text);
	}

/**
 * Draws the text of widgets and updates the widget sprites of the layers.
 */


	/**
	 * Draws the text of a widget.
	 * 
	 * @param g
	 *            the graphics object
	 * @param baseX
	 *            the x origin of the layer
	 * @param baseY
	 *            the y origin of the layer
	 * @param tempWidget
	 *            the current widget to render
	 * @param id
	 *            the index used to measure the text area
	 * @param spriteFont
	 *            the font used to measure the text area
	 * @param animated
	 *            whether the area comes from the text bounds and is offset
	 *            by the anchor of the widget's sprite
	 * @param text
	 *            the text to draw. If this value is null, the widget's message is used
	 */
	private static void drawImageText(final Graphics g, int baseX, int baseY, 
			final short[] tempWidget, int id, final TextFont spriteFont, 
			boolean animated, String text) {
		int anchor = 0;
		String textToDraw = null;

		int width = 0;
		int height = 0;
		int xOffset = 0;
		int yOffset = 0;

		// text is drawn with the first font, switched to the widget's font index
		TextFont fnt;
		(fnt = GameState.fonts[0]).setPalette(0);
		// An out-of-range font index leaves index 0 in place.
		if (tempWidget[21] >= 0) {
			if (tempWidget[21] < fnt.getPaletteCount()) {
				fnt.setPalette(tempWidget[21]);
			}
		}

		if (animated) {
			spriteFont.measure(textBounds, id, 0, 0);
			width = textBounds[2];
			height = textBounds[3];

			Sprite tempSprite = sprites[tempWidget[5]][tempWidget[6]];

			xOffset = spriteFont.getOffsetX(tempSprite.currentAnim, tempSprite.currentStep);
			yOffset = spriteFont.getOffsetY(tempSprite.currentAnim, tempSprite.currentStep);
		} else {
			width = spriteFont.frameWidth(id);
			height = spriteFont.frameHeight(id);
		}

		short marginX = 0;

		// Centred and right text move the anchor by half or all of the width so that it lands on
		// the matching edge. Only left alignment uses the margin. Values outside 0-2 add no
		// horizontal anchor.
		switch (tempWidget[22]) {
		case 0:
			anchor = Graphics.LEFT;
			marginX = tempWidget[18];
			break;
		case 1:
			anchor = Graphics.HCENTER;
			baseX += width >> 1;
			break;
		case 2:
			anchor = Graphics.RIGHT;
			baseX += width;
			break;
		}

		short marginY = 0;

		switch (tempWidget[23]) {
		case 0:
			anchor = anchor | Graphics.TOP;
			marginY = tempWidget[19];
			break;
		case 1:
			anchor = anchor | Graphics.VCENTER;
			baseY += height >> 1;
			break;
		case 2:
			anchor = anchor | Graphics.BOTTOM;
			baseY += height;
			break;
		}

		// Without explicit text, the widget's message is drawn only if tempWidget[11] is
		// non-negative. Otherwise nothing is drawn.
		if (text == null) {
			if (tempWidget[11] >= 0) {
				textToDraw = GameState.getText(tempWidget[24]);
			}
		} else {
			textToDraw = text;
		}

		if (null != textToDraw) {
			boolean singleLine = false;
			short[] textData;

			if(tempWidget[5] == 41) {
				if(tempWidget[24] != 7171 && tempWidget[24] != 7170 && tempWidget[24] != 7178) {
					singleLine = true;
					textData = fnt.wrapText(textToDraw,
							width, false);
				}
				else {
					textData = fnt.wrapText(textToDraw,
							width, false);
				}
			} else {
				textData = fnt.wrapText(textToDraw,
						width, false);
			}	
			
			// x and y include the margins, the sprite anchor offset, a 2-pixel inset and a 4-pixel
			// upward shift.
			int x = tempWidget[1] + xOffset + 
							baseX + marginX + 2;
			int y = tempWidget[2] + baseY + marginY + yOffset - 4;
			
			// Removes the margin on both sides plus the 2-pixel inset on both sides. For example,
			// 100 with margin 5 gives 100 - 10 - 4 = 86.
			width -= marginX << 1;
			width -= 2 << 1;
			// Only the top margin is taken off the height.
			height -= marginY;

			if(tempWidget[5] != 41) {
				singleLine = isSingleLine(textToDraw);
			}

			// tooTall requires singleLine to be false and tooWide requires it to be
			// true, so at most one of them is ever true.
			boolean tooTall = !singleLine && overflowsHeight(fnt, height, textData[0]);
			boolean tooWide = singleLine && overflowsWidth(fnt, textToDraw, width);

			if(true == tooTall) {
				hasPending = true;
			}

			// Zero skips the mode switch. Other values pick by tempWidget[14], and values outside
			// 0-2 draw nothing.
			if(0 == tempWidget[11]) {
				if(tooTall || tooWide) {
					if(tooWide) {
						if(tempWidget[22] == 1) {
							width = width - 4 - 8;
						}
						drawCachedText(g, textToDraw, x, y, width, height, fnt, anchor);
						drawn = true;
					} else {
						// Spacing per line plus one gap between each pair of lines. For example, 3
						// lines with spacing 12 and gap 2 give 36 + 4 = 40.
						int blockHeight = (fnt.getLineHeight() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawScrollingText(fnt, g, textToDraw, textData, tempWidget[1] + baseX, y, width, height, blockHeight, anchor);
						drawn = true;
					}
				} else {
					fnt.drawWrapped(g, textToDraw, textData, tempWidget[1] + baseX + marginX + xOffset, 
							tempWidget[2] + baseY + marginY + yOffset, 0, 999, anchor, -1);
				}
			} else {
				switch (tempWidget[14]) {
				case 0:
					if (tooWide) {
						drawCachedText(g, textToDraw, x, y, width, height, fnt, anchor);
						drawn = true;
					} else if (tooTall) {
						int blockHeight = (fnt.getLineHeight() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawScrollingText(fnt, g, textToDraw, textData, tempWidget[1] + baseX, y, width, height, blockHeight, anchor);
						drawn = true;
					} else {
						fnt.drawWrapped(g, textToDraw, textData, tempWidget[1] + baseX + marginX + xOffset, 
								tempWidget[2] + baseY + marginY + yOffset, 0, 999, anchor, -1);
					}
					break;
				case 1:
					if (tooWide) {
						drawCachedText(g, textToDraw, x, y, width, height, fnt, anchor);
						drawn = true;
					} else if (tooTall) {
						int blockHeight = (fnt.getLineHeight() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawScrollingText(fnt, g, textToDraw, textData, tempWidget[1] + baseX, y, width, height, blockHeight, anchor);
						drawn = true;
					} else {
						fnt.drawWrapped(g, textToDraw, textData, tempWidget[1] + baseX + marginX + xOffset, 
								tempWidget[2] + baseY + marginY + yOffset, 0, 999, anchor, -1);
					}
					break;
				case 2:
					if (tooWide) {
						// The width shrinks by twice the part of the measured width not covered by
						// the percentage in tempWidget[15]. For example, width 100 at 75 gives
						// (100 - 75) << 1 = 50 less. The division truncates.
						drawCachedText(g, textToDraw, x, y, width - (((spriteFont.frameWidth(id) - ((tempWidget[15] * spriteFont.frameWidth(id)) / 100)) << 1)), height, fnt, anchor);
						drawn = true;
					} else if (tooTall) {
						int blockHeight = (fnt.getLineHeight() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawScrollingText(fnt, g, textToDraw, textData, tempWidget[1] + baseX, y, width, height, blockHeight, anchor);
						drawn = true;
					} else {
						fnt.drawWrapped(g, textToDraw, textData, tempWidget[1] + baseX + marginX + xOffset, 
								tempWidget[2] + baseY + marginY + yOffset, 0, 999, anchor, -1);
					}
					break;
				}
			}
		}

		// The shared font is reset so that later users start at index 0.
		fnt.setPalette(0);
	}

	/**
	 * Positions a widget's sprite within the layer and updates it.
	 * 
	 * @param layer
	 *            the value passed to the filter check
	 * @param baseX
	 *            the x origin of the layer
	 * @param baseY
	 *            the y origin of the layer
	 * @param tempWidget
	 *            the widget to render
	 */
	private static void placeWidget(int layer, int baseX, int baseY,
			final short[] tempWidget) {
		if (null == tempWidget) {
			return;
		}

		// Widgets that pass the filter check are skipped.
		if (true == isFilteredOut(1, layer, tempWidget)) {
			return;
		}

		Sprite tempSprite = sprites[tempWidget[5]][tempWidget[6]];
		TextFont spriteFont;
		(spriteFont = tempSprite.font).setPalette(0);

		if (tempWidget[9] >= 0 && tempWidget[9] < spriteFont.getPaletteCount()) {
			spriteFont.setPalette(tempWidget[9]);
		}

		// The position is set before update so that the sprite updates at this frame's location.
		tempSprite.x = tempWidget[1] + baseX;
		tempSprite.y = tempWidget[2] + baseY;

		tempSprite.update();

		tempSprite.setAction(Engine.actionCode);

		spriteFont.setPalette(0);
	}

	/**
	 * Updates the state of the specified layer.
	 * 
	 * @param index
	 *            the index of the layer to update
	 */
	static void updateLayer(final int index) {
		// After this return, the null checks inside each case always pass.
		if (null == entityData[index]) {
			return;
		}

		switch (index) {
		case 0:
			if (null != entityData[index]) {
				// True once every eight frames (0, 8, 16…), so blinkOn flips at that rate.
				if (0 == (GameState.frameCounter & 7)) {
					blinkOn = !blinkOn;
				}
			}
			break;
		case 2:
			if (null != entityData[index]) {
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]) {
						if (2 == entityData[index][j][5]) {
							// A negative [7] with a non-negative [8] receives the action code.
							// Otherwise [7] picks which state counter drives the shared
							// panelOffset.
							if (entityData[index][j][7] < 0
									&& entityData[index][j][8] >= 0) {
								activateWidget(entityData[index][j]);
							} else {
								switch (entityData[index][j][7]) {
								case 0:
									if (1 == panelStates[0] || 2 == panelStates[0]) {
										panelOffset += panelStep;

										// Stops once the remaining distance is under one step,
										// whatever the sign of panelStep. For example, target 10
										// with step 3 stops at 9, because |10 - 9| = 1 < 3.
										if (Math.abs(panelTarget - panelOffset) < Math.abs(panelStep)) {
											// State 1 returns to 0 and state 2 moves on to 3. Both
											// counters share one panelOffset, which restarts from
											// zero.
											panelStates[0] = 
												1 == panelStates[0] ?
														0
														:																		
														3
														;
											panelTarget = panelOffset = 0;
										}
									}
									break;
								case 1:
									if (1 == panelStates[1]
											|| 2 == panelStates[1]) {
										panelOffset += panelStep;

										if (Math.abs(panelTarget - panelOffset) < Math.abs(panelStep)) {
											panelStates[1] = 
												1 == panelStates[1] ?
														0
														:																		
														3
														;
											panelTarget = panelOffset = 0;
										}
									}
									break;
								}
							}
						}
					}
				}
			}

			break;
		case 6:
			if (null != entityData[index]) {
				for (int j = 0; j < entityData[index].length; j++) {
					if(27 == entityData[index][j][0]
					|| 28 == entityData[index][j][0]) {										
						if (entityData[index][j][7] < 0
								&& entityData[index][j][8] >= 0) {
							activateWidget(entityData[index][j]);
						}
					}
				}
			}

			break;
		case 7:
			if (null != entityData[index]) {
				// The staged reveal of the shown page's item sprites, one step a frame.
				stepPageLoad();
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]
							&& entityData[index][j][7] < 0
							&& entityData[index][j][8] >= 0) {
						if (null != sprites[entityData[index][j][5]][entityData[index][j][6]]) {
							activateWidget(entityData[index][j]);
						}
					}
				}

				if (GameState.lessonStage < 48
							 || !GameState.lessonLocked) {
					// columnBase only changes before progress 48 or without the upgrade, and
					// otherwise keeps its last value. For example, scrollPos 250 with scrollStep
					// 100 gives 2. A zero scrollStep throws ArithmeticException.
					columnBase = scrollPos[0]
							/ scrollStep;

				}

				// shopShiftX is always refreshed. 250 % 100 gives -50. Java's remainder takes the
				// sign of the dividend, so a negative scrollPos makes this positive.
				shopShiftX = -(scrollPos[0] % scrollStep);

				if (true == hasSelection) {
					if (0 == (GameState.frameCounter & 7)) {
						changed = true;
						blinkOn = !blinkOn;
					}
				}
			}

			break;
		case 8:
			if (null != entityData[index]) {
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]
							&& entityData[index][j][7] < 0
							&& entityData[index][j][8] >= 0) {
						if (null != sprites[entityData[index][j][5]][entityData[index][j][6]]) {
							activateWidget(entityData[index][j]);
						}
					}
				}
			}

			break;
		case 12:
			if (null != entityData[index]) {
				if (GameState.lessonStage < 48
							 || !GameState.lessonLocked) {
					columnBase = (scrollPos[0]
							/ scrollStep);
					// Twice the column, so 250 / 100 gives 4.
					columnBase = columnBase << 1;
				}

				shopShiftX = -(scrollPos[0] % scrollStep);
			}

			break;
		case 20:
			activateLayer(entityData[index]);
			break;
		case 34:
			activateLayer(entityData[index]);
			break;
		case 35:
			activateLayer(entityData[index]);
			break;
		case 15:
			if (null != entityData[index]) {
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]
							&& entityData[index][j][7] < 0
							&& entityData[index][j][8] >= 0) {
						if (true == GameState.lessonLocked
								&& 0 != GameState.upgrades[10]) {
							activateWidget(entityData[index][j]);
						}
					}
				}
			}

			break;
		case 26:
			if (null != entityData[index]) {
				// With scrollPos 250 and scrollStep 100, levelListStart is 6 and levelShiftX is -50.
				levelListStart = ((scrollPos[0] / scrollStep) * 3);
				levelShiftX = -(scrollPos[0] % scrollStep);
			}

			break;
		case 52:
			GameScreens.prepareSprites(entityData[index]);
			break;
		}

		return;
	}

	/**
	 * Sends the action code to type-28 widgets only in auto mode outside menus. It sets changed
	 * even when none match.
	 */
	private static void activateLayer(final short[][] activeLayer) {
		if (null == activeLayer) {
			return;
		}

		if (true == GameState.autoMode && !GameState.inMenu) {
			for (int j = 0; j < activeLayer.length; j++) {
				if (28 == activeLayer[j][0]
						&& activeLayer[j][7] < 0
						&& activeLayer[j][8] >= 0
						&& null != sprites[activeLayer[j][5]][activeLayer[j][6]]) {

					activateWidget(activeLayer[j]);
				}
			}

			changed = true;
		}
	}

	/**
	 * Passes the current action code to the sprite of a widget.
	 * 
	 * @param tempWidget
	 *            a pointer to the widget to be updated
	 */
	public static void activateWidget(final short[] tempWidget) {
		if (null == tempWidget) {
			return;
		}

		// Widgets with an empty sprite slot are ignored.
		if (null == sprites[tempWidget[5]][tempWidget[6]]) {
			return;
		}

		sprites[tempWidget[5]][tempWidget[6]]
				.setAction(Engine.actionCode);
	}

    private static short[][][] overlayData;
    public static boolean touchActive;
    private static int pageIndex;
    private static int accumTotal;
    private static int[] slotIndices;
    private static int menuLevel;

    private static boolean checkTriggers(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        // Input is ignored until frameCount reaches 10. The kind 28 branch below resets it to 0,
        // so after an applied event this method stays inert until the counter has climbed back to
        // 10.
        if (frameCount < 10) {
            return false;
        }
        // Entries are scanned from last to first, so a later entry wins where two overlap, and the
        // first hit ends the scan. Only kinds 23, 24, 27 and 28 in field 0 are tested; any other
        // kind is skipped.
        for (int i = rows.length - 1; i >= 0; --i) {
            switch (rows[i][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[i], action)) {
                    // With executeActions false the method only reports a hit; for this kind both
                    // paths return true with no side effect.
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[i], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                    if (!executeActions) {
                        return true;
                    }
                    // Only entries whose field 8 is 18 apply an event; other kind 28 hits return
                    // true with no action.
                    if (18 == rows[i][8]) {
                        GameState.applyEvent(layer, rows[i][0], rows[i][17]);
                        frameCount = 0;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private static boolean checkLevelEvents(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        for (int i = rows.length - 1; i >= 0; --i) {
            switch (rows[i][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[i], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                // Kind 27 entries are live only while GameState.flags[7] is 1, and kind 28 entries
                // are never tested in this method.
                if (1 == GameState.flags[7]) {
                    if (true == checkHit(layer, offX, offY, rows[i], action, true)) {
                        if (!executeActions) {
                            return true;
                        }
                        return true;
                    }
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[i], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public static void resetScripts()
    {
        openTitleMenu(false);
    }

    public static void openTitleMenu(boolean isContinue)
    {
        // A run with a save and a nonzero first counter is left as it is, so a repeated call
        // neither reloads entries nor resets the counters.
        if ((false != GameState.hasSave) && (0 != panelStates[0])) {
            return;
        }

        panelStates[0] = 0;
        panelStates[1] = 0;

        // Stages other than 0, 1 and 2 load no stage list; lists 32 and 30 are loaded for every
        // stage.
        switch (GameState.stage) {
        case 0:
            loadEntries(20, 1, -1);
            break;
        case 1:
            loadEntries(34, 1, -1);
            break;
        case 2:
            loadEntries(35, 1, -1);
            break;
        default:
            break;
        }
        loadEntries(32, 1, -1);
        loadEntries(30, 1, -1);

        // Remembered so restoreSavedState can return to this step later.
        savedScreenState = GameState.screenState;
        finished = false;

        GameState.setState(17, true);
        GameState.refresh();
        // The sound plays only when continuing.
        if (isContinue) {
            GameState.playSound(10);
        }
    }

    private static boolean checkMenuEvents(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        if (true == popupOpen) {
            // While the popup is shown, every input goes to it and this method returns true even
            // on a miss, so rows beneath it cannot be hit. Note that action is
            // passed as the fourth parameter.
            int answer = handlePopupTouch(24, offX, offY, action, executeActions);
            switch (answer) {
            case 2: {
                changed = true;
                break;
            }
            case 4: {
                changed = true;
                break;
            }
            case 3: {
                switch (actionType) {
                case 0: {
                    GameState.setState(49, true);
                    break;
                }
                case 2: {
                    GameState.clearBoard();
                    GameState.setParentState(17);
                    GameState.slotInPlay = 1;
                    GameState.updateUi();
                    GameState.updateCounts();
                    needsRedraw = true;
                    GameState.finishPending = false;
                    GameState.setState(5, true);
                    if (true == GameState.canEnter(GameState.slotInPlay)) {
                        finished = true;
                    }
                    break;
                }
                case 5: {
                    GameState.setState(29, true);
                    break;
                }
                case 7: {
                    GameState.animStep = 0;
                    GameState.animTime = 700;
                    break;
                }
                default: {
                    changed = true;
                    break;
                }
                }
                break;
            }
            }
            return true;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleTypeAction(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleTypeAction(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Acts on one kind 27 or 28 entry according to its field 16. Any hit returns true, whether or
     * not actions run; a miss returns false so the caller keeps scanning.
     */
    private static boolean handleTypeAction(int layer, int offX, int offY, short[] row, int action, boolean executeActions)
    {
        if (null == row) {
            return false;
        }
        // The default sits in the middle, but Java still matches cases 11, 12 and 10 below it by
        // value.
        switch (row[16]) {
        case 0:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                // The sound plays before the popup check, and when no popup is wanted actionType
                // keeps its previous value.
                GameState.playSound(11);
                if (!GameState.wantsPopup) {
                    return true;
                }
                // actionType records which button opened the popup, so the answer handling in
                // checkMenuEvents can switch on it.
                actionType = row[16];
                popupTitle = GameState.getText(7379);
                showMessageById(2, 7400);
                return true;
            }
            break;
        case 1:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(20, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 2:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                GameState.playSound(11);
                actionType = row[16];
                popupTitle = GameState.getText(7178);
                showMessageById(2, 7194);
                GameState.updateUi();
                return true;
            }
            break;
        case 3:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(37, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 4:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(32, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 5:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                // GameState.init runs only the first time, guarded by started.
                if (!GameState.started) {
                    GameState.started = true;
                    GameState.init();
                }

                actionType = row[16];
                GameState.animStep = 2;
                GameState.animTime = 700;
                GameState.playSound(11);
                return true;
            }
            break;
        case 6:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(29, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 7:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                popupTitle = GameState.getText(7175);
                if (false != GameState.hasSave) {
                    showMessageById(2, 7254);
                } else {
                    showMessageById(2, 7192);
                }
                GameState.playSound(11);
                return true;
            }
            break;
        default:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        case 11:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(22, true);
                GameState.openDialog(0, 1);
                return true;
            }
            break;
        case 12:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                restoreSavedState();
                return true;
            }
            GameState.updateUi();
            break;
        case 10:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(21, true);
                GameState.refresh();
                GameState.playSound(11);
                return true;
            }
            break;
        }
        return false;
    }

    public static void restoreSavedState()
    {
        // Returns to the step saved by openTitleMenu in savedScreenState and clears the lock.
        GameState.setParentState(17);
        GameState.setState(savedScreenState, false);
        GameState.tutorialMode = false;
        GameState.playSound(9);
    }

    private static boolean handleRecordsTouch(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        // These updates run before the null check, so they happen even when rows is null. Value 1
        // zeroes dragOffset and records the pointer y, 0 resets the divisor to 1, and 3 computes
        // the offset.
        if (action == 1) {
            dragOffset = 0;
            GameState.recordsPressed = true;
            GameState.recordsDragStartY = TextFormat.touchY;
        }
        if (action == 0) {
            GameState.recordsPressed = false;
            GameState.recordsDragDivisor = 1;
        }
        if (action == 3) {
            GameState.recordsPressed = false;
            // The divisor is 1 on the first value-3 call after a 0, then 5 until the next 0.
            // Example: recordsDragStartY 100 and pointer y 300 give -200 on that first call, and -40 for
            // the same gap afterwards.
            dragOffset = (GameState.recordsDragStartY - TextFormat.touchY) / GameState.recordsDragDivisor;
            GameState.recordsDragDivisor = 5;
        }

        boolean result = false;
        if (null == rows) {
            return false;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            // Only kinds 27 and 28 are tested here; entries of kind 23 and 24 are ignored.
            case 27:
            case 28:
                if (null != rows[idx]) {
                    switch (rows[idx][16]) {
                    case 2:
                    case 12:
                        if (true == checkHit(layer, offX, offY, rows[idx], action, true)) {
                            if (!executeActions) {
                                result = true;
                                // This break leaves only the inner switch; result is then returned
                                // below.
                                break;
                            }
                            actionType = rows[idx][16];
                            // The state to enter comes from GameState.choiceId rather than being
                            // fixed per button.
                            GameState.setState(GameState.choiceId, true);
                            GameState.clickCount = 0;
                            GameState.refresh();
                            GameState.playSound(9);
                            result = true;
                        }
                        break;
                    default:
                        if (true == checkHit(layer, offX, offY, rows[idx], action, true)) {
                            if (!executeActions) {
                                result = true;
                            }
                            result = true;
                        }
                        break;
                    }
                }

                if (result) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    private static boolean handleSaveSlotsTouch(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        if (true == popupOpen) {
            // Same popup routing as in checkMenuEvents; true is returned whatever the popup
            // reports.
            int type = handlePopupTouch(24, offX, offY, action, executeActions);
            switch (type) {
            case 3: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    GameState.clearBoard();
                    GameState.setParentState(17);
                    // slotInPlay is actionType + 1, so button 0 sets slot 1 and button 2 slot
                    // 3. init runs only for a slot not yet used.
                    if (true == GameState.slotUsed[actionType]) {
                        GameState.slotInPlay = actionType + 1;
                        GameState.setState(5, true);
                    } else {
                        GameState.slotInPlay = actionType + 1;
                        GameState.init();
                        GameState.setState(5, true);
                    }
                    break;
                }
                }
                break;
            }
            case 2: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    GameState.setParentState(17);
                    GameState.setState(24, true);
                    break;
                }
                }
                break;
            }
            }

            return true;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleSaveSlotButton(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleSaveSlotButton(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleSaveSlotButton(int layer, int offX, int offY, short[] row, int action, boolean executeActions)
    {
        if (null == row) {
            return false;
        }
        switch (row[16]) {
        case 0:
        case 1:
        case 2:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                // row[16] is 0 to 2 here and indexes GameState.slotUsed directly; the message
                // shown differs for used and empty slots.
                showMessageById(2, true == GameState.slotUsed[actionType] ? 7184 : 7193);
                return true;
            }
            break;
        case 3:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                // Unless slot 1 holds a game, the button shows a message instead of changing state.
                if (true == isFirstSlotUsed()) {
                    actionType = row[16];
                    GameState.setState(19, true);
                    GameState.playSound(8);
                } else {
                    showMessageById(1, 7191);
                }
                return true;
            }
            break;
        case 4:
            // Once finished is set this button is not even hit-tested, so the caller moves on to
            // earlier entries.
            if (true == finished) {
                return false;
            }
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(17, true);
                GameState.playSound(9);
                return true;
            }
            break;
        default:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        }
        return false;
    }

    private static boolean checkSpecialEvents(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        if (true == popupOpen) {
            // Same popup routing as in checkMenuEvents; true is returned whatever the popup
            // reports.
            int type = handlePopupTouch(24, offX, offY, action, executeActions);
            switch (type) {
            case 4: {
                changed = true;
                break;
            }
            case 3: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    // finished is set only when the chosen level can be entered; changed is set in
                    // every case.
                    if (true == GameState.canEnter(actionType + 1)) {
                        finished = true;
                    }
                    break;
                }
                }
                changed = true;
                break;
            }
            }
            return true;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleAutoAction(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleAutoAction(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleAutoAction(int layer, int offX, int offY, short[] row, int action, boolean executeActions)
    {
        if (null == row) {
            return false;
        }
        switch (row[16]) {
        case 3:
            // This entry takes no input unless there is a save or slot 1 holds a game.
            if ((false == GameState.hasSave) && (false == isFirstSlotUsed())) {
                return false;
            }
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(18, true);
                GameState.playSound(9);
                return true;
            }
            break;
        case 0:
        case 1:
        case 2:
            // An unused slot while there is a save or progress only gives a refusal sound;
            // checkHit is called with false on this path.
            if ((true != GameState.slotUsed[row[16]])
                && (false != isFirstSlotUsed()
                    || false != GameState.hasSave)) {
                if (true == checkHit(layer, offX, offY, row, action, false)) {
                    if (!executeActions) {
                        return true;
                    }
                    GameState.playSound(13);
                    return true;
                }
                break;
            }

            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                // Reaching here means the slot is used, or there is neither a save nor a game
                // in slot 1; in that case the game of slot actionType + 1 starts directly.
                if (true == GameState.slotUsed[actionType]) {
                    showMessageById(2, 7194);
                } else if ((false == GameState.hasSave)
                           && (false == isFirstSlotUsed())) {
                    GameState.slotInPlay = actionType + 1;
                    GameState.clearBoard();
                    GameState.setParentState(17);
                    GameState.setState(5, true);
                }
                return true;
            }
            break;
        default:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        }
        return false;
    }

    private static boolean handleOptionsTouch(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            // Logged only when there is no list to test.
            TextFormat.log("---------- TOUCH HERE ----------");
            return false;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            case 24:
                if (true == isTextHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleOptionsButton(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isBlockHit(layer, offX, offY, rows[idx], action)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleOptionsButton(layer, offX, offY, rows[idx], action, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleOptionsButton(int layer, int offX, int offY, short[] row, int action, boolean executeActions)
    {
        if (null == row) {
            return false;
        }
        switch (row[16]) {
        case 1:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                // The refresh and sound follow only when music is turned on.
                GameState.musicOn = (true != GameState.musicOn);
                if (true == GameState.musicOn) {
                    GameState.refresh();
                    GameState.playSound(11);
                }
                return true;
            }
            break;
        case 0:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.soundOn = (true != GameState.soundOn);
                // Turning sound on opens a dialog; turning it off only refreshes.
                if (true == GameState.soundOn) {
                    GameState.openDialog(1, 1);
                } else {
                    GameState.refresh();
                }
                return true;
            }
            break;
        case 4:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(17, true);
                GameState.refresh();
                GameState.playSound(9);
                return true;
            }
            break;
        // Case 8 below the default is still reached by its value.
        default:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        case 8:
            if (true == checkHit(layer, offX, offY, row, action, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = row[16];
                GameState.setState(22, true);
                GameState.openDialog(0, 1);
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Hit-tests the popup list entityData[24] and returns a code. It returns 0 when there is no
     * popup, popupOpen is off, popupButtons is 0 or nothing is hit. It returns 1 for a hit in probe
     * mode or on a kind 23, 24 or 27 entry, 3 for the button at index 1, 4 for index 2 and 2 for
     * index 4. The layer argument is never read; 24 is always passed on.
     */
    public static int handlePopupTouch(int layer, int offX, int offY, int action, boolean execute)
    {
        short[][] rows = entityData[24];
        if (null == rows) {
            return 0;
        }
        if (!(true == popupOpen)) {
            return 0;
        }
        if (popupButtons == 0) {
            return 0;
        }
        int idx = rows.length - 1;
        // Cleared on every call that gets past the three guards above.
        actionBlocked = false;
        while (idx >= 0) {
            short[] data = null;
            switch (rows[idx][0]) {
            case 24:
                if (true == isTextHit(24, offX, offY, rows[idx], action)) {
                    if (!execute) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 27:
                if (true == checkHit(24, offX, offY, rows[idx], action, execute)) {
                    if (!execute) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 23:
                if (true == isBlockHit(24, offX, offY, rows[idx], action)) {
                    if (!execute) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 28:
                data = rows[idx];
                if (null != data) {
                    int matched = 0;
                    // the popup buttons are told apart by their position in the list
                    switch (idx) {
                    case 1:
                        // Indices 1 and 2 answer only while popupButtons is not 1, and index 4 only
                        // while it is 1, so popupButtons picks which popup buttons are live. Kind 28
                        // entries at any other index never match and the scan goes on.
                        if (1 != popupButtons) {
                            if (true == checkHit(24, offX, offY, data, action, true)) {
                                if (!execute) {
                                    matched = 1;
                                } else {
                                    clearMessage();
                                    GameState.playSound(11);
                                    GameState.consumed = true;
                                    matched = 3;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (1 != popupButtons) {
                            if (true == checkHit(24, offX, offY, data, action, true)) {
                                if (!execute) {
                                    matched = 1;
                                } else {
                                    clearMessage();
                                    GameState.playSound(9);
                                    GameState.consumed = true;
                                    matched = 4;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (1 == popupButtons) {
                            if (true == checkHit(24, offX, offY, data, action, true)) {
                                if (!execute) {
                                    matched = 1;
                                } else {
                                    clearMessage();
                                    GameState.playSound(11);
                                    if (MapData.popupAction == 1) {
                                        showPage(0, 0);
                                    } else if (2 == MapData.popupAction) {
                                        if (GameState.isMulti) {
                                            ItemData.countEvent(4);
                                        }
                                    }
                                    // Reset whether or not either branch above ran.
                                    MapData.popupAction = 0;
                                    GameState.consumed = true;
                                    matched = 2;
                                }
                            }
                        }
                        break;
                    }
                    if (0 != matched) {
                        return matched;
                    }
                }
                break;
            }
            --idx;
        }
        return 0;
    }

    private static boolean checkMoveActions(int layer, int offX, int offY, short[][] rows, int action, boolean executeActions)
    {
        if (null == rows) {
            return false;
        }
        for (int idx = rows.length - 1; idx >= 0; --idx) {
            switch (rows[idx][0]) {
            case 27:
                short sheet = rows[idx][5];
                short frame = rows[idx][7];
                // Only kind 27 entries with field 5 equal to 38 are handled; field 7 then selects
                // between 7, 10 and 11.
                if (sheet == 38) {
                    if (frame == 7) {
                        if (checkHit(layer, offX, offY, rows[idx], action, true)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(9);
                            GameState.setParentState(GameState.screenState);
                            GameState.setState(24, true);
                            return true;
                        }
                    } else if (frame == 10) {
                        // A move by -scrollStep is allowed only while levelListStart is positive. At 0 a
                        // hit gives refusal sound 13, and checkHit is called with false.
                        if (levelListStart > 0) {
                            if (checkHit(layer, offX, offY, rows[idx], action, true)) {
                                if (!executeActions) {
                                    return true;
                                }
                                GameState.playSound(8);
                                scrollBy(-scrollStep);
                                return true;
                            }
                        } else if (checkHit(layer, offX, offY, rows[idx], action, false)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(13);
                            return true;
                        }
                    } else if (frame == 11) {
                        // Allowed while levelListStart is at most 11: levelListStart 11 gives 14 < 15 and scrolls,
                        // while levelListStart 12 gives 15 and is refused.
                        if (levelListStart + 3 < 15) {
                            if (checkHit(layer, offX, offY, rows[idx], action, true)) {
                                if (!executeActions) {
                                    return true;
                                }
                                GameState.playSound(8);
                                scrollBy(scrollStep);
                                return true;
                            }
                        } else if (checkHit(layer, offX, offY, rows[idx], action, false)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(13);
                            return true;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    private static int scrollDirection;

    /**
     * Entries are tested from last to first, so a later entry wins over an earlier overlapping
     * one. Only types 27 and 28 are hit tested, and checkHit always commits its mark; the execute
     * flag here only gates the follow-up action.
     */
    private static boolean processHits(int layer, int offX, int offY, short[][] entries, int action, boolean execute) {
        for (int i = entries.length - 1; i >= 0; i--) {
            switch (entries[i][0]) {
                case 27:
                case 28:
                    if (checkHit(layer, offX, offY, entries[i], action, true)) {
                        if (!execute) {
                            return true;
                        }
                        short frame = entries[i][7];
                        // An entry with field 5 equal to 38 and frame 4 plays sound 11,
                        // reapplies the current turn and starts the pending action before
                        // reporting the hit.
                        if (entries[i][5] == 38 && frame == 4) {
                            GameState.playSound(11);
                            GameState.setTurn(GameState.turn);
                            GameState.startAction(GameState.pendingTarget, false);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Identical to isBlockHit and isTextHit except for which field must equal 1. Mode 3 records
     * the first hit in actionBlocked and reports false; mode 0 always reports false.
     */
    public static boolean isAreaHit(int layer, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == isFilteredOut(2, layer, spr)) {
            return false;
        }
        if (1 == spr[7]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean isBlockHit(int layer, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == isFilteredOut(2, layer, spr)) {
            return false;
        }
        if (1 == spr[10]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean isTextHit(int layer, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == isFilteredOut(2, layer, spr)) {
            return false;
        }
        if (1 == spr[12]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean checkHit(int layer, int offX, int offY, short[] spr, int mode, boolean commit) {
        return checkHitMode(layer, offX, offY, spr, mode, commit, false);
    }

    private static boolean checkHitDefault(int layer, int offX, int offY, short[] spr, int mode) {
        return applyHit(layer, offX, offY, spr, mode, true, false, false);
    }

    private static boolean checkHitMode(int layer, int offX, int offY, short[] spr, int mode, boolean commit, boolean useBounds) {
        return checkHitFull(layer, offX, offY, spr, mode, commit, useBounds, false);
    }

    public static boolean checkHitFull(int layer, int offX, int offY, short[] spr, int mode, boolean commit, boolean useBounds, boolean forced) {
        return applyHit(layer, offX, offY, spr, mode, commit, useBounds, forced);
    }

    private static boolean applyHit(int layer, int offX, int offY, short[] spr, int mode, boolean commit, boolean useBounds, boolean forced) {
        if (spr == null) {
            return false;
        }
        if (true == isFilteredOut(2, layer, spr)) {
            return false;
        }
        if (0 == spr[18]) {
            return false;
        }
        // The sprite must have flag 10 set unless forced, and its group must have a loaded sprite
        // row; spr[18] equal to 0 disables hit testing entirely.
        if (1 != spr[10] && !forced || null == sprites[spr[5]]) {
            return false;
        }
        layoutSprite(offX, offY, spr, spr[5], spr[7], clipRect, useBounds);
        // clipRect is a shared static buffer, so the rectangle here is only valid until the next
        // layoutSprite call that writes into it.
        boolean hit = TextFormat.contains(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        if (true == commit) {
            switch (mode) {
                case 0: {
                    short prev = spr[11];
                    spr[11] = 0;
                    if (prev != spr[11]) {
                        changed = true;
                    }
                    break;
                }
                // Mode 1 only ever sets the mark on a hit and never clears it on a miss.
                case 1:
                    if (true == hit) {
                        short prev = spr[11];
                        spr[11] = 1;
                        if (prev != spr[11]) {
                            changed = true;
                        }
                    }
                    break;
                // Only the first sprite hit in a pass claims actionBlocked and is marked; every
                // later one is cleared, and mode 3 always reports no hit to the caller.
                case 3: {
                    short prev = spr[11];
                    if (!actionBlocked && true == hit) {
                        actionBlocked = true;
                        spr[11] = 1;
                    } else {
                        spr[11] = 0;
                    }
                    if (prev != spr[11]) {
                        changed = true;
                    }
                    return false;
                }
                case 4:
                    dirty = true;
                    break;
            }
        } else {
            // Without commit the mark is always cleared; changed is raised only when spr[11]
            // actually flips, here and in every branch above.
            short prev = spr[11];
            spr[11] = 0;
            if (prev != spr[11]) {
                changed = true;
            }
            if (3 == mode) {
                return false;
            }
        }
        return hit;
    }

    /**
     * Fills out as x, y, width, height. A non-negative spr[8] replaces the frame argument with the
     * index it maps to.
     */
    public static void layoutSprite(int offX, int offY, short[] spr, int group, int frame, int[] out, boolean useBounds) {
        int index = frame;
        if (spr[8] >= 0) {
            index = sprites[group][spr[6]].font.frameAt(spr[8], 0);
        }
        if (true == useBounds) {
            sprites[group][spr[6]].font.getBounds(out, index, spr[1] + offX, spr[2] + offY);
            // getBounds yields corners; subtracting turns them into a size, e.g. 10, 20, 40, 50
            // becomes 10, 20, 30, 30.
            out[2] -= out[0];
            out[3] -= out[1];
            return;
        }
        // Empty frames fall back to bounds; otherwise the frame's stored offset is shifted by the
        // sprite position and the offset.
        if (sprites[group][spr[6]].font.hitRectCount(index) <= 0) {
            sprites[group][spr[6]].font.getBounds(out, index, spr[1] + offX, spr[2] + offY);
            out[2] -= out[0];
            out[3] -= out[1];
            return;
        }
        sprites[group][spr[6]].font.getHitRect(index, 0, out, 0);
        out[0] += spr[1] + offX;
        out[1] += spr[2] + offY;
    }

    public static void updateSlotCount() {
        // Counts living members among the first six, stopping after the slot reported as last.
        Character.finishedCount = 0;
        for (int i = 0; i < 6; i++) {
            if (Game.current.isSlotFinished(i)) {
                Character.finishedCount++;
            }
            if (Game.current.isSlotPurchasable(i)) {
                break;
            }
        }
        // pageOffset goes negative when fewer than two members are alive.
        GameScreens.pageOffset = Character.finishedCount - 2;
    }

    public static void showEmptySlot(int slot) {
        if (Game.current.typeId == 204) {
            setCell(39, slot + 22, 7, 61);
            setCell(39, slot + 22, FIELD_ICON_SHOWN, 1);
            setCell(39, slot + 58, FIELD_ICON_SHOWN, 0);
            setCell(39, slot + 52, FIELD_ICON_SHOWN, 0);
            setCell(39, slot + 46, FIELD_ICON_SHOWN, 0);
            // Shift binds after addition, so the last row is 36 + 2*slot; with slot 3 the three rows
            // are 40, 41 and 42.
            setCell(39, 34 + (slot << 1), FIELD_ICON_SHOWN, 0);
            setCell(39, 35 + (slot << 1), FIELD_TEXT_SHOWN, 0);
            setCell(39, 34 + (slot + 1 << 1), FIELD_TOUCHABLE, 1);
            return;
        }
        setCell(57, slot + 22, 7, 61);
        setCell(57, slot + 22, FIELD_ICON_SHOWN, 1);
        setCell(57, slot + 58, FIELD_ICON_SHOWN, 0);
        setCell(57, slot + 52, FIELD_ICON_SHOWN, 0);
        setCell(57, slot + 46, FIELD_ICON_SHOWN, 0);
        setCell(57, 34 + (slot << 1), FIELD_ICON_SHOWN, 0);
        setCell(57, 35 + (slot << 1), FIELD_TEXT_SHOWN, 0);
        setCell(57, 34 + (slot + 1 << 1), FIELD_TOUCHABLE, 1);
    }

    public static boolean isBitSet(int bits, int bit) {
        // For bit 31 the masked value is negative, so this reports false even when the bit is set.
        if ((bits & 1 << bit) > 0) {
            return true;
        }
        return false;
    }

    /**
     * The index runs through shopItems row by row as one flat sequence matching shopItemEnabled. Cells
     * whose value lies outside 1 to 9 are always marked; marks are only ever set, never cleared
     * here.
     */
    public static void updateEnabledSlots(int flags) {
        int index = -1;
        for (int row = 0; row < shopItems.length; row++) {
            for (int col = 0; col < shopItems[row].length; col++) {
                index++;
                int value = Game.getItemValue(shopItems[row][col], 32);
                if ((isBitSet(flags, 1) || value != 1) && (isBitSet(flags, 2) || value != 2) && (isBitSet(flags, 3) || value != 3)
                        && (isBitSet(flags, 4) || value != 4) && (isBitSet(flags, 5) || value != 5) && (isBitSet(flags, 6) || value != 6)
                        && (isBitSet(flags, 7) || value != 7) && (isBitSet(flags, 8) || value != 8) && (isBitSet(flags, 9) || value != 9)) {
                    shopItemEnabled[index] = true;
                }
            }
        }
    }

    public static boolean isItemUnlocked(int id) {
        // In tutorial mode only id 0 can report itemUnlocked.
        if (GameState.tutorialMode) {
            if (id == 0) {
                return itemUnlocked[id];
            }
            return false;
        }
        return itemUnlocked[id];
    }

    // Special kinds are limited by how many already exist relative to the stage; other kinds use the enabled table.
    private static boolean canSpawn(int kind) {
        if (kind == 204) {
            workshopCount = 0;
            for (int i = 0; i < GameState.world.buildings.length; i++) {
                if (GameState.world.buildings[i] != null && GameState.world.buildings[i].typeId == 204) {
                    workshopCount++;
                }
            }
            if (workshopCount >= GameState.stage / 10 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 202) {
            warehouseCount = 0;
            for (int i = 0; i < GameState.world.buildings.length; i++) {
                if (GameState.world.buildings[i] != null && GameState.world.buildings[i].typeId == 202) {
                    warehouseCount++;
                }
            }
            if (warehouseCount >= GameState.stage / 15 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 203) {
            marketCount = 0;
            for (int i = 0; i < GameState.world.buildings.length; i++) {
                if (GameState.world.buildings[i] != null && GameState.world.buildings[i].typeId == 203) {
                    marketCount++;
                }
            }
            if (marketCount >= GameState.stage / 20 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 201) {
            if (GameState.tutorialMode) {
                return true;
            }
            // Without unlock bit 1 the count starts at 1, so the effective cap is one lower than
            // for the other special kinds.
            if (isBitSet(GameState.unlockBits, 1)) {
                wellCount = 0;
            } else {
                wellCount = 1;
            }
            for (int i = 0; i < GameState.world.buildings.length; i++) {
                if (GameState.world.buildings[i] != null && GameState.world.buildings[i].typeId == 201) {
                    wellCount++;
                }
            }
            if (wellCount >= GameState.stage / 10 + 1) {
                return false;
            }
            return true;
        }
        // A kind's flat index in shopItems is the same one updateEnabledSlots uses into shopItemEnabled;
        // a kind that is not there cannot spawn.
        int index = -1;
        int row = 0;
        l1: while (true) {
            int found;
            if (row < shopItems.length) {
                int col = 0;
                while (true) {
                    if (col >= shopItems[row].length) {
                        row++;
                        continue l1;
                    }
                    index++;
                    if (shopItems[row][col] == kind) {
                        found = index;
                        break;
                    }
                    col++;
                }
            } else {
                found = -1;
            }
            return -1 != found && shopItemEnabled[found];
        }
    }

    private static int lookupIndex(int id) {
        // The hundreds pick a base offset and the remainder adds to it, e.g. 215 gives
        // baseOffsets[2] + 15.
        return baseOffsets[id / 100] + id % 100;
    }

    private static String achievementName(int id) {
        return GameState.getText(id + 10244);
    }

    public static String lookupLabel(int id) {
        int base = 4096;
        int offset = id % 100;
        // Hundreds above 3 keep block 0's base; e.g. 215 reads string 4132 + 15 = 4147.
        switch (id / 100) {
            case 0:
                base = 4096;
                break;
            case 1:
                base = 4117;
                break;
            case 2:
                base = 4132;
                break;
            case 3:
                base = 4152;
                break;
        }
        return GameState.getText(base + offset);
    }

    public static String lookupDescription(int id) {
        int base = 4205;
        int offset = id % 100;
        switch (id / 100) {
            case 0:
                base = 4205;
                break;
            case 1:
                base = 4226;
                break;
            case 2:
                base = 4241;
                break;
            case 3:
                base = 4261;
                break;
        }
        return GameState.getText(base + offset);
    }

    /** The name of object or building id: texts 4181 on for the buildings 400..408. */
    public static String buildingName(int id) {
        return id >= 400 ? GameState.getText(4181 + id - 400) : lookupLabel(id);
    }

    /** The description of object or building id: texts 4290 on for the buildings 400..408. */
    public static String buildingDescription(int id) {
        return id >= 400 ? GameState.getText(4290 + id - 400) : lookupDescription(id);
    }

    public static boolean isFirstSlotUsed() {
        for (int i = 0; i < 1; i++) {
            if (true == Data.slotHasSave[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A true result means the sprite is excluded; callers bail out on true. Anything whose layer
     * differs from filterLayer is excluded, and with filterLayer matching, only sprites paired in
     * the first filterCount rows of filterPairs pass.
     */
    private static boolean isFilteredOut(int filter, int layer, short[] spr) {
        if (GameState.isLocked && filter == 1) {
            return false;
        }
        // filterMode 3 lets every filter through; otherwise only the filter equal to filterMode is
        // checked further.
        if (3 != filterMode && filterMode != filter) {
            return false;
        }
        if (15 == layer) {
            return false;
        }
        if (filterLayer == layer) {
            for (int i = 0; i < filterCount; i++) {
                if (filterPairs[i][0] == spr[0]) {
                    switch (spr[0]) {
                        case 20:
                            if (filterPairs[i][1] == spr[9]) {
                                return false;
                            }
                            break;
                        case 22:
                            if (filterPairs[i][1] == spr[12]) {
                                return false;
                            }
                            break;
                        case 23:
                            if (filterPairs[i][1] == spr[12]) {
                                return false;
                            }
                            break;
                        case 24:
                            // Type 24 passes for any table entry whose key is not -1, regardless
                            // of the sprite's own fields.
                            if (filterPairs[i][1] != -1) {
                                return false;
                            }
                            break;
                        case 25:
                            if (filterPairs[i][1] == spr[14]) {
                                return false;
                            }
                            break;
                        case 26:
                            if (filterPairs[i][1] == spr[13]) {
                                return false;
                            }
                            break;
                        case 27:
                            if (filterPairs[i][1] == spr[17]) {
                                return false;
                            }
                            break;
                        case 28:
                            if (filterPairs[i][1] == spr[17]) {
                                return false;
                            }
                            break;
                    }
                }
            }
        }
        return true;
    }

    private static void showMessageById(int buttons, int id) {
        if (id >= 0) {
            setMessage(buttons, GameState.getText(id), false);
        }
    }

    public static void setMessageById(int buttons, int id) {
        if (id >= 0) {
            setMessage(buttons, GameState.getText(id), true);
        }
    }

    public static void showMessage(String text) {
        if (text != null) {
            setMessage(1, text, true);
        }
    }

    private static void setMessage(int buttons, String msg, boolean isFlagged) {
        animating = false;
        popupOpen = true;
        SpriteDraw.popupButtons = buttons;
        SpriteDraw.messageText = msg;
        SpriteDraw.flagged = isFlagged;
        // Flagged messages enter event mode and snapshot the turn; clearMessage leaves the saved
        // turn untouched.
        if (true == SpriteDraw.flagged) {
            GameState.inEvent = true;
            GameState.savedTurn = GameState.turn;
        }
        changed = true;
    }

    public static void clearMessage() {
        GameState.inEvent = false;
        popupOpen = false;
        popupButtons = 0;
        messageText = null;
        popupTitle = null;
        flagged = false;
    }

    private static void setScrollRange(int left, int top, int width, int height, int total, int pageSize, int visibleCount, int step) {
        scrollBounds[0] = left;
        scrollBounds[1] = top;
        scrollBounds[2] = width;
        scrollBounds[3] = height;
        // Direction is always 1 here, so the width rather than the height is subtracted
        // below.
        scrollDirection = 1;
        scrollTotal = total;
        scrollPageSize = pageSize;
        scrollVisibleCount = visibleCount;
        scrollStep = step;
        scrollPos[0] = 0;
        // Scroll extent is remaining pages times step, e.g. total 25, page size 10, visibleCount 0, step
        // 40 gives 3 pages and 120. pageSize must not be zero.
        scrollPos[1] = Math.max((scrollTotal / scrollPageSize + (0 == scrollTotal % scrollPageSize ? 0 : 1) - scrollVisibleCount / scrollPageSize) * scrollStep, 0);
        if (scrollTotal > scrollVisibleCount) {
            scrollPos[1] += scrollVisibleCount / scrollPageSize * scrollStep - (scrollDirection == 0 ? height : width);
        }
        for (int i = 0; i < 2; i++) {
            int[] row;
            (row = gridCosts[i])[0] = -1;
            row[1] = -1;
        }
    }

    private static void scrollBy(int delta) {
        // Keeps the scroll position between 0 and the extent computed by setScrollRange.
        scrollPos[0] = Math.min(Math.max(0, scrollPos[0] + delta), scrollPos[1]);
    }

    public static short getCell(int layer, int row, int col) {
        return entityData[layer][row][col];
    }

    public static void setCell(int layer, int row, int col, int value) {
        // Indices and value are narrowed to 16 bits, so values beyond the short range wrap.
        entityData[(short) layer][(short) row][(short) col] = (short) value;
    }

    /**
     * Formats as HH:MM:SS, e.g. 3725000 ms becomes 01:02:05; hours past 99 simply print more
     * digits.
     */
    static StringBuffer formatTime(int millis) {
        StringBuffer buffer = new StringBuffer();
        int seconds = millis / 1000;
        int[] digits;
        (digits = new int[6])[0] = seconds / 3600 / 10;
        digits[1] = seconds / 3600 % 10;
        digits[2] = seconds / 60 % 60 / 10;
        digits[3] = seconds / 60 % 60 % 10;
        digits[4] = seconds % 60 / 10;
        digits[5] = seconds % 10;
        buffer.append(new StringBuffer().append("").append(digits[0]).append(digits[1])
                .append(":").append(digits[2]).append(digits[3])
                .append(":").append(digits[4]).append(digits[5]).toString());
        return buffer;
    }

    // Writes the game's record (GameState.saveData) to the shop save of the given slot.
    public static void saveGame(int slot) {
        try {
            saveBuffer = GameState.saveData(slot);
            TextFormat.saveBytes(new StringBuffer().append("shopsave").append(slot).toString(), saveBuffer);
            saveBuffer = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Opens the level list (layer 26) at its top: player levels 1 to 15, three a step, each with
     * the experience to the next level and the items that level unlocks.
     */
    static void openLevelList() {
        for (int i = 0; i < Level.records.length; i++) {
            Level.records[i][0] = (short) (i + 1);
            Level.records[i][1] = (short) GameState.experienceTable[i + 1];
            Level.records[i][2] = 0;
            for (int k = 0; k < ItemData.records.length; k++) {
                if (ItemData.records[k][3] == i + 1) {
                    Level.records[i][2]++;
                }
            }
        }
        // Positions 0 to 4 of step 1; updateLayer makes levelListStart (the first row) 0 to 12 of them.
        setScrollRange(0, 0, 1, 0, Level.records.length, 3, 0, 1);
    }

    public static void clearUnlockedItems() {
        for (int i = 0; i < 56; i++) {
            itemUnlocked[i] = false;
        }
    }

    public static void refreshEnabledSlots() {
        updateEnabledSlots(0);
    }

    private static void setPanelState(int listShown) {
        for (int i = 0; i < 8; i++) {
            // Rows 3 to 18 take the state while rows 23 to 32 take its opposite, so the two groups
            // are never shown together.
            setCell(11, i + 3, FIELD_ICON_SHOWN, listShown);
            setCell(11, i + 11, FIELD_TEXT_SHOWN, listShown);
        }
        int upgradeShown;
        if (listShown == 0) {
            upgradeShown = 1;
        } else {
            upgradeShown = 0;
        }
        setCell(11, 23, FIELD_TEXT_SHOWN, upgradeShown);
        for (int group = 0; group < 3; group++) {
            setCell(11, group + 24, FIELD_ICON_SHOWN, upgradeShown);
            setCell(11, group + 27, FIELD_TEXT_SHOWN, upgradeShown);
            setCell(11, group + 30, FIELD_ICON_SHOWN, upgradeShown);
        }
    }

    public static int countFilledSlots() {
        int count = 0;
        for (int i = 0; i < ItemData.counts.length; i++) {
            if (ItemData.counts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public static int countFilledNonSpecial() {
        int count = 0;
        // Only the first 45 counts are checked and entries 42 to 44 are skipped; counts must hold
        // at least 45 entries.
        for (int i = 0; i < 45; i++) {
            if (i != 42 && i != 43 && i != 44 && ItemData.counts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    private static int[] buildItemList(int prevLastItem) {
        int slot = 0;
        int item = 0;
        int[] result = new int[2];
        if (prevLastItem > 0) {
            // A later page resumes just after the last item the previous page showed.
            item = prevLastItem + 1;
        }
        menuLocked = true;
        // Below 300 coins, outside the tutorial, the locked variant of the button is shown (again,
        // after a list opened in the tutorial hid it).
        if (GameState.storageCapacity < 300 && !GameState.tutorialMode) {
            setCell(11, 20, 11, 7285);
            setCell(11, 19, 7, 61);
            setCell(11, 19, 9, 0);
            setCell(11, 19, FIELD_ICON_SHOWN, 1);
            setCell(11, 20, FIELD_TEXT_SHOWN, 1);
        } else {
            setCell(11, 19, FIELD_TOUCHABLE, 0);
            setCell(11, 19, FIELD_ICON_SHOWN, 0);
            setCell(11, 20, FIELD_TEXT_SHOWN, 0);
        }
        setCell(11, 2, 11, 7282);
        setCell(11, 33, FIELD_TEXT_SHOWN, 0);
        setCell(11, 34, FIELD_TEXT_SHOWN, 0);
        setCell(11, 35, FIELD_TEXT_SHOWN, 0);
        setCell(11, 36, FIELD_ICON_SHOWN, 0);
        setCell(11, 37, FIELD_ICON_SHOWN, 0);
        setCell(11, 38, FIELD_ICON_SHOWN, 0);
        setPanelState(1);
        if (GameState.difficulty == 0) {
            setCell(11, 39, FIELD_TEXT_SHOWN, 1);
        } else {
            setCell(11, 39, FIELD_TEXT_SHOWN, 0);
        }
        for (; item < ItemData.counts.length; item++) {
            if (ItemData.counts[item] != 0) {
                // Items are grouped nine per sprite row, e.g. item 20 uses group 23, frame 2.
                setCell(11, slot + 3, 5, 21 + item / 9);
                setCell(11, slot + 3, 7, item % 9);
                setCell(11, slot + 11, 13, item);
                slot++;
            }
            // Stops on the eighth filled slot without advancing, so item is the last one shown.
            if (slot == 8) {
                break;
            }
        }
        for (; slot < 8; slot++) {
            setCell(11, slot + 3, FIELD_ICON_SHOWN, 0);
            setCell(11, slot + 11, FIELD_TEXT_SHOWN, 0);
        }
        // result[1] holds the last item shown when the page filled up, and stays 0 when the list
        // ran out.
        if (item >= ItemData.counts.length) {
            result[0] = prevLastItem;
        } else {
            result[0] = prevLastItem;
            result[1] = item;
        }
        return result;
    }

    public static void openItemList() {
        menuLocked = true;
        setCell(11, 2, 11, 7282);
        setCell(11, 20, 11, 7285);
        cursorStep = 0;
        // Always restarts from the first page stored in pathStack and records where the next page
        // begins.
        activeSlots = buildItemList(pathStack[cursorStep]);
        pathStack[cursorStep + 1] = activeSlots[1];
        cursorStep++;
    }

    private static void updateShopButtons() {
        menuLocked = false;
        setCell(11, 2, 11, 7285);
        setCell(11, 20, 11, 7284);
        int tier;
        // Tier is (coins - 20) / 10, e.g. 75 coins gives 5; a tier of exactly 1 disables all three
        // purchases, otherwise one is offered while its count is below the tier.
        if ((tier = (GameState.storageCapacity - 20) / 10) != 1 && ItemData.counts[39] < tier) {
            setCell(11, 30, FIELD_TOUCHABLE, 1);
            setCell(11, 33, FIELD_TEXT_SHOWN, 1);
            setCell(11, 36, FIELD_ICON_SHOWN, 1);
            setCell(11, 30, 7, 28);
        } else {
            setCell(11, 33, FIELD_TEXT_SHOWN, 0);
            setCell(11, 33, FIELD_TEXT_SHOWN, 0);
            setCell(11, 30, 7, 92);
            setCell(11, 30, FIELD_TOUCHABLE, 0);
            setCell(11, 36, FIELD_ICON_SHOWN, 0);
        }
        if (tier != 1 && ItemData.counts[40] < tier) {
            setCell(11, 34, FIELD_TEXT_SHOWN, 1);
            setCell(11, 31, FIELD_TOUCHABLE, 1);
            setCell(11, 37, FIELD_ICON_SHOWN, 1);
            setCell(11, 31, 7, 28);
        } else {
            setCell(11, 34, FIELD_TEXT_SHOWN, 0);
            setCell(11, 34, FIELD_TEXT_SHOWN, 0);
            setCell(11, 31, 7, 92);
            setCell(11, 31, FIELD_TOUCHABLE, 0);
            setCell(11, 37, FIELD_ICON_SHOWN, 0);
        }
        if (tier != 1 && ItemData.counts[41] < tier) {
            setCell(11, 35, FIELD_TEXT_SHOWN, 1);
            setCell(11, 32, FIELD_TOUCHABLE, 1);
            setCell(11, 38, FIELD_ICON_SHOWN, 1);
            setCell(11, 32, 7, 28);
        } else {
            setCell(11, 35, FIELD_TEXT_SHOWN, 0);
            setCell(11, 35, FIELD_TEXT_SHOWN, 0);
            setCell(11, 32, 7, 92);
            setCell(11, 32, FIELD_TOUCHABLE, 0);
            setCell(11, 38, FIELD_ICON_SHOWN, 0);
        }
        if (tier != 1 && (ItemData.counts[39] < tier || ItemData.counts[40] < tier || ItemData.counts[41] < tier)) {
            setCell(11, 19, 7, 62);
            setCell(11, 19, FIELD_TOUCHABLE, 0);
        } else {
            setCell(11, 19, 7, 61);
            setCell(11, 19, FIELD_TOUCHABLE, 1);
        }
        // Flips the panel to the shop rows, hiding the item list rows filled by buildItemList.
        setPanelState(0);
    }

	private static final int TRADE_LAYER = 38;
	
	private static final int FIELD_TOUCHABLE = 10;
	private static final int FIELD_TEXT_SHOWN = 15;
	private static final int FIELD_ICON_SHOWN = 18;
	
	private static final int ENTITY_GFX = 0;
	public static int panelMode;

	
	public static int getTradeState(){
		int tradeState = Game.canTrade() ? 1 : 0;
		// A second-ingredient id of -1 means the recipe has only one ingredient, and the checks below
		// must not index ItemData.counts with it.
		int noSecondIngredient = ItemData.trade[6] == -1 ? 1 : 0;

		if (oneIngredient) {
			setCell(TRADE_LAYER, 22, FIELD_TOUCHABLE, 1);
			if (!GameState.paused) {
				setCell(TRADE_LAYER, 22, FIELD_ICON_SHOWN, 1);
				setCell(TRADE_LAYER, 23, FIELD_ICON_SHOWN, 1);
				setCell(TRADE_LAYER, 25, FIELD_ICON_SHOWN, 0);
				setCell(TRADE_LAYER, 24, FIELD_TEXT_SHOWN, 1);
			}
			setCell(TRADE_LAYER, 29, FIELD_TOUCHABLE, 0);
			setCell(TRADE_LAYER, 29, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 30, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 31, FIELD_TEXT_SHOWN, 0);
			setCell(TRADE_LAYER, 36, FIELD_TOUCHABLE, 0);
			setCell(TRADE_LAYER, 36, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 37, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 38, FIELD_TEXT_SHOWN, 0);
			setCell(TRADE_LAYER, 25, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 32, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 39, FIELD_ICON_SHOWN, 0);
			if (panelMode != 0)
				setCell(TRADE_LAYER, 22, 7, 47);
			else
				setCell(TRADE_LAYER, 22, 7, 28);
		} else {
			setCell(TRADE_LAYER, 22, FIELD_TOUCHABLE, 0);
			setCell(TRADE_LAYER, 29, FIELD_TOUCHABLE, 1);
			setCell(TRADE_LAYER, 36, FIELD_TOUCHABLE, 1);
			setCell(TRADE_LAYER, 22, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 29, FIELD_ICON_SHOWN, 1);
			setCell(TRADE_LAYER, 36, FIELD_ICON_SHOWN, 1);
			setCell(TRADE_LAYER, 23, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 30, FIELD_ICON_SHOWN, 1);
			setCell(TRADE_LAYER, 37, FIELD_ICON_SHOWN, 1);
			setCell(TRADE_LAYER, 25, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 32, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 39, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 24, FIELD_TEXT_SHOWN, 0);
			setCell(TRADE_LAYER, 31, FIELD_TEXT_SHOWN, 1);
			setCell(TRADE_LAYER, 38, FIELD_TEXT_SHOWN, 1);
		}
		// Worked values: first threshold alone gives 9, second alone 10, both 19. Bit 1 turns 10
		// into 12, otherwise adds 3. Bit 2 turns 9 into 11, otherwise adds 4. Bit 1 is tested
		// first, so 10 with both bits becomes 12, then 16.
		if (tradeState == 0) {
			if (noSecondIngredient != 0) {
				if (isBitSet(0, 0)) {
					tradeState = 2;
				}
			} else {
				if (ItemData.counts[ItemData.trade[4]] >= ItemData.trade[5])
					tradeState += 9;
				if (ItemData.counts[ItemData.trade[6]] >= ItemData.trade[7])
					tradeState += 10;
				if (isBitSet(0, 1)) {
					if (tradeState == 10) {
						tradeState = 12;
					} else {
						tradeState += 3;
					}
				}
				if (isBitSet(0, 2)) {
					if (tradeState == 9) {
						tradeState = 11;
					} else {
						tradeState += 4;
					}
				}
			}
		}
		return tradeState;
	}
	
	public static void refreshPanel() {
		if (GameState.currentScreen != GameState.activeScreen) {
			GameState.setParentState(10);
		}
		animating=false;
		int i=0, j=0, upgradeLevel=0, workersLeft=0;
		Character building = Game.current;
		upgradeLevel = building.upgradeLevel;
		workersLeft = building.workers;
		
		int status=0;
		
		if (GameState.paused && 21 != GameState.getStageId()) {
			if (GameState.paused || 21 != GameState.getStageId()) {
				setCell(TRADE_LAYER, 49, FIELD_ICON_SHOWN, 1);
				setCell(TRADE_LAYER, 50, FIELD_TEXT_SHOWN, 1);
				if (GameState.paused)
					setCell(TRADE_LAYER, 16, FIELD_TEXT_SHOWN, 0);
				else {
					setCell(TRADE_LAYER, 16, FIELD_TEXT_SHOWN, 1);
				}
			}
		} else {
			setCell(TRADE_LAYER, 49, FIELD_ICON_SHOWN, 0);
			if (GameState.paused && GameState.menuId == 64) 
			{
				setCell(TRADE_LAYER, 2, FIELD_ICON_SHOWN, 0);
			}
			else {
				setCell(TRADE_LAYER, 2, FIELD_ICON_SHOWN, 1);
			}
			setCell(TRADE_LAYER, 50, FIELD_TEXT_SHOWN, 0);
		}
		
		// cells 41..45 hold the slots of the current row
		for (i = 0, j = 41; j <= 45; i++, j++) {
			// Slots show only for rows 0 and 1 of IconTable.workerIcons while the type id is at most 111.
			// Otherwise all five cells are hidden.
			if (!(building.typeId > 111 || upgradeLevel >= 2)) {
				setCell(TRADE_LAYER, j, FIELD_ICON_SHOWN, 1);
				setCell(TRADE_LAYER, 46, FIELD_TEXT_SHOWN, 1);
				setCell(TRADE_LAYER, 47, FIELD_TEXT_SHOWN, 1);
				setCell(TRADE_LAYER, j, 1, IconTable.workerIcons[upgradeLevel][i]);
				// The first 'workers' slots get status 91 and the rest 90. For example, 2 workers
				// mark cells 41 and 42 as 91, and 43 to 45 as 90.
				if (workersLeft > 0) {
					status = 91;
				} else {
					status = 90;
				}
				setCell(TRADE_LAYER, j, 7, status);
				--workersLeft;
				setCell(TRADE_LAYER, 48, FIELD_TEXT_SHOWN, 0);
			} else {
				setCell(TRADE_LAYER, j, FIELD_ICON_SHOWN, 0);
				setCell(TRADE_LAYER, 48, FIELD_TEXT_SHOWN, 1);
				setCell(TRADE_LAYER, 46, FIELD_TEXT_SHOWN, 0);
				setCell(TRADE_LAYER, 47, FIELD_TEXT_SHOWN, 0);
			}
		}
		if (GameState.paused) {
			setCell(TRADE_LAYER, 26, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 33, FIELD_ICON_SHOWN, 0);
			setCell(TRADE_LAYER, 40, FIELD_ICON_SHOWN, 0);
		}
	}

	public static boolean loadSlotSprite(int slot) {
		if (sprites[slot][ENTITY_GFX] != null) {
			return true;
		}
		// On a miss, getEntry is given a chance to fill the slot before the second check.
		getEntry(slot);
		if (sprites[slot][ENTITY_GFX] != null) {
			return true;
		}
		return false;
	}

	public static boolean releaseGroup(int group) {
		int resourceIndex;
		int i;
		int slot;
		boolean done = false;
		int startOffset = -1;
		switch (group) {
			default:
				break;
			case 0:
				startOffset = 61;
				break;
			case 1:
				startOffset = 74;
				break;
			case 2:
				startOffset = 79;
				break;
			case 3:
				startOffset = 83;
				break;
		}
		// slots of a group are counted downwards from its start offset
		for (i = 0; i < shopItems[group].length; i++) {
			slot = startOffset - i;
			if (sprites[slot][ENTITY_GFX] != null) {
				// The resource index is read from the sprite before the sprite reference is
				// cleared.
				resourceIndex = GameState.indexOf(sprites[slot][ENTITY_GFX].resourceId);
				if (sprites[slot][ENTITY_GFX] != null)
					sprites[slot][ENTITY_GFX] = null;
				if (resourceIndex != -1) {
					if (GameState.resources[resourceIndex] != null) {
						GameState.resources[resourceIndex].release();
						GameState.resources[resourceIndex] = null;
					}
				}
			}

			// The result is true only when the loop reaches its last entry, so an empty group
			// returns false.
			if (i == shopItems[group].length - 1) {
				done = true;
			}
		}
		return done;
	}

  private static int flagIndex;
    
  public static void showPage(int page, int itemId) {
    progressCounter = 0;
    phase = 0;
    panelStates[0] = 0;
    panelStates[1] = 0;
    // A negative page keeps the page that was shown last.
    if(page >= 0)
      currentPage = page;
        
    // Must follow the page choice, because the range is sized by that page's item count.
    setScrollRange(34, 102, 270, 116, shopItems[currentPage].length, 1, 3, 90);
        
    focusIndex = -1;
    // A locked lesson at stages 50 and 75 starts at a fixed column; the same choice is repeated wherever
    // the page changes.
    if(GameState.lessonStage == 50 && GameState.lessonLocked)
      columnBase = 4;
    else if(GameState.lessonStage == 75 && GameState.lessonLocked)
      columnBase = 1;
    else
      columnBase = 0;
            
    if(itemId >= 0) {
      // Only the first pageItemCounts[currentPage] entries are searched. An id that is not found
      // leaves the view unscrolled and nothing selected.
      for(int i = 0; i < pageItemCounts[currentPage]; i++) {
        if(shopItems[currentPage][i] == itemId) {
          scrollBy(i * scrollStep);
                        
          // In a locked lesson from stage 48 upward, the fixed start column is kept instead of following
          // the scroll.
          if(GameState.lessonStage < 48 || !GameState.lessonLocked)
            columnBase = scrollPos[0] / scrollStep;
                        
          hasSelection = true;
          blinkOn = true;
          highlightIndex = i;
                        
          break;
        }
      }
    }
    GameState.world.hover = -1;
    SpriteDraw.animating = false;
    GameState.redraw = true;
        
    setCell(Menus.current, 1, 0, 0);
    GameState.setState(7, true);
    GameState.setParentState(24);
        
    GameState.refresh();
  }
    
  /** Advances the staged reveal: first the other pages, then the sprite slots of this page. */
  public static boolean stepPageLoad() {
    int first = -1;
    int last = -1;
    switch(currentPage) {
      case 0:
        first = 43;
        last = 62;
        break;
      case 1:
        first = 62;
        last = 74;
        break;
      case 2:
        first = 74;
        last = 79;
        break;
      case 3:
        first = 79;
        last = 83;
        break;
    }
        
    // Nothing advances until tick is positive; true is returned in every case.
    if(GameState.frameCounter > 0) {
                        
      // A locked lesson skips the group stage entirely.
      if(GameState.lessonLocked)
        phase = pageItemCounts.length - 1;
            
      if(phase < pageItemCounts.length - 1) {
                        
        // Builds the list of pages other than the current one in ascending order; with currentPage
        // 1 it holds {0, 2, 3}. phase indexes this list, so at most three groups are released.
        int[] otherPages = { -1, -1, -1 };
        int i = 0;
        for(int j = 0; i < otherPages.length; j++) {
          if(j != currentPage)
            otherPages[i++] = j;
        }
        // phase advances only when the group is fully released; otherwise the same group is
        // retried on the next call.
        if(releaseGroup(otherPages[phase]))
          phase++;
      }
            
      // The sprite slots of this page are loaded only after every other group has been released.
      // An unknown page leaves first and last at -1, so nothing is loaded.
      if(progressCounter < last - first && phase == pageItemCounts.length - 1) {
        int slot = first + progressCounter;
        // A slot that already has a sprite is skipped over.
        if(sprites[slot][0] != null) {
          progressCounter++;
          slot = first + progressCounter;
        }
                        
        if(GameState.lessonStage == 50)
          slot = last - 1;
                        
        if(loadSlotSprite(slot))
          progressCounter++;
                        
        // In a locked lesson loading stops after five slots by jumping the counter to the end of the
        // range.
        if(GameState.lessonLocked && progressCounter == 5)
          progressCounter = last - first;
      }
      return true;
    }
    return true;
  }
    
  /** Handles a touch on the rows of the shop page; with doIt false it only
   *  reports whether a row was hit. */
  private static boolean handleShopTouch(int layer, int offX, int offY, short[][] rows, int action, boolean doIt) {
    // These are set before the null check, so even a call without rows marks the screen dirty.
    drawn = false;
    GameState.dirty = true;
        
    if(rows == null)
      return false;
        
    // While popupOpen is set, only the level triggers are handled and every touch is consumed.
    if(true == SpriteDraw.popupOpen) {
      switch(handlePopupTouch(24, offX, offY, action, doIt)) {
        case 3:
          if(GameState.gems >= 0) {
            GameState.gems = Math.max(0, GameState.gems);
            shopItemEnabled[menuStep] = true;
            focusIndex = -1;
            GameState.playSound(15);
          }
               
          break;
      }
      return true;
    }
        
    // Any touch clears the highlight that showPage placed on a searched item.
    if(true == hasSelection) {
      hasSelection = false;
      highlightIndex = -1;
    }

    if(3 == action && focusIndex >= 0) {
      focusIndex = -1;
      SpriteDraw.changed = true;
    }

    // Rows are tested from last to first, so where rows overlap, the one listed later takes
    // the touch.
    for(int i = rows.length - 1; i >= 0; i--) {
      short[] row = rows[i];
            
      // Here the row's position in the array selects the behaviour, unlike the other handlers,
      // which switch on row[0].
      switch(i) {
        case 1 :
          if(true == checkHit(layer, offX, offY, row, action, true)) {
            if(!doIt)
              return true;
                        
            resetMenu();
            GameState.playSound(9);
                        
            return true;
          }
          break;
        case 2 :
          // With nothing to scroll back to, a hit is still tested with the flag false and the
          // touch is swallowed.
          if(columnBase > 0) {
            if(true == checkHit(layer, offX, offY, row, action, true)) {
              if(!doIt)
                return true;
                            
              scrollBy(-scrollStep * 3);
              focusIndex = -1;
              GameState.playSound(8);
              return true;
            }
          } else if(true == checkHit(layer, offX, offY, row, action, false)) {
            if(!doIt)
              return true;
                        
            return true;
          }
          break;
        case 3 :
          // Forward scrolling is offered only while more than three items lie beyond columnBase,
          // and each press moves three steps.
          if(columnBase + 3 < shopItems[currentPage].length) {
            if(true == checkHit(layer, offX, offY, row, action, true)) {
              if(!doIt)
                return true;
                            
              scrollBy(scrollStep * 3);
              focusIndex = -1;
              GameState.playSound(8);
              return true;
            }
          } else if(true == checkHit(layer, offX, offY, row, action, false)) {
            if(!doIt)
              return true;
                        
            return true;
          }
          break;
        case 4 :
        case 5 :
        case 6 :
        case 7 :
          if(true == checkHit(layer, offX, offY, row, action, true)) {
            if(!doIt) {
              return true;
            }
                        
            // row[16] holds the page this tab opens. Switching pages resets the start column and
            // scroll range in the same way as showPage.
            if(currentPage != row[16]) {
              currentPage = row[16];
              if(GameState.lessonStage == 50 && GameState.lessonLocked)
                columnBase = 4;
              else if(GameState.lessonStage == 75 && GameState.lessonLocked)
                columnBase = 1;
              else
                columnBase = 0;
              setScrollRange(34, 102, 270, 116, shopItems[currentPage].length, 1, 3, 90);
              focusIndex = -1;
              GameState.menuState = 1;
              GameState.savedTick = GameState.frameCounter;
            }
                        
            GameState.playSound(11);
            GameState.setTarget(layer, row[0], row[17]);
            // Restarts the staged reveal in stepPageLoad for the page now shown.
            progressCounter = 0;
            phase = 0;
            return true;
          }
           
          break;
        case 10 :
        case 18 :
        case 26 :
          // The column's item index is the scroll start plus the column's own offset: with
          // columnBase 4 and row[16] 2 it is 6.
          int index = columnBase + row[16];
          if(index != focusIndex) {
            if(sprites[row[5]][row[6]] == null) {
              sprites[row[5]][row[6]] = GameState.createSprite(row[0], row[5], 1);
            }
            // Columns past the end of the page's items do not react.
            if(index < shopItems[currentPage].length) {
              int price = Game.getItemValue(shopItems[currentPage][index], 6);
              boolean hit = checkHitMode(layer, offX + shopShiftX, offY, row, action, true, true);
              // The price is cleared after lookup, so in this mode gold never blocks the purchase.
              if(GameState.lessonLocked && GameState.lessonStage == 76)
                price = 0;
              if(true == hit) {
                if(!doIt) {
                  return true;
                }
                if(GameState.coins < price && canSpawn(shopItems[currentPage][index])) {
                  GameState.playSound(16);
                  GameState.setParentState(GameState.screenState);
                  GameState.setState(7, true);
                  SpriteDraw.popupTitle = GameState.getText(7379);
                  setMessageById(1, 7287);
                  return true;
                }
                if(index != focusIndex) {
                  focusIndex = -1;
                }
                // Items that can be spawned are placed at once; all others go through the
                // confirmation dialog via openItemDetail.
                if(canSpawn(shopItems[currentPage][index])) {
                  activateItem(layer, row, shopItems[currentPage][index]);
                                        
                  int px = 160 + GameState.pointerX;
                  int py = 120 + GameState.pointerY;
                  int cell = GameState.world.findCell(px, py);
                  if(GameState.world.cellType(cell) == 8) {
                    Game.selectedItem = GameState.world.buildings[Game.selectedIndex];
                    GameState.scrollTo(Game.selectedItem.posX - 320, Game.selectedItem.posY - 240);
                  }
                  return true;
                }
                GameState.playSound(16);
                openItemDetail(currentPage, shopItems[currentPage][index]);
                return true;
              }
            }
          }
          break;
        case 13 :
        case 21 :
        case 29 :
          int itemIndex = 0;
          // Entries equal to 200 never react to this row.
          if((itemIndex = columnBase + row[16]) != focusIndex && itemIndex < shopItems[currentPage].length && 200 != shopItems[currentPage][itemIndex]) {
            // When coming from screen 15, a hit only plays the error sound.
            if(15 != GameState.returnScreen) {
              if(true == checkHit(layer, offX + shopShiftX, offY, row, action, true)) {
                if(!doIt)
                  return true;
                setCell(layer, 10, 11, 0);
                setCell(layer, 18, 11, 0);
                setCell(layer, 26, 11, 0);
                openItemDetail(currentPage, shopItems[currentPage][itemIndex]);
                return true;
              }
            } else if(true == checkHit(layer, offX + shopShiftX, offY, row, action, false)) {
              if(!doIt)
                return true;
              GameState.playSound(16);
              return true;
            }
          }
          break;
      }
    }
    return false;
  }
    
  static void resetMenu() {
    GameState.world.reset();
    GameState.setParentState(GameState.screenState);
    GameState.setState(24, true);
    GameState.refresh();
  }
    
  private static void activateItem(int layer, short[] row, int itemId) {
    // Without canSpawn and canPay this does nothing, not even a sound.
    if(true == canSpawn(itemId) && GameState.canPay(itemId)) {
      switch(GameState.world.viewMode) {
        case 1 :
          GameState.closeWorldView();
          GameState.world.collapse();
          break;
        case 2 :
          GameState.closeWorldView();
          GameState.world.expand();
          break;
        case 3 :
        case 4 :
          GameState.world.setMode(0);
          break;
        case 5 :
          GameState.closeWorldView();
          GameState.world.reverse();
          break;
      }
      // Item 204 reselects the pending board entry instead of placing a new item.
      if(GameState.world.pending != null &&
          itemId == 204) {
        GameState.world.select(GameState.world.pending);
      } else {
        GameState.world.place(itemId, -1, -1, false);
      }
      // Only a kind 27 row supplies its own target values.
      if(27 == row[0]) {
        GameState.setTarget(layer, row[0], row[17]);
      } else {
        GameState.setTarget(layer, 27, 27);
      }
      GameState.world.setIndex(GameState.world.focus.index);
                    
      GameState.setParentState(7);
      GameState.setState(24, true);
      GameState.playSound(11);
    }
  }

    
  /**
   * Stores the page and item id for the confirmation dialog; processConfirmClick places detailItem
   * when it is confirmed.
   */
  private static void openItemDetail(int page, int itemId) {
    setCell(7, 1, FIELD_ICON_SHOWN, 0);
    bonusPending = true;
    detailPage = page;
    detailItem = itemId;
    setCell(8, 1, 7, 43);
    GameState.setParentState(GameState.screenState);
    GameState.setState(8, true);
    GameState.playSound(10);
  }

  /** Handles a touch on the confirmation dialog that follows a chosen item. */
  private static boolean processConfirmClick(int layer, int offX, int offY, short[][] rows, int action, boolean doIt) {
    if(rows == null)
      return false;

    if(true == SpriteDraw.popupOpen) {
      switch(handlePopupTouch(24, offX, offY, action, doIt)) {
        case 2:
          GameState.confirmPending = true;
          GameState.pendingState = GameState.parentState;
          break;
      }
      return true;
    }

    for(int i = rows.length - 1; i >= 0; i--) {
      switch(rows[i][0]) {
        case 20 :
          if(true == isAreaHit(layer, offX, offY, rows[i], action)) {
            if(!doIt)
              return true;

            GameState.setState(GameState.parentState, false);
            GameState.playSound(9);
            return true;
          }
          break;
        case 23 :
          if(true == isBlockHit(layer, offX, offY, rows[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 24 :
          if(true == isTextHit(layer, offX, offY, rows[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 27 :
          // Only the kind 27 row at index 2 closes the dialog; other kind 27 rows just swallow
          // the touch.
          if(i == 2) {
            if(true == checkHit(layer, offX, offY, rows[i], action, true)) {
              if(!doIt)
                return true;

              GameState.setState(GameState.parentState, false);
              setCell(7, 1, FIELD_ICON_SHOWN, 1);
              GameState.playSound(9);
              return true;
            }
          } else if(true == checkHit(layer, offX, offY, rows[i], action, false)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 28 :
          if(4 == rows[i][7] && true == checkHit(layer, offX + shopShiftX, offY, rows[i], action, true)) {
            if(!doIt)
              return true;

            if(true == bonusPending) {
              // The price is that of the item openItemDetail stored, cleared at locked lesson stage 77.
              int price = Game.getItemValue(detailItem, 6);
              if(GameState.lessonLocked && GameState.lessonStage == 77)
                price = 0;
              if(GameState.coins < price) {
                GameState.setParentState(GameState.returnScreen);
                GameState.setState(GameState.parentState, false);
                SpriteDraw.popupTitle = GameState.getText(7379);
                setMessageById(1, 7287);
                // False is returned here even though the touch was handled.
                return false;
              }
              GameState.setState(GameState.parentState, false);
              activateItem(layer, rows[i], detailItem);
            } else {
              GameState.setParentState(GameState.parentState);
              GameState.setState(24, true);
              GameState.world.addItem(detailItem, -1, -1, Game.itemFlags[flagIndex] == 1);
              GameState.playSound(11);
            }
            return true;
          }
          break;
      }
    }
    return false;
  }

  /** Handles a touch on the upgrade menu and its tree of pages. */
  private static boolean processUpgradeClick(int layer, int offX, int offY, short[][] rows, int action, boolean doIt) {
    if(rows == null)
      return false;

    for(int i = rows.length - 1; i >= 0; i--) {
      switch(rows[i][0]) {
        case 23 :
          if(true == isBlockHit(layer, offX, offY, rows[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 24 :
          if(true == isTextHit(layer, offX, offY, rows[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 27 :
          if(true == checkHit(layer, offX, offY, rows[i], action, true)) {
            if(!doIt)
              return true;

            // Integer division makes tier step by one for every 10 upgrade levels: level 40 gives
            // tier 2 and level 45 still gives tier 2. Each upgrade below adds 10, which raises
            // tier by exactly one.
            int tier = (GameState.storageCapacity - 20) / 10;
            switch(i) {
              case 1 :
                if(!GameState.lessonLocked) {
                  if(!menuLocked) {
                    setCell(layer, 19, FIELD_TOUCHABLE, 1);
                    setCell(layer, 1, 7, 6);
                    if(countFilledSlots() == 0)
                      setCell(layer, 39, FIELD_TEXT_SHOWN, 1);
                    setCell(layer, 22, 7, 10);
                    setCell(layer, 21, 7, 9);
                    if(countFilledSlots() > 8) {
                      setCell(layer, 21, FIELD_ICON_SHOWN, 1);
                      setCell(layer, 22, FIELD_ICON_SHOWN, 1);
                    } else {
                      setCell(layer, 21, FIELD_ICON_SHOWN, 0);
                      setCell(layer, 22, FIELD_ICON_SHOWN, 0);
                    }
                    openItemList();
                    GameState.playSound(9);
                    break;
                  }
                  GameState.setState(GameState.parentState, false);
                  GameState.playSound(9);
                }
                break;
              case 19 :
                if(menuLocked) {
                  setCell(layer, 39, FIELD_TEXT_SHOWN, 0);
                  setCell(layer, 21, FIELD_ICON_SHOWN, 0);
                  setCell(layer, 22, FIELD_ICON_SHOWN, 0);
                  setCell(layer, 1, 7, 5);
                  updateShopButtons();
                  GameState.playSound(11);
                  break;
                }
                if(GameState.lessonLocked) {
                  GameState.triggerEvent(33);
                  setCell(11, 1, FIELD_ICON_SHOWN, 1);
                }
                // Tier 1 is free. Higher tiers need at least tier units of each of items 39, 40
                // and 41, and consume that many of each, keeping itemTotal in step with the
                // counts.
                if(tier == 1 || ItemData.counts[39] >= tier && ItemData.counts[40] >= tier && ItemData.counts[41] >= tier) {
                  GameState.storageCapacity += 10;
                  if(tier > 1) {
                    ItemData.counts[39] -= tier;
                    GameState.itemTotal -= tier;
                    ItemData.counts[40] -= tier;
                    GameState.itemTotal -= tier;
                    ItemData.counts[41] -= tier;
                    GameState.itemTotal -= tier;
                  }
                  GameState.setState(GameState.parentState, true);
                  setCell(11, 2, 11, 7282);
                  setCell(11, 20, 11, 7285);
                }
                // These cells are set whether or not the upgrade went through.
                setCell(11, 33, FIELD_TEXT_SHOWN, 1);
                setCell(11, 34, FIELD_TEXT_SHOWN, 1);
                setCell(11, 35, FIELD_TEXT_SHOWN, 1);
                setCell(11, 36, FIELD_ICON_SHOWN, 1);
                setCell(11, 37, FIELD_ICON_SHOWN, 1);
                setCell(11, 38, FIELD_ICON_SHOWN, 1);
                setCell(11, 30, 7, 28);
                setCell(11, 31, 7, 28);
                setCell(11, 32, 7, 28);
                GameState.playSound(11);
                break;
              case 21 : {
                // go one level deeper unless the current node is already the open end of the path
                boolean advance = cursorStep == 0;
                if(!advance && !backtracking && activeSlots[0] != pathStack[0]) {
                  // Descending a level is skipped only when the path already holds this node's
                  // second entry followed by a 0, meaning that entry is the open end; at depth 0
                  // the path always advances.
                  boolean found = false;
                  for(int n = 0; n < pathStack.length; n++) {
                    if(activeSlots[1] == pathStack[n] && n < pathStack.length - 1 && pathStack[n + 1] == 0) {
                      found = true;
                      break;
                    }
                  }
                  advance = !found;
                }
                if(advance)
                  cursorStep++;

                activeSlots = buildItemList(pathStack[cursorStep]);
                pathStack[cursorStep + 1] = activeSlots[1];
                setCell(layer, 22, 7, 8);

                // look for any owned entry after this node
                boolean more = false;
                // Any nonzero count in ItemData.counts beyond this node's second entry counts as
                // further content, so the first one found ends the scan.
                if(cursorStep < pathStack.length && activeSlots[1] != 0) {
                  for(int n = activeSlots[1] + 1; n < ItemData.counts.length; n++) {
                    if(ItemData.counts[n] != 0) {
                      more = true;
                      break;
                    }
                  }
                }
                // backtracking records that depth was pushed one level past the node just opened,
                // so the back button (case 22) first undoes that extra step before moving up.
                if(more) {
                  cursorStep++;
                  backtracking = true;
                } else {
                  backtracking = false;
                  setCell(layer, 21, 7, 11);
                }
                GameState.playSound(8);
                break;
              }
              case 22 :
                if(cursorStep > 0) {
                  if(backtracking) {
                    cursorStep--;
                    backtracking = false;
                  }
                  // Steps back to the parent node recorded one level up in pathStack.
                  activeSlots = buildItemList(pathStack[cursorStep - 1]);
                  cursorStep--;
                  setCell(layer, 21, 7, 9);
                }
                if(activeSlots[0] == 0)
                  setCell(layer, 22, 7, 10);
                GameState.playSound(8);
                break;
              case 30 : {
                int missing = tier - ItemData.counts[39];
                // Buying the shortfall costs 15 credits per unit: at tier 3 with one unit owned,
                // two are bought for 30.
                int cost = missing * 15;
                // When credits fall short, nothing is changed, the error flag is raised and false
                // is returned.
                if(GameState.gems - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 33, FIELD_TEXT_SHOWN, 0);
                setCell(11, 30, 7, 92);
                setCell(11, 30, FIELD_TOUCHABLE, 0);
                setCell(11, 36, FIELD_ICON_SHOWN, 0);
                ItemData.counts[39] += missing;
                GameState.itemTotal += missing;
                GameState.gems -= cost;
                GameState.playSound(15);
                // The upgrade button is enabled as soon as all three items reach the tier.
                if(tier == 1 || ItemData.counts[39] >= tier && ItemData.counts[40] >= tier && ItemData.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, FIELD_TOUCHABLE, 1);
                }
                break;
              }
              case 31 : {
                int cost = (tier - ItemData.counts[40]) * 15;
                if(GameState.gems - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 34, FIELD_TEXT_SHOWN, 0);
                setCell(11, 31, 7, 92);
                setCell(11, 31, FIELD_TOUCHABLE, 0);
                setCell(11, 37, FIELD_ICON_SHOWN, 0);
                // Unlike case 30, the sound plays here before the counts are updated.
                GameState.playSound(15);
                int missing = tier - ItemData.counts[40];
                ItemData.counts[40] += missing;
                GameState.itemTotal += missing;
                GameState.gems -= cost;
                if(tier == 1 || ItemData.counts[39] >= tier && ItemData.counts[40] >= tier && ItemData.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, FIELD_TOUCHABLE, 1);
                }
                break;
              }
              case 32 : {
                int cost = (tier - ItemData.counts[41]) * 15;
                if(GameState.gems - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 35, FIELD_TEXT_SHOWN, 0);
                setCell(11, 32, 7, 92);
                setCell(11, 32, FIELD_TOUCHABLE, 0);
                setCell(11, 38, FIELD_ICON_SHOWN, 0);
                GameState.playSound(15);
                int missing = tier - ItemData.counts[41];
                ItemData.counts[41] += missing;
                GameState.itemTotal += missing;
                GameState.gems -= cost;
                if(tier == 1 || ItemData.counts[39] >= tier && ItemData.counts[40] >= tier && ItemData.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, FIELD_TOUCHABLE, 1);
                }
                break;
              }
            }
            return true;
          }
          break;
        case 28 : {
          short[] row = rows[i];
          if(row != null) {
            switch(row[7]) {
              case 34 :
                if(true == checkHit(layer, offX, offY, row, action, true)) {
                  if(!doIt)
                    return true;

                  GameState.world.setMode(4);
                  GameState.setState(GameState.parentState, false);
                  GameState.playSound(8);
                  return true;
                }
                break;
              case 35 :
                if(true == checkHit(layer, offX, offY, row, action, true)) {
                  if(!doIt)
                    return true;

                  SpriteDraw.itemsOpen = true;
                  // The offer list is read fresh each time the items view opens.
                  itemCount = Game.offerCount();
                  offeredIds = Game.offerIds();
                  flagIndex = -1;
                  if(GameState.lessonStage == 50 && GameState.lessonLocked)
                    columnBase = 4;
                  else if(GameState.lessonStage == 75 && GameState.lessonLocked)
                    columnBase = 1;
                  else
                    columnBase = 0;
                  setScrollRange(35, 13, 252, 217, itemCount, 2, 6, 90);
                  focusIndex = -1;
                  GameState.setState(14, true);
                  GameState.playSound(8);
                  return true;
                }
                break;
              default :
                if(true == checkHit(layer, offX, offY, row, action, true))
                  return true;
                break;
            }
          }
          break;
        }
      }
    }
    return false;
  }

  /** Loads the sprite of the first offered item whose slot has none yet. */
  public static boolean loadNextOfferSprite() {
    for(int n = 0; n < itemCount; n++) {
      int itemId = offeredIds[n];
      // Item ids encode their group in the hundreds, so 204 belongs to group 2.
      int group = itemId / 100;
      int slot = -1;
      search:
      for(int g = 0; g < slotOrder.length; g++) {
        if(group == slotOrder[g]) {
          for(int m = 0; m < pageItemCounts[g]; m++) {
            if(itemId == shopItems[g][m]) {
              slot = groupSlotBases[g] + m;
              break search;
            }
          }
        }
      }
      // At most one sprite is loaded per call, so this has to be called repeatedly until it
      // returns false.
      int spriteSlot = 78 + slot;
      if(null == sprites[spriteSlot][0]) {
        getEntry(spriteSlot);
        return true;
      }
    }
    return false;
  }
}
