import javax.microedition.lcdui.Graphics;

public class SpriteDraw {
	static boolean enabled = false;
	private static int[] slotOrder = { 0, 1, 2, 3, 5, 7, 6, 4 };
	private static short[][][] frameData;
	private static short[] cellBuffer;
	private static short[][][] auxFrames;
	public static boolean needsRedraw;
	private static short[][][] entityData;
	public static Sprite[][] sprites;
	private static short[] mapData;
	private static short[] attrData;
	public static int[] clipRect;
	private static int cursor2;
	private static boolean actionBlocked;
	public static boolean enabled2;
	public static int[] stateCounters;
	private static int accumulator;
	private static int accumTarget;
	private static int accumStep;
	private static int rowBase;
	private static int currentPage;
	private static int columnBase;
	private static int offsetY;
	private static short[][] cellData;
	private static short[] baseOffsets;
	public static short[] currentScript2;
	private static int menuStep;
	private static int scrollOffset;
	private static int cursorIndex2;
	private static int bonusTime;
	public static int cursorIndex;
	private static int itemCount;
	private static int lastUpdate;
	private static int pauseStart;
	private static int[] cellOffsets;
	public static int actionType;
	/**
	 * Scratch copy used to recolour value elements. It must be as long as the longest value
	 * element.
	 */
	private static short[] rowCoords;
	private static short[] buttonSprite;
	private static short[] clickScript;
	public static boolean changed;
	private static boolean drawn;
	public static final int[] colorTable;
	public static final int[] layerOffsetsY;
	public static final int[] layerScales;
	private static int filterMode;
	private static int filterCode;
	private static int[] activeSlots;
	private static int[][] cellTable;
	private static int[] rowOffsets;
	static boolean animating;
	private static long animStartTime;
	/**
	 * Set elsewhere. Command -3 elements show for 3 s after it.
	 */
	static long lastHitTime;
	/**
	 * Index of the first visible item in the item list.
	 */
	static int flagBits;
	/**
	 * Filled once, lazily, by layer 6.
	 */
	private static int[] rowHeights;
	private static int lastCommand;
	private static int[] indexTable;
	private static int bonusPoints;
	private static String[] messages;
	public static boolean hideSlots;
	public static int cameraX;
	public static int cameraY;
	private static int scoreStart;
	private static byte[] numberBytes;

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
						drawFillElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 22:
						drawLineElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 23:
						drawPanelElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 27: {
						short mode = arrSprites[idxSpr][16];
						if (mode == 5) {
							int nTimePlayed = GameState.progressTicks;
							int nPlayLength = GameState.progressSteps.length;
							// The play length is the step count plus 40. For example, 10 steps and
							// 25 ticks give 25/50 of the width: a 100 px frame shows 50 px. At or
							// beyond the length, the meter is full.
							nPlayLength += 20;
							nPlayLength = nPlayLength + 6;
							nPlayLength += 14;

							int nFullWidth = sprites[arrSprites[idxSpr][5]][0].font.frameWidth(1);

							// the meter grows with progress until it reaches full width
							int nRedrawMeterWidth = nTimePlayed < nPlayLength ? nFullWidth * nTimePlayed / nPlayLength
									: nFullWidth;

							// The meter clip goes on TextFormat.graphics, not on the passed
							// graphics. Its height is the full 240 px, so only the width is
							// limited.
							TextFormat.setClip(TextFormat.graphics, arrSprites[idxSpr][1], 0, nRedrawMeterWidth, 240,
									true);

							drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);

							// Reset to the full 320x240 screen straight after the draw, or every
							// later element would stay clipped to the meter.
							TextFormat.setClip(TextFormat.graphics, 0, 0, 320, 240, true);
							break;
						}
						// Only modes 5, -1 and 4 are drawn. Sprite elements with any other mode in
						// layer 0 are skipped.
						if (mode == -1) {
							drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						}
						if (mode == 4) {
							drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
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
							drawPanelElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						case 24: {
							short nAccessLevel = arrSprites[idxSpr][13];
							if (nAccessLevel != 103 && nAccessLevel != 104) {
								drawTextElement(graphics, layer, posX, posY, arrSprites[idxSpr], null);
							}
							break;
						}
						case 25: {
							short[] arrText = arrSprites[idxSpr];
							if (arrText != null) {
								try {
									switch (arrText[11]) {
									case 0:
										drawValueText(graphics, layer, posX, posY, arrText,
												String.valueOf(GameState.level), true);
										break;
									case 1:
										if (GameState.level <= 99) {
											int experience = GameState.experience;
											// Experience above 1000 is shown in thousands, so
											// 25400 shows as 25. A value of exactly 1000 shows as
											// 1000.
											if (experience > 1000) {
												experience /= 1000;
											}
											drawValueText(graphics, layer, posX, posY, arrText,
													new StringBuffer().append("").append(experience).toString(), true);
										}
										break;
									case 2: {
										String text = new StringBuffer().append("").append(GameState.carryValue)
												.toString();
										// Drawing this value also copies carryValue into counters
										// rows 7 to 9. Those rows are refreshed only while this
										// element is drawn.
										ItemData.counters[7][0] = GameState.carryValue;
										ItemData.counters[8][0] = GameState.carryValue;
										ItemData.counters[9][0] = GameState.carryValue;
										if (GameState.carryValue > GameState.carryLimit) {
											// over the limit: draw a copy with another colour
											TextFormat.copy(arrText, 0, rowCoords, 0, arrText.length);
											rowCoords[8] = 5;
											drawValueText(graphics, layer, posX, posY, rowCoords, text, true);
											break;
										}
										drawValueText(graphics, layer, posX, posY, arrText, text, true);
										break;
									}
									case 4:
										// Cases 4 and 5 both switch to the alternate style when
										// the cost exceeds the money, so cost and money are marked
										// together.
										if (GameState.costAmount > GameState.moneyAmount) {
											TextFormat.copy(arrText, 0, rowCoords, 0, arrText.length);
											rowCoords[8] = 5;
											drawNumberText(graphics, layer, posX, posY, rowCoords,
													TextFormat.formatNumber(GameState.costAmount, GameState.numberStyle));
											break;
										}
										drawNumberText(graphics, layer, posX, posY, arrText,
												TextFormat.formatNumber(GameState.costAmount, GameState.numberStyle));
										break;
									case 5:
										if (GameState.costAmount > GameState.moneyAmount) {
											TextFormat.copy(arrText, 0, rowCoords, 0, arrText.length);
											rowCoords[8] = 5;
											drawNumberText(graphics, layer, posX, posY, rowCoords,
													TextFormat.formatNumber(GameState.moneyAmount, GameState.numberStyle));
											break;
										}
										drawNumberText(graphics, layer, posX, posY, arrText,
												TextFormat.formatNumber(GameState.moneyAmount, GameState.numberStyle));
										break;
									case 6:
										// The first stat's change time is cleared after 1000 ms
										// and the second's after 100 ms. The value drawn is the
										// same either way.
										if (GameState.firstStatChangeTime != 0L
												&& GameState.currentTime - GameState.firstStatChangeTime >= 1000L) {
											GameState.firstStatChangeTime = 0L;
										}
										drawNumberText(graphics, layer, posX + rowOffsets[0], posY, arrText,
												TextFormat.formatNumber(GameState.firstStat, GameState.numberStyle));
										break;
									case 7:
										if (GameState.secondStatChangeTime != 0L
												&& GameState.currentTime - GameState.secondStatChangeTime >= 100L) {
											GameState.secondStatChangeTime = 0L;
										}
										drawNumberText(graphics, layer, posX + rowOffsets[1], posY, arrText,
												TextFormat.formatNumber(GameState.secondStat, GameState.numberStyle));
										break;
									case 8: {
										if (GameState.healthChangeTime != 0L) {
											int shownHealth;
											if (GameState.currentTime - GameState.healthChangeTime < 1000L) {
												// moves from the old value to the new one within a second
												shownHealth = GameState.healthBefore
														+ (int) ((GameState.health - GameState.healthBefore)
																* (GameState.currentTime - GameState.healthChangeTime)
																/ 1000L);
											} else {
												shownHealth = GameState.health;
												// Clearing the time makes later frames take the
												// plain branch below.
												GameState.healthChangeTime = 0L;
											}
											String text = new StringBuffer()
													.append(TextFormat.formatNumber(shownHealth, GameState.numberStyle))
													.append("/")
													.append(TextFormat.formatNumber(GameState.maxHealth,
															GameState.numberStyle))
													.toString();
											drawNumberText(graphics, layer, posX + rowOffsets[2], posY, arrText, text);
											break;
										}
										String text = new StringBuffer()
												.append(TextFormat.formatNumber(GameState.health, GameState.numberStyle))
												.append("/")
												.append(TextFormat.formatNumber(GameState.maxHealth,
														GameState.numberStyle))
												.toString();
										drawNumberText(graphics, layer, posX + rowOffsets[2], posY, arrText, text);
										break;
									}
									case 12:
										if (GameState.matchActive && GameState.screenState == 24
												&& GameState.session.phase != 1 && GameState.session.phase != 2) {
											drawNumberText(graphics, layer, posX, posY, arrText,
													formatClock((int) (MapData.clockNow - MapData.clockStart))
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
													text = GameState.format(GameState.text(6197),
															GameState.text(4181 + MapData.targetIndex));
												} else {
													text = GameState.text(6193);
												}
											} else if (MapData.activeUnit != null && MapData.activeUnit.ready
													&& GameState.matchActive) {
												if (MapData.targetType == 1) {
													text = GameState.format(GameState.text(6196),
															GameState.text(4181 + MapData.targetIndex));
												} else {
													text = GameState.text(6192);
												}
											} else if (MapData.status == 3 && GameState.matchActive) {
												text = GameState.text(6187);
											} else if (MapData.status == 4 && GameState.matchActive) {
												text = GameState.text(6188);
											} else if (MapData.status == 5 && GameState.matchActive) {
												text = GameState.text(6190);
											} else if (MapData.status == 6 && GameState.matchActive) {
												text = GameState.text(6189);
											}
											drawValueText(graphics, layer, posX, posY, arrText, text, true);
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
										drawSpriteFrame(graphics, layer, posX + rowOffsets[0], posY, sprite, 13);
									}
									continue;
								case 2:
									if (2 == sprite[7]) {
										drawSpriteFrame(graphics, layer, posX + rowOffsets[1], posY, sprite, 12);
									}
									continue;
								case 3:
									drawSpriteElement(graphics, layer, posX + rowOffsets[2], posY, sprite);
									continue;
								case 4:
									if (sprite[5] == 11 && !GameState.tutorialActive && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& !GameScreens.dialogOpen) {
										drawSpriteElement(graphics, layer, posX, posY, sprite);
									}
									// Elements with [5] = 11 are drawn only under the match and
									// dialog conditions above. Elements with [5] = 1 are always
									// drawn by the shared call.
									if (sprite[5] == 1) {
										break;
									}
									continue;
								case 5:
									if (!GameState.tutorialActive && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& GameState.screenState != 31 && GameState.screenState != 45 && !hideSlots
											&& sprite[5] != 3) {
										break;
									}
									continue;
								case 6:
									if (GameState.level <= 99 && GameState.experience > 0) {
										computeSpriteBounds(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// clip the bar to the filled share, in 1/256 steps
										int ratio = (GameState.experience << 8) / GameState.levelExpTable[GameState.level];
										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);

										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawSpriteElement(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, 320, 240, true);
									}
									continue;
								case 8:
									if (GameState.carryValue > 0) {
										computeSpriteBounds(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// A carry limit below 1 gives ratio 0, a zero-width bar,
										// instead of dividing by zero. A value over the limit is
										// capped at full width by Math.min.
										int ratio = GameState.carryLimit < 1 ? 0
												: (GameState.carryValue << 8) / GameState.carryLimit;
										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);
										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawSpriteElement(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, 320, 240, true);
									}
									continue;
								case 30:
								case 39:
									if (GameState.matchActive && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2) {
										drawSpriteElement(graphics, layer, posX + rowOffsets[2], posY, sprite);
									}
									continue;
								case 31:
									// && binds before ||, so the element is hidden during the
									// tutorial unless step 3 equals 32, on any listed screen, in a
									// dialog, in phase 1 or 2, with hideSlots set, or during a
									// match.
									if (GameState.tutorialActive && GameState.tutorialSteps[3] != 32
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
											|| hideSlots || GameState.matchActive) {
										continue;
									}
									drawSpriteElement(graphics, layer, posX + rowOffsets[2], posY, sprite);
									continue;
								case 34:
									if (!GameState.tutorialActive && GameState.screenState == 24
											&& GameState.session.phase != 1 && GameState.session.phase != 2
											&& !GameScreens.dialogOpen && !hideSlots && MapData.selecting) {
										break;
									}
									continue;
								case 36:
									if (GameState.health > 0) {
										computeSpriteBounds(posX, posY, sprite, sprite[5], sprite[7], clipRect, true);

										// Only health is checked here, so maxHealth must be
										// non-zero.
										int ratio = (GameState.health << 8) / GameState.maxHealth;

										clipRect[2] = Math.min((clipRect[2] * ratio) >> 8, clipRect[2]);
										TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1], clipRect[2],
												clipRect[3], true);

										drawSpriteElement(graphics, layer, posX, posY, sprite);

										TextFormat.setClip(graphics, 0, 0, 320, 240, true);
									}
									continue;
								default:
									break;
								}
								drawSpriteElement(graphics, layer, posX, posY, sprite);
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
							drawPanelElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
							break;
						case 24:
							drawTextElement(graphics, layer, posX, posY, arrSprites[idxSpr], null);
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
											// by accumulator inside its own bounds, 3 draws it at
											// rest, and any other value hides it.
											switch (stateCounters[0]) {
											case 1:
											case 2:
												computeSpriteBounds(posX, posY, sprite, sprite[5], sprite[7], clipRect,
														true);

												TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1],
														clipRect[2], clipRect[3], true);

