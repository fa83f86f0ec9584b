public class SpriteDraw {
	public static final int[] slotWidths = { 354, 40, 3, 3, 3, 281, 266, 3 };
	public static final int[] colorTable = { 7, 7, 7, 7, 7, 10, 7, -20 };
	public static final int[] layerOffsetsY = new int[30];
	public static final int[] layerScales = new int[30];
	public static final int[][] itemTable = { { 1, -1, -1, -1, -1 },
			{ 3, -1, -1, -1, -1 }, { 5, -1, -1, -1, -1 },
			{ 1, -1, -1, -1, -1 }, { 3, -1, -1, -1, -1 },
			{ 5, -1, -1, -1, -1 }, };
	public static final int[][] costTable = { { 45, 0, 0, 0, 0 },
			{ 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 },
			{ 45, 0, 0, 0, 0 }, { 45, 0, 0, 0, 0 }, };
	static int counter = 0;
	public static int displayedCount = 0;
	static boolean enabled = false;
	static boolean dialogOpen = false;
	private static int pendingCost = 0;
	static int dragOffset = 0;
	private static int[] slotOrder = { 0, 1, 2, 3, 5, 7, 6, 4 };
	private static short[][][] frameData = { { { -15, 10, 150, 80, 0, 2, 0, 0,
			-1 }, { 120, 10, 60, 20, 0, 2, 0, 0, -1 },
			{ -15, 35, 87, 12, 0, 2, 0, 0, 3106 },
			{ 110, 35, 60, 20, 0, 2, 0, 0, -1 },
			{ -15, 60, 87, 12, 0, 2, 0, 0, 3115 },
			{ 60, 60, 110, 70, 0, 2, 0, 0, -1 },
			{ -15, 85, 60, 20, 0, 2, 0, 0, 3108 },
			{ 47, 85, 110, 70, 0, 2, 0, 0, -1 } } };
	private static short[] cellBuffer = { 18, 2, 36, 11, 0, 2, 1, 1, -1 };
	private static short[][][] auxFrames = { { { 65, 10, -1 }, { 65, 35, 45 },
			{ 40, 63, 66 } } };
	private static short[] altOffsets = { 11, 3, 22 };
	public static boolean busy = false;
	public static boolean needsRedraw = false;
	public static int cursor = 0;
	private static short[][][] entityData = null;
	public static Sprite[][] sprites = null;
	private static short[] mapData = null;
	private static short[] attrData = null;
	private static String resourcePath = null;
	public static int[] clipRect = new int[4];
	private static int cursor2 = 0;
	static boolean dirty = false;
	private static boolean actionBlocked = false;
	public static boolean enabled2 = false;
	private static boolean blinkOn = true;
	public static int[] stateCounters = new int[2];
	private static int accumulator = 0;
	private static int accumTarget = 0;
	private static int accumStep = 0;
	private static int rowBase = 0;
	private static int currentPage = 0;
	private static int columnBase = 0;
	private static int offsetY = 0;
	public static int state = 1;
	public static boolean[] dirtyRows = new boolean[56];
	public static boolean[] visited;
	private static int focusIndex = -1;
	private static int menuStep = -1;
	private static boolean hasSelection = false;
	private static int scrollOffset = -1;
	private static boolean bonusPending = true;
	private static int cursorIndex2 = -1;
	private static int bonusTime = 0;
	public static int cursorIndex = 0;
	private static int itemCount = 0;
	private static int lastUpdate = -1;
	private static int[] pendingIndices = null;
	private static int pauseStart = -1;
	public static int actionType = -1;
	public static boolean finished = false;
	private static short[] rowCoords = new short[17];
	private static short[] buttonSprite = new short[19];
	private static short[] baseOffsets;
	private static short[] clickScript = new short[25];
	private static short[][] cellData;
	private static short[][] groupData;
	private static short[] groupFlags;
	public static boolean itemsOpen = false;
	public static boolean changed = true; 
	public static short[] currentScript = null;
	private static boolean drawn = false;
	private static int[] speedTable = { 6, 4 };
	private static int filterMode = 0;
	private static int filterCode = -1;
	private static int filterCount = 0;
	private static int cursorStep = 0;
	private static int[] activeSlots = new int[2];
	/**
	 * Sized to one entry per 8 counts plus 2. Example: 64 counts give 10 entries.
	 */
	private static int[] pathStack = new int[ItemData.counts.length / 8 + 2];
	private static int[][] cellTable = new int[15][2];
	public static boolean menuLocked = true;
	private static int[] rowOffsets = { 0, 0, 0 };
	static boolean animating = false;
	private static long animStartTime;
	static long lastHitTime;
	static int flagBits = 0;
	private static int[] rowHeights = new int[5];
	private static int lastCommand = -1;
	private static int frameCount = 0;
	private static int[] indexTable = { -1, -1, -1, -1, -1, -1 };
	static int blockCount = -1;
	static int[] slotValues = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1 };
	private static int energy = 0;
	private static int bonusPoints = 0;
	private static int loopLimit = -1;
	private static int[] startTicks = new int[40];
	private static int[] elapsedTicks = new int[40];
	private static String[] messages = new String[40];
	private static int[] frames = new int[40];
	private static int[] indexBuffer = new int[40];
	private static int[] frameCounts = new int[40];
	private static int[] slotX = new int[40];
	private static int[] frameLimits = new int[40];
	private static int[] delays = new int[40];
	private static boolean[] looping = new boolean[40];
	public static boolean hasPending = false;
	private static boolean resetPending = false;
	private static int[] textBounds = new int[4];
	public static int speedIndex;
	private static boolean backtracking = false;
	private static int levelIndex = -1;
	private static int levelOneCount = 0;
	private static int levelTwoCount = 0;
	private static int levelThreeCount = 0;
	private static int levelZeroCount = 0;
	public static boolean hideSlots = false;
	public static int cameraX = 0;
	private static String messageText = null;
	public static String statusText = null;
	private static boolean flagged = false;
	public static int cameraY = 0;
	private static int[] scrollBounds = new int[4];
	private static int hitLimit = 0;
	private static int scoreStart;
	private static int scrollPageSize;
	private static int scrollStart;
	private static int scrollStep;
	private static int[] scrollPos = new int[2];
	private static int[][] gridCosts = new int[2][2];
	private static byte[] numberBytes = null;
	private static int progressCounter = 0;
	private static int phase = 0;
	static {
		byte[] slotMap = { 1, 2, 3, 4, 7, 0, 5, 6 };
	}

	// Handles a touch on the type-27 elements of a screen; returns true when an element took the touch.
	private static boolean handleRoomTouch(int screen, int x, int y, short[][] elements, int action, boolean execute) {
		// Scans from the last element to the first and stops at the first one that reports a hit,
		// so later elements win over earlier ones that overlap them. Only type-27 elements are
		// considered, and while enabled is set none of them respond.
		for (int index = elements.length - 1; index >= 0; index--) {
			if (27 == elements[index][0]) {
				short[] element = elements[index];
				int result;
				if (!enabled) {
					// This dialog check sits inside the loop, so it runs once for every type-27
					// element visited on a touch, not once per touch.
					if (true == hideSlots) {
						switch (handleDialogTouch(24, x, y, action, execute)) {
						case 2:
							changed = true;
							break;
						default:
							break;
						}
					}
					switch (index) {
					case 1:
						if (true == hitElement(screen, x, y, element, action, true)) {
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
							if (GameState.locked && 20 != GameState.currentMode()) {
								result = 1;
								break;
							}
							enabled2 = true;
							setCell(39, 1, 11, 0);
							resetLevel();
							// Fires once: dayCount at least 6, gold above zero and bit 3 still
							// clear. Setting value 8 (bit 3) at the end keeps it from repeating.
							if (GameState.dayCount >= 6
									&& !isBitSet(GameState.stateFlags, 3) && GameState.gold > 0) {
								GameState.setLayer(24, false);
								if (GameState.spriteDraw.viewMode == 2) {
									GameState.clearSelection();
									GameState.spriteDraw.clearVisited();
								}
								animating = false;
								GameState.locked = true;
								GameState.currentSlot = 91;
								GameState.refreshCards();
								GameState.refreshCosts();
								GameState.lastCost = GameState.endCosts[GameState.currentSlot];
								GameState.stateFlags |= 8;
							}
							// Uses bit 2 (value 4) in the same way. Both blocks can run on one
							// touch, in which case currentSlot ends at 87 rather than 91.
							if (!isBitSet(GameState.stateFlags, 2) && GameState.gold >= GameState.rewardMultiplier
									&& !GameState.blocked) {
								GameState.locked = true;
								animating = false;
								setCell(1, 16, 18, 0);
								GameState.currentSlot = 87;
								setCell(11, 1, 18, 0);
								GameState.refreshCards();
								GameState.refreshCosts();
								GameState.lastCost = GameState.endCosts[GameState.currentSlot];
								GameState.stateFlags |= 4;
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
						if (true == hitElement(screen, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (GameState.locked && GameState.lockStage == 1) {
								result = 1;
								break;
							}
							int hasEmptySlot = 0;
							counter = 0;
							GameState.canBuy = false;
							for (int slot = 0; slot < 6; slot++) {
								if (Game.currentItem.slots[slot] == -1) {
									hasEmptySlot = 1;
								}
							}
							// Elements 13 to 21 map to room slots baseSlot to baseSlot + 8. A full
							// item (no -1 among its six slots) on an already visited room offers a
							// purchase instead of selecting the room.
							if (hasEmptySlot == 0 && isVisited(index - 13 + CharacterData.baseSlot)) {
								GameState.canBuy = true;
								counter = 2;
								GameState.playEffect(16);
								if (CharacterData.level == 6) {
									// counter is 2 normally and 3 at level 6; this path returns
									// before selectRoom.
									counter = 3;
								}
								result = 1;
								break;
							}
							if (!isVisited(index - 13 + CharacterData.baseSlot) && GameState.queued < 2) {
								GameState.playEffect(16);
							}
							GameScreens.selectRoom(index - 13 + CharacterData.baseSlot);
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
						if (true == hitElement(screen, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							int fillSlot = index - 28;
							CharacterData character;
							if ((character = GameState.spriteDraw.character).isFilled(fillSlot)) {
								// actionPoints is decremented only while positive, so it never
								// goes below zero; the fill happens either way.
								if (GameState.actionPoints > 0) {
									GameState.actionPoints--;
								}
								character.fill(fillSlot);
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
						if (getCell(screen, index, 18) != 0
								&& true == hitElement(screen, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							int offset = index - 34;
							int rawOffset = offset;
							// Offsets here are 0, 2, ..., 10, so offset - offset / 2 halves them
							// into slots 0 to 5. Example: index 40 gives offset 6 and slot 3.
							int removeSlot = offset - offset / 2;
							CharacterData character;
							if ((character = GameState.spriteDraw.character).canRemove(removeSlot)) {
								if (!GameState.locked) {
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
						if (true == hitElement(screen, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							if (!GameState.locked) {
								Game.currentItem.openShop();
							}
						}
						result = 0;
						break;
					case 71:
						if (true == hitElement(screen, x, y, element, action, true)) {
							if (!execute) {
								result = 1;
								break;
							}
							if (4 == action) {
								result = 1;
								break;
							}
							if (!GameState.locked) {
								Game.currentItem.closeShop();
							}
						}
						result = 0;
						break;
					default:
						if (true == hitElement(screen, x, y, element, action, true)) {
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

	private static boolean handleListTouch(int screen, int x, int y, short[][] elements, int action, boolean execute) {
		// A screen without elements takes no touches.
		if (elements == null) {
			return false;
		}
		for (int index = elements.length - 1; index >= 0; index--) {
			switch (elements[index][0]) {
			case 23:
				// Sliders and scroll bars take the touch whether or not execute is set.
				if (true == hitSlider(screen, x, y, elements[index], action)) {
					if (!execute) {
						return true;
					}
					return true;
				}
				break;
			case 24:
				if (true == hitScrollBar(screen, x, y, elements[index], action)) {
					if (!execute) {
						return true;
					}
					return true;
				}
				break;
			case 27:
				if (true == hitElement(screen, x, y, elements[index], action, true)) {
					if (!execute) {
						return true;
					}
					switch (index) {
					case 2:
						GameState.playEffect(9);
						GameState.setLayer(24, false);
						GameState.rowIndex = 0;
						break;
					case 12:
						// rowIndex stays within 0 to rowCount - 1; presses at either end change
						// nothing and play no effect.
						if (GameState.rowIndex > 0) {
							GameState.rowIndex--;
							GameState.playEffect(8);
						}
						break;
					case 13:
						if (GameState.rowIndex < GameState.rowCount - 1) {
							GameState.rowIndex++;
							GameState.playEffect(8);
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

	private static boolean handleTradeTouch(int screen, int x, int y, short[][] elements, int action, boolean execute) {
		// While slots are hidden, the dialog gets the touch and this method always reports it as
		// taken, whether or not the dialog used it.
		if (true == hideSlots) {
			if (handleDialogTouch(24, x, y, action, execute) == 2) {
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
					if (hitElement(screen, x, y, element, action, true)) {
						endTurn();
						result = 1;
						break found;
					}
					// falls through
				case 51:
					if (hitButton(screen, x, y, element, action)) {
						GameState.playEffect(13);
						if (!execute) {
							result = 1;
							break found;
						}
						int firstItem = ItemData.trade[4];
						int secondItem = ItemData.trade[6];
						int firstAmount = ItemData.trade[5];
						int secondAmount = ItemData.trade[7];
						int kind = Game.currentItem.kind;
						displayedCount = 0;
						if (secondItem > -1) {
							// The shown total is unit value times amount for each traded item.
							// Example: values 10 and 4 with amounts 2 and 3 give 20 + 12 = 32. A
							// second item is present only when trade[6] is above -1.
							displayedCount += ItemData.values[firstItem][23] * firstAmount;
							displayedCount += ItemData.values[secondItem][23] * secondAmount;
						} else {
							displayedCount += ItemData.values[firstItem][23] * firstAmount;
						}
						GameState.setSpeed(GameState.pendingSpeed);
						GameState.setLayer(24, false);
						cameraY = 6;
						statusText = GameState.getString(7379);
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
					if (hitElement(screen, x, y, element, action, true)) {
						if (!execute) {
							result = 1;
							break found;
						}
						setCell(screen, 15, 11, 0);
						if (cameraY != 4) {
							GameState.playEffect(11);
						}
						// Purchases proceed only at skill tiers 1, 2, 7, 11 or 12.
						if ((getSkillTier() == 1)
								|| (getSkillTier() == 2)
								|| (getSkillTier() == 7)
								|| (getSkillTier() == 11)
								|| (getSkillTier() == 12)) {
							switch (Game.currentItem.kind) {
							case 0: {
								// For kind 0, an open exit while unlocked shows message 7298 and
								// leaves the switch before any item, count or gold is touched.
								if (MapData.hasExit() && !GameState.locked) {
									GameState.playEffect(16);
									GameState.setSpeed(GameState.pendingSpeed);
									GameState.setLayer(24, false);
									cameraY = 4;
									statusText = GameState.getString(7379);
									setMessageById(1, 7298);
									break dispatch;
								}
								if (GameState.cheat) {
									++GameState.spent;
								}
								++ItemData.stats[4][0];
								GameState.applyItem(ItemData.trade[10], Game.currentItem);
								MapData.setRoom(2);
								MapData.visitedFlag = 1;
								if (GameState.hasCarried) {
									byte carried = Game.currentItem.index;
									GameState.hasCarried = false;
									++ItemData.counts[carried];
									++GameState.gold;
									// Splits the carried index by 9 into quotient and remainder.
									// Example: 20 gives 2 and 2.
									GameState.placeAt(carried / 9, carried % 9, Game.currentItem);
									// The index is cleared after placement so the same item cannot
									// be placed twice.
									Game.currentItem.index = -1;
								}
								break;
							}
							case 1:
							case 2:
								if (GameState.cheat) {
									++GameState.slotsUsed;
								}
								++ItemData.stats[3][0];
								GameState.applyItem(ItemData.trade[10], Game.currentItem);
								GameState.applyBonus(ItemData.trade[3], Game.currentItem);
								if (GameState.hasCarried) {
									byte carried = Game.currentItem.index;
									GameState.hasCarried = false;
									++ItemData.counts[carried];
									++GameState.gold;
									GameState.placeAt(carried / 9, carried % 9, Game.currentItem);
									Game.currentItem.index = -1;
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
								GameState.gold -= ItemData.trade[5];
								GameState.gold -= ItemData.trade[7];
							} else {
								ItemData.counts[ItemData.trade[4]] -= ItemData.trade[5];
								GameState.gold -= ItemData.trade[5];
							}

							if ((GameState.locked)
									&& (21 == GameState.currentMode())) {
								GameState.setState(21);
							}

							// count grows only below tier 2, and advance is called once it reaches
							// the grid size for the tier, so tier 2 and above never advance here.
							if (Game.currentItem.tier < 2) {
								++Game.currentItem.count;
							}

							if ((Game.currentItem.count >= GameScreens.gridSizes[Game.currentItem.tier])
									&& (Game.currentItem.tier < 2)) {
								Game.currentItem.advance();
							}

							Game.currentItem.addTime(3);
							GameState.setSpeed(GameState.pendingSpeed);
							GameState.setLayer(24, false);
							Game.currentItem.target = -1;
							--Game.turns;
							// Tier 1 moves to tier 2 once the timer reaches 300; the message shows
							// only on that transition.
							if ((GameState.tier == 1) && (GameState.timer >= 300)) {
								GameState.tier = 2;
								statusText = GameState.getString(7379);
								cameraY = 2;
								setMessageById(1, 6183);
							}
						}
						result = 1;
						break found;
					}
					break;
				case 18:
					if (hitButton(screen, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						GameState.spriteDraw.updateShopButtons();
						GameState.panelX = 100;
						GameState.panelY = 100;
						result = 1;
						break found;
					}
					break;
				case 19:
					if (hitButton(screen, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						GameState.spriteDraw.advanceMenu();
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
					GameState.cancelled = true;
					short option = element[16];
					int[] buyCells = new int[] { 22, 29, 36 };
					int[] labelCells = new int[] { 23, 30, 37 };
					int[] iconCells = new int[] { 24, 31, 38 };
					if (hitElement(screen, x, y, element, action, true)) {
						if (!GameState.locked && execute) {
							// The coin check mirrors the purchase below. While busy, only the
							// first item is priced; otherwise option 2 picks the second item and
							// any other option the first, so the check and the deduction always
							// use the same item.
							if (((GameState.coins < (ItemData.trade[5] - ItemData.counts[ItemData.trade[4]])
									* ItemData.values[ItemData.trade[4]][23]) && (busy)) ||
									((GameState.coins < (ItemData.trade[(5 + ((option == 1) ? ((short) 0) : option))]
											- ItemData.counts[ItemData.trade[(4 + ((option == 1) ? ((short) 0)
													: option))]])
											* ItemData.values[ItemData.trade[(4 + ((option == 1) ? ((short) 0) : option))]][23])
											&& (!busy))) {
								GameState.playEffect(16);
								GameState.setSpeed(GameState.pendingSpeed);
								GameState.setLayer(24, false);
								cameraY = 5;
								statusText = GameState.getString(7379);
								setMessageById(1, 7286);
								// Too few coins: message 7286 is shown and nothing is bought.
								break;
							}

							if ((busy)) {
								int missing = ItemData.trade[5]
										- ItemData.counts[ItemData.trade[4]];
								int price = missing
										* ItemData.values[ItemData.trade[4]][23];
								ItemData.counts[ItemData.trade[4]] = ItemData.trade[5];
								GameState.gold += missing;
								GameState.coins -= price;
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
										* ItemData.values[ItemData.trade[offset + 4]][23];
								ItemData.counts[ItemData.trade[offset + 4]] = ItemData.trade[offset + 5];
								GameState.gold += missing;
								GameState.coins -= price;
							}

							// buyCells, labelCells and iconCells are indexed by option, so
							// element[16] must be 0, 1 or 2 here.
							setCell(screen, buyCells[option], 18,
									0);
							setCell(screen, buyCells[option], 10,
									0);
							setCell(screen, labelCells[option], 18,
									0);
							setCell(screen, iconCells[option], 15,
									0);
							// At skill tier 1, buying also updates element 15 on this screen and
							// on screen 38.
							if (getSkillTier() == 1) {
								setCell(screen, 15, 7, 43);
								setCell(38, 15, 10, 1);
							}

							GameState.playEffect(15);
						}
						result = 1;
						break found;
					}
					break;
				}
				case 26:
				case 33:
					if (hitButton(screen, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						if (!GameState.locked) {
							GameState.playEffect(13);
							cursorIndex = ItemData.trade[4];
							// Opening the dialog blocks the buy elements above until dialogOpen is
							// cleared. Case 40 does the same for the second item.
							dialogOpen = true;
							setCell(38, 51, 10, 0);
							setCell(38, 51, 9, 1);
							setCell(38, 18, 9, 1);
							setCell(38, 19, 9, 1);
						}
						result = 1;
						break found;
					}
					break;
				case 40:
					if (hitButton(screen, x, y, element, action)) {
						if (!execute) {
							result = 1;
							break found;
						}
						if (!GameState.locked) {
							GameState.playEffect(13);
							cursorIndex = ItemData.trade[6];
							dialogOpen = true;
							setCell(38, 51, 10, 0);
							setCell(38, 51, 9, 1);
							setCell(38, 18, 9, 1);
							setCell(38, 19, 9, 1);
						}
						result = 1;
						break found;
					}
					break;
				default:
					if (element[0] == 27
							&& hitElementWithFlags(screen, x, y, element, action, true, false, true)) {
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

}
