import javax.microedition.lcdui.Graphics;

/**
 * Draws the text of widgets and updates the widget sprites of the layers.
 */
public class SpriteDraw {
	// widget data of each layer
	private static short[][][] entityData;
	// widget sprites
	public static Sprite[][] sprites;

	// toggled every eighth frame
	private static boolean blinkOn;
	// states driving the motion in layer 2
	public static int[] stateCounters;
	// accumulated motion
	private static int accumulator;
	// target value for the accumulator
	private static int accumTarget;
	// how much the accumulator moves per iteration
	private static int accumStep;

	// scroll position divided by the scroll step
	private static int columnBase;
	// negative remainder of the scroll position
	private static int offsetY;

	// enables blinking in layer 7
	private static boolean hasSelection;
	// set when a layer update changed something
	public static boolean changed;
	// set when text was drawn through one of the text helpers
	private static boolean drawn;
	private static int[] activeSlots;

	// scroll row times three
	private static int energy;
	// negative remainder of the scroll position
	private static int bonusPoints;
	/**
	 * Set by drawText whenever text fits the height. This class never clears it.
	 */
	public static boolean hasPending;
	// text bounds
	private static int[] textBounds;
	// scrolling size
	private static int scrollStep;
	// scroll positions
	private static int[] scrollPos;

