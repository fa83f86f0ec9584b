import javax.microedition.lcdui.Graphics;

/**
 * Static drawing helpers for clip structures; field 0 of each struct is its type code, from 21 to
 * 28.
 */
public class SpriteDraw {

	private static int bonusTime;

	private static String[] messages;

	private static int levelZeroCount;
	private static int levelOneCount;
	private static int levelTwoCount;
	private static int levelThreeCount;
	
	/**
	 * Must hold at least item_4.length values and at least 11, since entries 5 to 10 are filled
	 * from each frame row.
	 */
	private static short[] rowCoords; // Coordinates for rows
	private static int frameCount;

	
	private static void drawInfoRows(Graphics g, int clip_id, int offsetX,
			int offsetY, short[] item_4, int instruct_state, int item_Id) {
		// Any exception in any row, such as a short frame row or a null text, is swallowed and
		// also stops the rows after it from being drawn.
		try {
			// Each row of frameData[0] is one info line; the row index i, not the row's content,
			// decides what that line shows.
			for (int i = 0; i < frameData[0].length; i++) {
				// rowCoords is refilled from item_4 for every row; rows 1 and 2 are shifted by the
				// row's first two values, and row values from index 2 on are written into
				// rowCoords from index 5.
				TextFormat.copy(item_4, 0, SpriteDraw.rowCoords, 0, item_4.length);
				SpriteDraw.rowCoords[1] = (short) (item_4[1] + frameData[0][i][0]);
				SpriteDraw.rowCoords[2] = (short) (item_4[2] + frameData[0][i][1]);
				TextFormat.copy(frameData[0][i], 2, SpriteDraw.rowCoords, 5, 6);

				int subType = ItemStats.getAttribute(item_Id, 32);
				String infoText = null;

				switch (i) {

				case 0:
					switch (instruct_state) {
					case 0:
						infoText = GameState.getText(3105);
						break;

					case 1:
						infoText = GameState.getText(3109);
						break;

					case 3:
						if (item_Id == 300)
							infoText = GameState
									.getText(4261);
						else if (item_Id == 301)
							infoText = GameState
									.getText(4262);
						else if (item_Id == 302)
							infoText = GameState
									.getText(4263);
						else if (item_Id == 303)
							infoText = GameState
									.getText(4264);
						else
							infoText = GameState
									.getText(4265);
						break;

					default:

						infoText = " " + "";
					}

					drawIfEnabled(g, clip_id, offsetX, offsetY,
							SpriteDraw.rowCoords, infoText);
					break;

				case 1:
					switch (instruct_state) {
					case 0:
						int level = ItemStats.getAttribute(item_Id, 7);
						infoText = TextFormat.formatNumber(level, GameState.formatTable);
						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
						break;

					case 1:
						// The int is cast before dividing, so the tenths survive; for example, 125
						// is shown as "12.5%".
						float value = (float) ItemStats.getAttribute(item_Id, 27) / 10;
						infoText = "" + String.valueOf(value) + "%";

						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
						break;

					default:

						break;

					}
					break;

				case 2:
					switch (instruct_state) {
					case 3:

						break;

					default:
						infoText = GameState
								.getText(frameData[0][i][8]);

						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
					}
					break;

					// Time
				case 3:
					StringBuffer bfTime = new StringBuffer();

					switch (instruct_state) {
					case 3:

						break;
					default:
						int time = ItemStats.getAttribute(item_Id, 12);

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

						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, bfTime.toString());
					}
					break;

				case 4:
					switch (instruct_state) {
					case 3:

						break;

					default:

						if (subType != 0) {
							infoText = GameState
									.getText(frameData[0][i][8]);

							drawIfEnabled(g, clip_id, offsetX, offsetY,
									SpriteDraw.rowCoords, infoText);
						} else if (instruct_state == 2) {
							infoText = GameState
									.getText(3108);
							// The 3108 text appears only in state 2, for items with sub-type 0,
							// and only while canSpawn is false.
							if (!canSpawn(bonusTime)) {
								drawIfEnabled(g, clip_id, offsetX, offsetY,
										SpriteDraw.rowCoords, infoText);
							}
						} else
							break;
					}
					break;

				case 5:
					switch (instruct_state) {
					case 3:

						break;

					default:

						if (subType != 0) {

							infoText = null;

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

							drawIfEnabled(g, clip_id, offsetX, offsetY,
									SpriteDraw.rowCoords, infoText);
						} else if (instruct_state == 2) {
							infoText = GameState
									.getText(3097);
							// bonusTime 201 to 204 each pick one level count and a multiplier; for
							// example, levelTwoCount 3 with 202 gives 45 as the single format
							// argument.
							if (bonusTime == 204) {
								if (!canSpawn(bonusTime)) {
									drawIfEnabled(g, clip_id, offsetX, offsetY,
											SpriteDraw.rowCoords, TextFormat.format(
													infoText, new String[] { ""
															+ (levelOneCount * 10) }));
								}
							} else if (bonusTime == 202) {
								if (!canSpawn(bonusTime)) {
									drawIfEnabled(g, clip_id, offsetX, offsetY,
											SpriteDraw.rowCoords, TextFormat.format(
													infoText, new String[] { ""
															+ (levelTwoCount * 15) }));
								}
							} else if (bonusTime == 203) {
								if (!canSpawn(bonusTime)) {
									drawIfEnabled(g, clip_id, offsetX, offsetY,
											SpriteDraw.rowCoords, TextFormat.format(
													infoText, new String[] { ""
															+ (levelThreeCount * 20) }));
								}
							} else if (bonusTime == 201) {
								if (!canSpawn(bonusTime)) {
									drawIfEnabled(
											g,
											clip_id,
											offsetX,
											offsetY,
											SpriteDraw.rowCoords,
											TextFormat.format(infoText,
													new String[] { ""
															+ (levelZeroCount * 10) }));
								}
							}
						} else
							break;
						break;
					}
					break;

				case 6:
					if (canSpawn(bonusTime)) {
						infoText = " " + "";
						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
					} else if (instruct_state == 2) {
						infoText = " " + "";
						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
					} else {
						infoText = GameState
								.getText(frameData[0][i][8]);
						drawIfEnabled(g, clip_id, offsetX, offsetY,
								SpriteDraw.rowCoords, infoText);
					}
					break;

				case 7:
					// A spawnable bonus or state 2 blanks this line; otherwise sub-types 1 to 8
					// map to 4181 to 4188, and all others, 0 included, map to 4189.
					if (canSpawn(bonusTime))
						infoText = " " + "";
					else if (instruct_state == 2)
						infoText = " " + "";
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
					drawIfEnabled(g, clip_id, offsetX, offsetY,
							SpriteDraw.rowCoords, infoText);
					break;

				default:

				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each row of frameData[0] needs at least 9 values: two offsets, six copied values, and a text
	 * id at index 8.
	 */
	private static short[][][] frameData; // Sprite frames
	private static short[]     mapData;

	/**
	 * Draws items
	 * 
	 * @param g
	 *            Graphics pointer
	 * @param clip_id
	 *            Content id of certain clip
	 * @param offsetX
	 *            Snap x
	 * @param offsetY
	 *            Snap y
	 * @param structs
	 *            Content arrays
	 */
	private static void drawItems(Graphics g, int clip_id, int offsetX,
			int offsetY, short[][] structs) {
		String msg = null;

		if (structs == null)
			return;

		if (!changed)
			return;

		// For example, maxAmount 50 gives 3 slots; the sum is integer division, so 55 also gives
		// 3.
		int slots = (GameState.maxAmount - 20) / 10;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				// Entry positions 23, 27 to 29 and 33 to 35 are fixed in the structs layout;
				// moving an entry changes which text it gets.
				if (i == 23) {
					msg = TextFormat.formatNumber(GameState.currentAmount,
							GameState.formatTable) + "/"
							+ TextFormat.formatNumber(GameState.maxAmount,
									GameState.formatTable);
					drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
				} else if (i == 33) {
					// Entries 33 to 35 show the slots still free, times 15; for example, 3 slots
					// with counts[39] at 1 gives 30.
					int number = (slots - ItemData.counts[39]) * 15;
					msg = "" + number;
					drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
				} else if (i == 34) {
					int number = (slots - ItemData.counts[40]) * 15;
					msg = "" + number;
					drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
				} else if (i == 35) {
					int number = (slots - ItemData.counts[41]) * 15;
					msg = "" + number;
					drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
				} else {
					// A -1 in field 11 marks an entry that shows the count of the item whose id is
					// in field 13.
					if (structs[i][11] == -1) {
						short id = structs[i][13];
						msg = "" + ItemData.counts[id];
						drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
					} else
						drawItem(g, clip_id, offsetX, offsetY, structs[i], null);
				}

				break;
				
			case 25:
				// Entries 27 to 29 show "count/slots" only when there is more than one slot;
				// otherwise they show "1/1".
				msg = "1/1";
				if(i == 27 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[39], GameState.formatTable) + "/"
					+ slots;
					drawIfEnabled(g, clip_id, offsetX, offsetY, structs[i], msg);	
				}else if(i == 28 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[40], GameState.formatTable) + "/"
					+ slots;
					drawIfEnabled(g, clip_id, offsetX, offsetY, structs[i], msg);	
				}else if(i == 29 && slots > 1){
					msg = TextFormat.formatNumber(ItemData.counts[41], GameState.formatTable) + "/"
					+ slots;
				}
				drawIfEnabled(g, clip_id, offsetX, offsetY, structs[i], msg);	
				break;
				
			case 27: // ICON
				drawIconIfActive(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				drawSpriteDefault(g, clip_id, offsetX, offsetY, structs[i]);
				break;
			}
		}
	}

	
	/**
	 * drawItems and drawScreen draw nothing while this is false.
	 */
	public static boolean changed;