												drawSpriteElement(graphics, layer, posX, posY + accumulator, sprite);
												break;
											case 3:
												drawSpriteElement(graphics, layer, posX, posY, sprite);
												break;
											default:
												break;
											}
										}
										continue;
									case 1:
										switch (stateCounters[1]) {
										case 1:
										case 2:
											computeSpriteBounds(posX, posY, sprite, sprite[5], sprite[7], clipRect,
													true);
											// The horizontal slide clips 10 px short of the
											// element's right edge.
											TextFormat.setClip(TextFormat.graphics, clipRect[0], clipRect[1],
													clipRect[2] - 10, clipRect[3], true);
											drawSpriteElement(graphics, layer, posX + accumulator, posY, sprite);
											continue;
										case 3:
											drawSpriteElement(graphics, layer, posX, posY, sprite);
											continue;
										default:
											continue;
										}
									default:
										if (25 != GameState.screenState) {
											drawSpriteElement(graphics, layer, posX, posY, sprite);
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
										switch (stateCounters[0]) {
										case 1:
										case 2:
											drawSpriteElement(graphics, layer, posX, posY + accumulator, sprite);
											// The clip set for the sliding group stays in force
											// until the element with [7] = 7, or [7] = 6 for the
											// horizontal group, resets it. Those elements should
											// come last in the data.
											if (7 == sprite[7]) {
												TextFormat.setClip(graphics, 0, 0, 320, 240, true);
											}
											continue;
										case 3:
											drawSpriteElement(graphics, layer, posX, posY, sprite);
											continue;
										default:
											continue;
										}
									case 4:
									case 5:
									case 6:
										switch (stateCounters[1]) {
										case 1:
										case 2:
											if (6 == sprite[7]) {
												drawSpriteFrame(graphics, layer, posX + accumulator, posY, sprite, 8);
												TextFormat.setClip(graphics, 0, 0, 320, 240, true);
												continue;
											}
											drawSpriteElement(graphics, layer, posX + accumulator, posY, sprite);
											continue;
										case 3:
											if (6 == sprite[7]) {
												drawSpriteFrame(graphics, layer, posX + accumulator, posY, sprite, 8);
												continue;
											}
											drawSpriteElement(graphics, layer, posX, posY, sprite);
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
							// screens, or when hideSlots is set.
							if (!GameState.menuOpen && GameState.screenState != 30 && GameState.screenState != 31
									&& GameState.screenState != 45 && GameState.screenState != 32
									&& GameState.screenState != 33 && GameState.screenState != 34
									&& GameState.screenState != 48 && GameState.screenState != 47
									&& GameState.screenState != 35 && GameState.screenState != 36
									&& GameState.screenState != 42 && GameState.screenState != 46
									&& GameState.screenState != 39 && GameState.screenState != 43
									&& GameState.screenState != 44 && GameState.screenState != 38
									&& GameState.screenState != 26 && GameState.screenState != 16
									&& !GameScreens.dialogOpen && !hideSlots) {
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
												drawButtonElement(graphics, layer, posX, posY, button);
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
										if (25 != GameState.screenState && !GameState.tutorialActive
												&& (3 == GameState.session.phase || 1 == GameState.session.phase
														|| 4 == GameState.session.phase)) {
											drawButtonElement(graphics, layer, posX, posY, button);
										}
										break;
									default:
										if (25 != GameState.screenState) {
											drawButtonElement(graphics, layer, posX, posY, button);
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
						drawPanelElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 24:
						drawTextElement(graphics, layer, posX, posY, arrSprites[idxSpr], null);
						break;
					case 27:
						switch (arrSprites[idxSpr][7]) {
						case 67:
							if (GameState.tutorialActive) {
								drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 73);
								continue;
							}
							drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
							continue;
						case 68:
							switch (GameState.session.phase) {
							case 1:
								if (!GameState.tutorialActive) {
									if (arrSprites[idxSpr][7] == 68) {
										// Target kinds 201 to 204 use frame 79 instead of 68, and
										// the tutorial always uses 79. Phases other than 1 draw
										// nothing.
										if (GameState.session.target.kind != 201 && GameState.session.target.kind != 202
												&& GameState.session.target.kind != 203
												&& GameState.session.target.kind != 204) {
											drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 68);
											continue;
										}
										drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 79);
									}
									continue;
								}
								if (arrSprites[idxSpr][7] == 68) {
									drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 79);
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
								// cursor2 counts frames drawn in phases 1, 2 and 5.
								cursor2++;
								if (!Game.targetChosen && false == GameState.isLocked()
										&& GameState.session.target.selected
										|| GameState.tutorialActive
												&& GameState.session.cursorX == GameState.session.target.tileX
												&& GameState.session.cursorY == GameState.session.target.tileY) {
									// In tutorial step 11, drawing the chosen target completes the
									// step and marks the target selected. This draw changes game
									// state.
									if (GameState.tutorialActive && GameState.tutorialSteps[3] == 11
											&& !GameState.tutorialStepDone) {
										Game.targetChosen = false;
										Game.needsRefresh = true;
										GameState.completeTutorialStep(11);
										GameState.session.target.selected = true;
									}
									if (!GameState.tutorialActive && !GameState.forceRedraw) {
										drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 69);
										continue;
									}
									drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 69);
									continue;
								}
								if (GameState.tutorialActive
										&& (GameState.session.target == null || true != Game.targetChosen)
										&& GameState.session.target.selected) {
									drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 70);
									continue;
								}
								drawSpriteFrame(graphics, layer, posX, posY, arrSprites[idxSpr], 70);
								continue;
							default:
								continue;
							}
						default:
							drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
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
				short[][] arrayEntry = entityData[layer];
				int count = ItemData.itemCount;
				if (arrayEntry != null) {
					// Row heights are computed once, while rowHeights[0] is still 0. Each is the
					// row's y ([2]) minus its frame height. The data needs at least six rows. If
					// the first height comes out 0, this runs again every frame.
					if (rowHeights[0] == 0) {
						for (int row = 1; row <= 5; row++) {
							if (arrayEntry[row][0] == 27) {
								TextFont textfont = sprites[arrayEntry[row][5]][0].font;
								rowHeights[row - 1] = arrayEntry[row][2] - textfont.frameHeight(arrayEntry[row][7]);
							}
						}
					}
					boolean flag = false;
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
					for (int idx = 0; idx < arrayEntry.length; idx++) {
						switch (arrayEntry[idx][0]) {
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
									&& !GameState.tutorialActive && !GameScreens.dialogOpen
									&& GameState.viewMode != 4 && !hideSlots) {
								drawTextElement(graphics, layer, posX, posY, arrayEntry[idx], String.valueOf(count));
							}
							break;
						case 27:
						case 28: {
							short command = arrayEntry[idx][16];
							short kind = arrayEntry[idx][7];
							// [16] selects the role. -3 is shown for 3 s after lastHitTime, -2 is
							// the count sprite, -1 are the arrows and main button, a value equal
							// to count (or 5 when count is over 4) is the panel, 301..400 are
							// icons, and 401 and up are markers.
							if (command == -3) {
								if (GameState.currentTime - lastHitTime < 3000L) {
									drawButtonElement(graphics, layer, posX, posY, arrayEntry[idx]);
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
										&& !GameState.tutorialActive && !GameScreens.dialogOpen
										&& GameState.viewMode != 4 && !hideSlots) {
									drawSpriteElement(graphics, layer, posX, posY, arrayEntry[idx]);
								}
								break;
							}
							if (command == -1) {
								// Arrow [10] is set to 1 when the list can scroll and to 0 when
								// four or fewer items fit.
								if (kind == 1 || kind == 2) {
									if (slideOffset != 300) {
										if (count > 4) {
											if (kind == 2) {
												arrayEntry[idx][10] = 1;
											}

											drawSpriteElement(graphics, layer, posX, posY + slideOffset, arrayEntry[idx]);

											// flagBits is the first visible item. At the top, kind
											// 2 uses frame 10; at the bottom (count - 4), kind 1
											// uses frame 9.
											if (kind == 2 && flagBits == 0) {
												drawSpriteFrame(graphics, layer, posX, posY + slideOffset,
														arrayEntry[idx], 10);
												break;
											}
											if (kind == 1 && flagBits == count - 4) {
												drawSpriteFrame(graphics, layer, posX, posY + slideOffset,
														arrayEntry[idx], 9);
												break;
											}
											drawSpriteElement(graphics, layer, posX, posY + slideOffset, arrayEntry[idx]);
										} else {
											if (kind == 2) {
												arrayEntry[idx][10] = 0;
											}
										}
										break;
									}
									break;
								}
								if (kind == 0) {
									// [9] is raised only for this draw while the list is empty or
									// locked, then lowered again below.
									if (count == 0 || true == GameState.isLocked()) {
										arrayEntry[idx][9] = 1;
									}
									// flag marks a panel clip that is still active. It is reset
									// before the button so the button is not clipped.
									if (flag) {
										TextFormat.setClip(graphics, 0, 0, 320, 240, true);
										flag = false;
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
											&& (!GameState.tutorialActive || 23 == GameState.currentMenu()
													|| 26 == GameState.currentMenu())
											&& !GameScreens.dialogOpen && GameState.viewMode != 4 && !hideSlots) {
										drawButtonElement(graphics, layer, posX, posY, arrayEntry[idx]);
									}
									if (count == 0 || true == GameState.isLocked()) {
										arrayEntry[idx][9] = 0;
									}
								}
								break;
							}
							if (slideOffset == 300) {
								break;
							}
							if (command == count || command == 5 && count > 4) {
								TextFont textfont = sprites[arrayEntry[idx][5]][0].font;
								int width = textfont.frameWidth(arrayEntry[idx][7]);
								int height = textfont.frameHeight(arrayEntry[idx][7]);
								lastCommand = command;
								// [2] is the bottom edge, so the clip spans the frame above it.
								TextFormat.setClip(graphics, arrayEntry[idx][1], arrayEntry[idx][2] - height, width,
										height, true);

								flag = true;
								drawSpriteElement(graphics, layer, posX, posY + slideOffset, arrayEntry[idx]);
							} else if (command >= 301 && command < 401) {
								int itemIndex;
								int slot;
								// For example, command 302 with flagBits 3 gives item 4. The index
								// must be below count and map to a slot of 0 or more.
								if ((itemIndex = command - 301 + flagBits) >= 0 && itemIndex < count
										&& (slot = ItemData.slotAt(itemIndex)) >= 0) {
									int frame = ItemData.iconFrame(slot);
									drawSpriteFrame(graphics, layer, posX, posY + slideOffset + rowShift,
											arrayEntry[idx], frame);
								}
							} else if (command >= 401 && slideOffset == 0) {
								if (flag) {
									TextFormat.setClip(graphics, 0, 0, 320, 240, true);
									flag = false;
								}
								int itemIndex;
								int slot;
								if ((itemIndex = command - 401 + flagBits) >= 0 && itemIndex < count
										&& (slot = ItemData.slotAt(itemIndex)) >= 0
										&& ItemData.items[slot][1] == 2) {
									drawMarker(graphics, layer, posX, posY + slideOffset + rowShift, arrayEntry[idx],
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
					if (flag) {
						TextFormat.setClip(graphics, 0, 0, 320, 240, true);
					}
				}
			}
			break;
		case 7: {
			// Layer 7 draws only when the panel is dirty or forced, and only while changed is set.
			if (!GameState.panelDirty && !GameState.forceRedraw) {
				break;
			}
			short[][] arrayEntry = entityData[layer];
			if (arrayEntry != null && changed) {
				for (int idx = 0; idx < arrayEntry.length; idx++) {
					switch (arrayEntry[idx][0]) {
					case 23:
						drawPanelElement(graphics, layer, posX, posY, arrayEntry[idx]);
						break;
					case 24: {
						// For [11] below 3073 the element shows its own text. From 3073 to 4095 it
						// shows text [11] plus currentPage. From 4096, [13] = -1 shows only on
						// tutorial page 2 at progress 75 or more. Any other [13] shows the label
						// of cell columnBase + [13], shifted by offsetY.
						if (arrayEntry[idx][11] < 3073) {
							drawTextElement(graphics, layer, posX, posY, arrayEntry[idx], null);
						} else if (arrayEntry[idx][11] < 4096) {
							String text = GameState.text(arrayEntry[idx][11] + currentPage);
							drawTextElement(graphics, layer, posX, posY, arrayEntry[idx], text);
						} else if (arrayEntry[idx][13] == -1) {
							if (GameState.tutorialActive && GameState.progressLevel >= 75 && currentPage == 2) {
								drawTextElement(graphics, layer, posX, posY, arrayEntry[idx], null);
							}
						} else {
							int cellIndex;
							if ((cellIndex = columnBase + arrayEntry[idx][13]) < cellData[currentPage].length) {
								String text = itemLabel(cellData[currentPage][cellIndex]);
								drawTextElement(graphics, layer, posX + offsetY, posY, arrayEntry[idx], text);
							}
						}

						int cellIndex;
						// Tag 56 adds the cell's attribute 6 as a count when it is positive, and
						// null otherwise.
						if (arrayEntry[idx][14] == 56
								&& (cellIndex = columnBase + arrayEntry[idx][13]) < cellData[currentPage].length) {
							int amount;
							String text;
							if ((amount = Game.attribute(cellData[currentPage][cellIndex], 6)) > 0) {
								text = new StringBuffer().append("").append(amount).toString();
							} else {
								text = null;
							}

							if (GameState.tutorialActive && GameState.progressLevel >= 75 && arrayEntry[idx][13] == 0
									&& currentPage == 2) {
								break;
							}
							drawTextElement(graphics, layer, posX + offsetY, posY, arrayEntry[idx], text);
						}
						break;
					}
					case 25:
						drawSlotValue(graphics, layer, posX, posY, arrayEntry[idx]);
						break;
					case 27:
						drawSlotSprite(graphics, layer, posX, posY, arrayEntry[idx], idx);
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
			drawPanelEntries(graphics, layer, posX, posY, entityData[layer]);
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
			GameScreens.drawScreenLayer13(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 14:
			drawEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 15:
			drawMenu(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 16:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer16(graphics, layer, posX, posY, entityData[layer]);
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
			GameScreens.drawScreenLayer28(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 29:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer29(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 30:
			drawListEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 31:
			GameScreens.drawScreenLayer31(graphics, layer, posX, posY, entityData[layer]);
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
						drawPanelElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
						break;
					case 27:
						drawSpriteElement(graphics, layer, posX, posY, arrSprites[idxSpr]);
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
			if (GameState.tutorialActive)
				GameState.hudDirty = true;
			if ((GameState.hudDirty || GameState.forceRedraw) && !GameState.tutorialActive)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer39(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 40:
			drawStatEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 42:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer42(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 43:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer43(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 44:
			drawDetailEntries(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 46:
			drawElements(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 47:
			changed = true;
			GameScreens.drawScreenLayer47(graphics, layer, posX, posY, entityData[layer]);
			changed = true;
			break;
		case 48:
			drawLabels(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 50:
			GameScreens.drawScreenLayer50(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 51:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer51(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 52:
			GameScreens.drawScreenLayer52(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 53:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer53(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 54:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer54(graphics, layer, posX, posY, entityData[layer]);
			break;
		case 59:
			if (GameState.hudDirty || GameState.forceRedraw)
				GameState.hudDirty = false;
			GameScreens.drawScreenLayer59(graphics, layer, posX, posY, entityData[layer]);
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

}