	/**
	 * Draws the text of a widget.
	 * 
	 * @param g
	 *            the graphics object
	 * @param cameraX
	 *            the x position of the camera
	 * @param cameraY
	 *            the y position of the camera
	 * @param tempWidget
	 *            the current widget to render
	 * @param id
	 *            the index used to measure the text area
	 * @param fntText
	 *            the font used to measure the text area
	 * @param drawMarquee
	 *            whether the area comes from the text bounds and is offset
	 *            by the anchor of the widget's sprite
	 * @param text
	 *            the text to draw. If this value is null, the widget's message is used
	 */
	private static void drawText(final Graphics g, int cameraX, int cameraY, 
			final short[] tempWidget, int id, final TextFont fntText, 
			boolean drawMarquee, String text) {
		int textFrame = 0;
		String textToDraw = null;

		int maxX = 0;
		int height = 0;
		int xOffset = 0;
		int yOffset = 0;

		// text is drawn with the first font, switched to the widget's font index
		TextFont fnt;
		(fnt = GameState.fonts[0]).setIndex(0);
		// An out-of-range font index leaves index 0 in place.
		if (tempWidget[21] >= 0) {
			if (tempWidget[21] < fnt.getCount()) {
				fnt.setIndex(tempWidget[21]);
			}
		}

		if (drawMarquee) {
			fntText.measure(textBounds, id, 0, 0);
			maxX = textBounds[2];
			height = textBounds[3];

			Sprite tempSprite = sprites[tempWidget[5]][tempWidget[6]];

			xOffset = fntText.getOffsetX(tempSprite.anchorX, tempSprite.anchorY);
			yOffset = fntText.getOffsetY(tempSprite.anchorX, tempSprite.anchorY);
		} else {
			maxX = fntText.getWidth(id);
			height = fntText.getHeight(id);
		}

		short marginX = 0;

		// Centred and right text move the anchor by half or all of the width so that it lands on
		// the matching edge. Only left alignment uses the margin. Values outside 0-2 add no
		// horizontal anchor.
		switch (tempWidget[22]) {
		case 0:
			textFrame = Graphics.LEFT;
			marginX = tempWidget[18];
			break;
		case 1:
			textFrame = Graphics.HCENTER;
			cameraX += maxX >> 1;
			break;
		case 2:
			textFrame = Graphics.RIGHT;
			cameraX += maxX;
			break;
		}

		short marginY = 0;

		switch (tempWidget[23]) {
		case 0:
			textFrame = textFrame | Graphics.TOP;
			marginY = tempWidget[19];
			break;
		case 1:
			textFrame = textFrame | Graphics.VCENTER;
			cameraY += height >> 1;
			break;
		case 2:
			textFrame = textFrame | Graphics.BOTTOM;
			cameraY += height;
			break;
		}

		// Without explicit text, the widget's message is drawn only if tempWidget[11] is
		// non-negative. Otherwise nothing is drawn.
		if (text == null) {
			if (tempWidget[11] >= 0) {
				textToDraw = GameState.getMessageById(tempWidget[24]);
			}
		} else {
			textToDraw = text;
		}

		if (null != textToDraw) {
			boolean drawWide = false;
			short[] textData;

			if(tempWidget[5] == 41) {
				if(tempWidget[24] != 7171 && tempWidget[24] != 7170 && tempWidget[24] != 7178) {
					drawWide = true;
					textData = fnt.layout(textToDraw,
							maxX, false);
				}
				else {
					textData = fnt.layout(textToDraw,
							maxX, false);
				}
			} else {
				textData = fnt.layout(textToDraw,
						maxX, false);
			}	
			
			// x and y include the margins, the sprite anchor offset, a 2-pixel inset and a 4-pixel
			// upward shift.
			int x = tempWidget[1] + xOffset + 
							cameraX + marginX + 2;
			int y = tempWidget[2] + cameraY + marginY + yOffset - 4;
			
			// Removes the margin on both sides plus the 2-pixel inset on both sides. For example,
			// 100 with margin 5 gives 100 - 10 - 4 = 86.
			maxX -= marginX << 1;
			maxX -= 2 << 1;
			// Only the top margin is taken off the height.
			height -= marginY;

			if(tempWidget[5] != 41) {
				drawWide = isNumbered(textToDraw);
			}

			// textFits requires drawWide to be false and textFitsOnSingleLine requires it to be
			// true, so at most one of them is ever true.
			boolean textFits = !drawWide && fitsHeight(fnt, height, textData[0]);
			boolean textFitsOnSingleLine = drawWide && fitsInWidth(fnt, textToDraw, maxX);

			if(true == textFits) {
				hasPending = true;
			}

			// Zero skips the mode switch. Other values pick by tempWidget[14], and values outside
			// 0-2 draw nothing.
			if(0 == tempWidget[11]) {
				if(true == textFits) {
					if(textFitsOnSingleLine) {
						if(tempWidget[22] == 1) {
							maxX = maxX - 4 - 8;
						}
						drawCachedText(g, textToDraw, x, y, maxX, height, fnt, textFrame);
						drawn = true;
					} else {
						// Spacing per line plus one gap between each pair of lines. For example, 3
						// lines with spacing 12 and gap 2 give 36 + 4 = 40.
						int blockHeight = (fnt.getSpacing() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawLabelItem(fnt, g, textToDraw, textData, tempWidget[1] + cameraX, y, maxX, height, blockHeight, textFrame);
						drawn = true;
					}
				} else {
					fnt.drawLine(g, textToDraw, textData, tempWidget[1] + cameraX + marginX + xOffset, 
							tempWidget[2] + cameraY + marginY + yOffset, 0, 999, textFrame, -1);
				}
			} else {
				switch (tempWidget[14]) {
				case 0:
					if (textFitsOnSingleLine) {
						drawCachedText(g, textToDraw, x, y, maxX, height, fnt, textFrame);
						drawn = true;
					} else if (textFits) {
						int blockHeight = (fnt.getSpacing() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawLabelItem(fnt, g, textToDraw, textData, tempWidget[1] + cameraX, y, maxX, height, blockHeight, textFrame);
						drawn = true;
					} else {
						fnt.drawLine(g, textToDraw, textData, tempWidget[1] + cameraX + marginX + xOffset, 
								tempWidget[2] + cameraY + marginY + yOffset, 0, 999, textFrame, -1);
					}
					break;
				case 1:
					if (textFitsOnSingleLine) {
						drawCachedText(g, textToDraw, x, y, maxX, height, fnt, textFrame);
						drawn = true;
					} else if (textFits) {
						int blockHeight = (fnt.getSpacing() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawLabelItem(fnt, g, textToDraw, textData, tempWidget[1] + cameraX, y, maxX, height, blockHeight, textFrame);
						drawn = true;
					} else {
						fnt.drawLine(g, textToDraw, textData, tempWidget[1] + cameraX + marginX + xOffset, 
								tempWidget[2] + cameraY + marginY + yOffset, 0, 999, textFrame, -1);
					}
					break;
				case 2:
					if (textFitsOnSingleLine) {
						// The width shrinks by twice the part of the measured width not covered by
						// the percentage in tempWidget[15]. For example, width 100 at 75 gives
						// (100 - 75) << 1 = 50 less. The division truncates.
						drawCachedText(g, textToDraw, x, y, maxX - (((fntText.getWidth(id) - ((tempWidget[15] * fntText.getWidth(id)) / 100)) << 1)), height, fnt, textFrame);
						drawn = true;
					} else if (textFits) {
						int blockHeight = (fnt.getSpacing() * textData[0]) + (fnt.getLineGap() * (textData[0] - 1));
						drawLabelItem(fnt, g, textToDraw, textData, tempWidget[1] + cameraX, y, maxX, height, blockHeight, textFrame);
						drawn = true;
					} else {
						fnt.drawLine(g, textToDraw, textData, tempWidget[1] + cameraX + marginX + xOffset, 
								tempWidget[2] + cameraY + marginY + yOffset, 0, 999, textFrame, -1);
					}
					break;
				}
			}
		}

		// The shared font is reset so that later users start at index 0.
		fnt.setIndex(0);
	}

	/**
	 * Positions a widget's sprite within the layer and updates it.
	 * 
	 * @param filterId
	 *            the value passed to the filter check
	 * @param cameraX
	 *            the x position of the camera
	 * @param cameraY
	 *            the y position of the camera
	 * @param tempWidget
	 *            the widget to render
	 */
	private static void placeWidget(int filterId, int cameraX, int cameraY,
			final short[] tempWidget) {
		if (null == tempWidget) {
			return;
		}

		// Widgets that pass the filter check are skipped.
		if (true == passesFilter(1, filterId, tempWidget)) {
			return;
		}

		Sprite tempSprite = sprites[tempWidget[5]][tempWidget[6]];
		TextFont fntText;
		(fntText = tempSprite.font).setIndex(0);

		if (tempWidget[9] >= 0 && tempWidget[9] < fntText.getCount()) {
			fntText.setIndex(tempWidget[9]);
		}

		// The position is set before update so that the sprite updates at this frame's location.
		tempSprite.x = tempWidget[1] + cameraX;
		tempSprite.y = tempWidget[2] + cameraY;

		tempSprite.update();

		tempSprite.setAction(Engine.actionCode);

		fntText.setIndex(0);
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
					blinkOn = !blinkOn ? true : false;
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
							// accumulator.
							if (entityData[index][j][7] < 0
									&& entityData[index][j][8] >= 0) {
								activateWidget(entityData[index][j]);
							} else {
								switch (entityData[index][j][7]) {
								case 0:
									boolean accumulateMotion = 
										1 == stateCounters[0]
											|| 
										2 == stateCounters[0];

									if (true == accumulateMotion) {
										accumulator += accumStep;

										// Stops once the remaining distance is under one step,
										// whatever the sign of accumStep. For example, target 10
										// with step 3 stops at 9, because |10 - 9| = 1 < 3.
										if (Math.abs(accumTarget - accumulator) < Math.abs(accumStep)) {
											// State 1 returns to 0 and state 2 moves on to 3. Both
											// counters share one accumulator, which restarts from
											// zero.
											stateCounters[0] = 
												1 == stateCounters[0] ?
														0
														:																		
														3
														;
											accumTarget = accumulator = 0;
										}
									}
									break;
								case 1:
									if (1 == stateCounters[1]
											|| 2 == stateCounters[1]) {
										accumulator += accumStep;

										if (Math.abs(accumTarget - accumulator) < Math.abs(accumStep)) {
											stateCounters[1] = 
												1 == stateCounters[1] ?
														0
														:																		
														3
														;
											accumTarget = accumulator = 0;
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
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]
							&& entityData[index][j][7] < 0
							&& entityData[index][j][8] >= 0) {
						if (null != sprites[entityData[index][j][5]][entityData[index][j][6]]) {
							activateWidget(entityData[index][j]);
						}
					}
				}

				if (GameState.progress < 48
							 || !GameState.hasUpgrade) {
					// columnBase only changes before progress 48 or without the upgrade, and
					// otherwise keeps its last value. For example, scrollPos 250 with scrollStep
					// 100 gives 2. A zero scrollStep throws ArithmeticException.
					columnBase = scrollPos[0]
							/ scrollStep;

				}

				// offsetY is always refreshed. 250 % 100 gives -50. Java's remainder takes the
				// sign of the dividend, so a negative scrollPos makes this positive.
				offsetY = -(scrollPos[0] % scrollStep);

				if (true == hasSelection) {
					if (0 == (GameState.frameCounter & 7)) {
						changed = true;
						blinkOn = !blinkOn ? true : false;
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
				if (GameState.progress < 48
							 || !GameState.hasUpgrade) {
					columnBase = (scrollPos[0]
							/ scrollStep);
					// Twice the column, so 250 / 100 gives 4.
					columnBase = columnBase << 1;
				}

				offsetY = -(scrollPos[0] % scrollStep);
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
		case 16:
			GameScreens.prepareButtons(entityData[index]);
			break;
		case 15:
			if (null != entityData[index]) {
				for (int j = 0; j < entityData[index].length; j++) {
					if (27 == entityData[index][j][0]
							&& entityData[index][j][7] < 0
							&& entityData[index][j][8] >= 0) {
						if (true == GameState.hasUpgrade
								&& 0 != GameState.upgrades[10]) {
							activateWidget(entityData[index][j]);
						}
					}
				}
			}

			break;
		case 26:
			if (null != entityData[index]) {
				// With scrollPos 250 and scrollStep 100, energy is 6 and bonusPoints is -50.
				energy = ((scrollPos[0] / scrollStep) * 3);
				bonusPoints = -(scrollPos[0] % scrollStep);
			}

			break;
		case 51:
			GameScreens.prepareCards(entityData[index]);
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
}