	public static int[] valueTable;

	public static boolean hideSlots;
	
	private static void drawEntries(Graphics g, int clip_id, int offsetX, int offsetY, short[][] structs)
	{

		if (structs == null)
			return;
		
		// Counts calls, including those that draw nothing, but not calls with null structs.
		frameCount++;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				// The text id is the entry's base in field 11 plus the offset held in uiState[1].
				String msg = GameState.getText(structs[i][11] + GameState.uiState[1]);
				drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
				break;
			case 27: // ICON
				drawIconIfActive(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				drawSpriteDefault(g, clip_id, offsetX, offsetY, structs[i]);
				break;
			}
		}
	}
	
	/**
	 * Draw menu
	 */
	private static void drawMenu(Graphics g, int clip_id, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;
		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM

				switch (structs[i][13]) {
				case 0:
					// Menu items of kind 0 appear only in UI mode 2, and kind 1 only in mode 3,
					// and only with a selection index of 0 or more in uiState[13].
					if (2 == GameState.uiState[10]) {
						if (GameState.uiState[13] >= 0) {
							String str = GameState
									.getText(structs[i][11]
											+ GameState.uiState[13]);
							
							
							
							if (12 == GameState.getScreenId()) {							
								
								drawItem(g, clip_id, offsetX
										+ GameState.uiState[11] +
										 GameState.offsetAdjustX, offsetY
										+ GameState.uiState[12]+
										 GameState.offsetAdjustY, structs[i], str);
							} else if (16 == GameState.getScreenId()) {
								
								
								drawItem(g, clip_id, offsetX
										+ GameState.uiState[11] +
										 GameState.offsetAdjustX, offsetY
										+ GameState.uiState[12]+
										 GameState.offsetAdjustY, structs[i], str);
							}
						}
					}
					break;

				case 1:
				
				
					if (3 == GameState.uiState[10]) {

						if (GameState.uiState[13] >= 0) {
							
							String str = GameState
									.getText(structs[i][11]
											+ GameState.uiState[13]);

							if (23 == GameState.getScreenId()) {
								drawItem(g, clip_id, offsetX
										+ GameState.uiState[11], offsetY
										+ GameState.uiState[12], structs[i], str);
							} else {

								
								// Outside screen 23, the item is pulled back by the shift so it
								// follows the shifted view.
								drawItem(g, clip_id, offsetX
										+ GameState.uiState[11] -
										 GameState.shiftX, offsetY
										+ GameState.uiState[12] -GameState.shiftY, structs[i], str);
							}
						}
					}
					break;

				default:
					if (structs[i][13] == GameState.uiState[10]) {
						drawItem(g, clip_id, offsetX, offsetY, structs[i], null);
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
							if (GameState.uiState[10] == 2) {
								if (12 == GameState.getScreenId()) {

									drawIconIfActive(g, clip_id, offsetX
											+ GameState.uiState[11] +
											 GameState.offsetAdjustX, offsetY
											+ GameState.uiState[12]+
											 GameState.offsetAdjustY, structs[i]);
								} else if (GameState.progress <= 60 || GameState.uiState[3] == 7|| GameState.uiState[3] == 9|| GameState.uiState[3] == 10||GameState.stepId==31||(GameState.stepId==14&& 33==GameState.uiState[3]))
								{
									drawIconIfActive(g, clip_id, offsetX
											+ GameState.uiState[11], offsetY
											+ GameState.uiState[12], structs[i]);
								}

							} else {
								// This break leaves the guide switch, so no icon is drawn unless
								// the mode is 4.
								if (!GameState.altPosition
										&& (GameState.uiState[10] != 3 || GameState.stepId == 30))
								{
									if(GameState.uiState[10] == 4)
										drawIconIfActive(g, clip_id, offsetX+ GameState.uiState[11], offsetY
												+ GameState.uiState[12], structs[i]);
									
									break;
								}
								// With altPosition, the icon uses a fixed place instead of the
								// uiState offsets.
								if (GameState.altPosition)
									drawIconIfActive(g, clip_id, offsetX + 270,
											offsetY + 70, structs[i]);
								else
									drawIconIfActive(g, clip_id, offsetX
											+ GameState.uiState[11], offsetY
											+ GameState.uiState[12], structs[i]);
							}
							break;
						case 1:
							if (5 == GameState.uiState[10]) {
								drawIconIfActive(g, clip_id, offsetX
										+ GameState.uiState[11], offsetY
										+ GameState.uiState[12], structs[i]);
							}

							break;
						case 2:
							if (6 == GameState.uiState[10])
								drawIconIfActive(g, clip_id, offsetX
										+ GameState.uiState[11], offsetY
										+ GameState.uiState[12], structs[i]);
							break;

						case 3:
							if ((GameState.uiState[10] == 7)
									|| GameState.stepId == 33||
									 GameState.stepId == 23||
									 GameState.stepId == 30)
									{
										// For uiState[3] equal to 32, the overlay layer is drawn
										// and flagged before the icon, so the icon sits on top.
										if(GameState.uiState[3]==32)
											{
												GameState.overlayActive=true;
												SpriteDraw.renderLayer(g,
														1,0,0);
												
													}
									if(GameState.stepId == 33)
									{
										drawIconIfActive(g, clip_id, offsetX
												+ 208, offsetY + 200, structs[i]);
									}
									else if(GameState.stepId == 23 &&  GameState.progress<71)
									{
										drawIconIfActive(g, clip_id, offsetX
												+ 200, offsetY + 220, structs[i]);
									}
									else if( GameState.stepId == 30 && 21==GameState.getScreenId())
									{
										drawIconIfActive(g, clip_id, offsetX
												+ 220, offsetY + 225, structs[i]);
									}
									else if(GameState.stepId!= 30)
											drawIconIfActive(g, clip_id, offsetX
													+ GameState.uiState[11], offsetY
													+ GameState.uiState[12], structs[i]);
									}
							break;
							
						case 4:
							if((GameState.uiState[10] == 1))
							{
								if(GameState.uiState[3]==32)
								{
									GameState.overlayActive=true;
									SpriteDraw.renderLayer(g,
											1,0,0);
									
								}
								
								
								if((32==GameState.getScreenId() || 36==GameState.getScreenId() ||  37==GameState.getScreenId()))
									drawIconIfActive(g, clip_id, offsetX
											+ GameState.uiState[11], offsetY
											+ GameState.uiState[12], structs[i]);
							}
							
							break;
						default:

							break;
						}

				} else {
					// Icons outside the guide are drawn only when uiState[7] is 1.
					if (1 == GameState.uiState[7])
						drawIconIfActive(g, clip_id, offsetX,
								offsetY, structs[i]);
				}

				break;

			}
		}
	}
	
	
	
	
	/**
	 * draws buttons for the menu
	 */
	private static void drawButtons(Graphics g, int clip_id, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 23: // BLOCK
				drawBlock(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				short[] item = structs[i];
				if (item != null) {
					try {
						switch (item[13]) {
						case 0:
							// Items of kind 0 stay hidden until featureUnlocked.
							if (GameState.featureUnlocked)
								drawItem(g, clip_id, offsetX, offsetY, item, null);
							break;
						default:
							drawItem(g, clip_id, offsetX, offsetY, item, null);
							break;
						}
					} catch (Exception ex) {
					}
				}
				
				break;

			case 27: // ICON
				drawIconIfActive(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE
				// Sprites with tag 8 are drawn only in extended mode while the menu is unlocked,
				// and skip all the per-clip rules below.
				if (8 == structs[i][16]) {
					if (GameState.extendedMode && !GameState.menuLocked)
						drawSpriteDefault(g, clip_id, offsetX, offsetY,
								structs[i]);
					break;
				}

				if (GameState.extendedMode) {
					if (clip_id == 20) {
						if (hideSlots && i == 11) {
						} else if (i == 12) {
						} else if (!GameState.featureUnlocked && i == 9) {
						} else if (!hasAvailableSlot() && i == 4) {
						} else {
							// The notice sprite at this index is never drawn itself; a "!" is
							// drawn in its frame when a slot is free, and nothing at all
							// otherwise.
							if (hasAvailableSlot() && i == 4) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 4) {
								drawSpriteDefault(g, clip_id, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (clip_id == 34) {
						if (hideSlots && i == 1) {
						} else if (!GameState.featureUnlocked && i == 3) {
						} else if (!hasAvailableSlot() && i == 9) {
						} else {
							if (hasAvailableSlot() && i == 9) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 9) {
								drawSpriteDefault(g, clip_id, offsetX,
										offsetY, structs[i]);
							}

						}
					} else if (clip_id == 35) {
						if (hideSlots && i == 2) {
						} else if (!GameState.featureUnlocked && i == 4) {
						} else if (!hasAvailableSlot() && i == 6) {
						} else {
							if (hasAvailableSlot() && i == 6) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 6) {
								drawSpriteDefault(g, clip_id, offsetX,
										offsetY, structs[i]);
							}
						}
					}
				} else {
					// Outside extended mode, hideSlots is ignored for clips 20 and 34 but still
					// applies to clip 35.
					if (clip_id == 20) {
						if (!GameState.featureUnlocked && i == 9) {
						} else if (!hasAvailableSlot() && i == 4) {
						} else {
							if (hasAvailableSlot() && i == 4) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 4) {
								drawSpriteDefault(g, clip_id, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (clip_id == 34) {
						if (!GameState.featureUnlocked && i == 3) {
						} else if (!hasAvailableSlot() && i == 9) {
						} else {
							if (hasAvailableSlot() && i == 9) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 9) {
								drawSpriteDefault(g, clip_id, offsetX,
										offsetY, structs[i]);
							}
						}
					} else if (clip_id == 35) {
						if (hideSlots && i == 2) {
						} else if (!GameState.featureUnlocked && i == 4) {
						} else if (!hasAvailableSlot() && i == 6) {
						} else {
							if (hasAvailableSlot() && i == 6) {

								drawSpriteFrameText(g, clip_id, offsetX,
										offsetY, structs[i], -1, -1, -1, "!");
							}
							if (i != 6) {
								drawSpriteDefault(g, clip_id, offsetX,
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
	private static void drawScreen(Graphics g, int clip_id, int offsetX,
			int offsetY, short[][] structs) {
		if (structs == null)
			return;

		String msg = null;

		// Nothing is drawn while changed is false.
		if (!changed)
			return;

		for (int i = 0; i < structs.length; i++) {
			switch (structs[i][0]) {
			case 21: // BUTTON
				drawButtonEntry(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 22: // SCREEN
				drawScreenEntry(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 23: // BLOCK
				drawBlock(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 24: // ITEM
				switch (structs[i][13]) {

				case 1:
					// Kind 1 items stand for the painter's content, which is drawn and then pushed
					// to the 320 by 240 area.
					GameState.painter.paint(g);
					TextFormat.drawArea(TextFormat.screen, 0,
							0, 320, 240, true);
					break;
				default:
					drawItem(g, clip_id, offsetX, offsetY, structs[i], msg);
					break;
				}
				break;

			case 27: // ICON

				// Icons tagged 4 are hidden while nothing is pending.
				if (4 == structs[i][16] && GameState.pendingCount <= 0) {
					break;
				}
				drawIconIfActive(g, clip_id, offsetX, offsetY, structs[i]);
				break;

			case 28: // SPRITE

				// Only sprites tagged 12 are drawn on screens.
				if (12 == structs[i][16]) {
					drawSpriteDefault(g, clip_id, offsetX, offsetY, structs[i]);
				}
				break;
			}

		}
	}

	/**
	 * -1 marks an empty slot; resetting after release keeps a second call from releasing the same
	 * entry again.
	 */
	public static void clearPending() {
		for (int h = 0; h < indexTable.length; h++) {
			if(indexTable[ h ] != -1)
			{
				releaseEntry(indexTable[h]);
				indexTable[h] = -1;
				
			}
		}
	}

	
	private static int[] slotOrder =  {0,1,2,3,5,7,6,4}; 
	private static int[] cellOffsets;
	private static int[] indexTable;

	static int[] slotValues;
	static int blockCount;

	/**
	 * Resets both tables to -1, then records one row/column pair for each of the 56 entries whose
	 * type matches; blockCount ends as the number of matches.
	 */
	public static void fillSlotIndex(int pExpId) {
		for (int idx = 0; idx < slotValues.length; idx++) {
			slotValues[idx] = -1;
		}

		for (int j = 0; j < GameState.slotColumns.length; j++) {
			GameState.slotColumns[j] = -1;
		}

		// Number of entries found for the given type
		int slots = 0;

		for (int i = 0; i < 56; i++) {
			int type = ItemData.entries[i][3];

			if (pExpId == type) {
				int value = ItemData.entries[i][2];

				if (GameState.slotColumns[type] == -1) {
					// The value is split into a row below 9 and a column starting at 21; for
					// example, 20 gives row 2, column 23.
					int row = (value % 9);
					int col = (value / 9) + 21;

					GameState.slotColumns[slots] = col;
					SpriteDraw.slotValues[slots] = row;
				}
				slots++;
			}
		}

		SpriteDraw.blockCount = slots;
	}

}
