import javax.microedition.lcdui.Graphics;

public class SpriteDraw {
	
	private static final int TITLE_DISPLAY_LINES = 40;
	private static final int TEXT_ITEM_DELAY = 4000;
	
	private static int[] cellOffsets;
	private static short[] itemData;
	
	// Slots for scrolling texts, indexed by slot number
	private static String[] messages;
	private static int[] frames;
	private static int[] indexBuffer;
	private static int[] frameCounts;
	private static int[] frameLimits;
	private static int[] startTicks;
	private static int[] elapsedTicks;
	private static int[] delays;
	private static boolean[] looping;
	
	public static Sprite[][] sprites;
	
	static boolean enabled = false;
	static boolean ready;
	
	// Scrolls the non-looping slots and frees those that were not drawn for two frames
	public static void advanceSlots() {
		for (int i = 0; i < TITLE_DISPLAY_LINES; i++) {
			if (messages[i] != null && !looping[i]) {
				elapsedTicks[i] += GameCanvas.frameTime;
				delays[i]--;
				if (delays[i] <= 0) {
					// In state 21 the scroll moves 1 + scrollStep per advance and stops while
					// scrollPaused is set. Other states move one step.
					if (Game.state == 21) {
						if (!Game.scrollPaused)
							frames[i] += 1 + Game.scrollStep;
					} else {
						frames[i]++;
					}
					if (frames[i] > frameLimits[i]) {
						frames[i] = 0;
					}
					// startTicks grows by frameTime on every draw in drawLabelItem, while
					// elapsedTicks grows here on every advance. The gap widens only while the slot
					// goes undrawn, so two missed frames free it. The check runs only once delays
					// has run out.
					if (elapsedTicks[i] - startTicks[i] >= 2 * GameCanvas.frameTime) {
						resetSlot(i);
					}
				}
			}
		}
	}
	
	private static void resetSlot(int slot) {
		startTicks[slot] = 0;
		elapsedTicks[slot] = 0;
		messages[slot] = null;
		frames[slot] = 0;
		indexBuffer[slot] = 0;
		delays[slot] = 0;
		looping[slot] = false;
	}
	
	public static void advanceLoopingSlots() {
		for (int i = 0; i < TITLE_DISPLAY_LINES; i++) {
			if (messages[i] != null && looping[i]) {
				elapsedTicks[i] += GameCanvas.frameTime;
				delays[i]--;
				if (delays[i] <= 0) {
					frames[i]++;
					if (frames[i] > frameCounts[i]) {
						// Past the frame count, the offset wraps back by frameCounts plus the
						// slot's indexBuffer value rather than to zero.
						frames[i] -= frameCounts[i];
						frames[i] -= indexBuffer[i];
					} else if (frames[i] == 0) {
						delays[i] = 0;
					}
					// Looping slots use the same draw-versus-advance gap, but are freed only after
					// TEXT_ITEM_DELAY (4000) ticks without being drawn.
					if (elapsedTicks[i] - startTicks[i] >= TEXT_ITEM_DELAY) {
						resetSlot(i);
					}
				}
			}
		}
	}
	
	private static int[] activeSlots;
	
	private static boolean drawn;
	public static boolean hasPending;
	private static boolean resetPending;
	
	// Draws text taller than its box, clipped to the box and shifted by the slot's scroll offset
	private static void drawLabelItem(TextFont font, Graphics g, String text, short[] args, int x, int y, int w, int h, int vw, int vh) {
		int baseX = x;
		int textY = y;
		int slot = indexOfSlot(text);
		if (slot == -1) {
			int freeSlot = findFreeSlot();
			if (freeSlot != -1) {
				font.cacheText(text, null);
				// A new slot is set up only when one is free. Otherwise slot keeps the value -1
				// from findFreeSlot.
				initSlot(freeSlot, text, h, vw);
				startTicks[freeSlot] += GameCanvas.frameTime;
			}
			slot = freeSlot;
		} else {
			startTicks[slot] += GameCanvas.frameTime;
		}
		int clipX = x;
		// Vertical centring (2) is turned into a top anchor (16) by moving y up half the box. With
		// hasPending the box also loses 2 pixels at top and bottom.
		if (hasPending && (vh & 2) != 0) {
			y = y - (h >> 1) + 2;
			h -= 4;
			textY = y + 2;
			vh &= ~2;
			vh |= 16;
		}
		if (!hasPending && (vh & 2) != 0) {
			y -= h >> 1;
			textY = y + 2;
			vh &= ~2;
			vh |= 16;
		}
		if ((vh & 1) != 0) {
			clipX = x - (w >> 1);
		}
		if ((vh & 8) != 0) {
			clipX = x - w;
		}
		// A pending reset restarts this slot's scroll from the top once, on the next label drawn.
		if (resetPending) {
			resetPending = false;
			frames[slot] = 0;
		}
		// With more than five wrapped lines, the text starts two line heights lower.
		if (args[0] > 5) {
			textY += font.getLineHeight() << 1;
		}
		// The clip is widened by the font margin on both sides so glyph edges at the box border
		// are not cut.
		clipX -= font.getMargin();
		w += 2 * font.getMargin();
		GameCanvas.setClip(GameCanvas.graphics, clipX, y, w, h, true);
		// The text is drawn shifted up by the slot's scroll offset, so the clip set above shows
		// only the part that lies inside the box.
		font.drawWrapped(g, text, args, baseX, textY - frames[slot], 0, 999, vh, -1);
		int screenW = GameCanvas.screenWidth;
		int screenH = GameCanvas.screenHeight;
		// The clip must go back to the full screen, or every later draw would stay confined to
		// this box.
		GameCanvas.setClip(GameCanvas.graphics, 0, 0, screenW, screenH, true);
		if (hasPending)
			hasPending = false;
	}
	
	public static void drawItem(Graphics g, int widgetClass, int x, int y, short[] args, String text) {
		if (args[15] != 1)
			return;
		String label = null;
		int visibility = 0;
		if (args == null)
			return;
		if (true == passesFilter(1, widgetClass, args))
			return;
		TextFont font = Game.fonts[0];
		font.setPalette(0);
		if (args[8] >= 0 && args[8] < font.getPaletteCount()) {
			font.setPalette(args[8]);
		}
		// The alignment codes map to Graphics anchors (4 LEFT, 1 HCENTER, 8 RIGHT). x is moved to
		// the matching point of the box, args[5] wide.
		switch (args[9]) {
		case 0:
			visibility = 4;
			break;
		case 1:
			visibility = 1;
			x += args[5] >> 1;
			break;
		case 2:
			visibility = 8;
			x += args[5];
			break;
		}
		// Same for vertical: 16 TOP, 2 VCENTER, 32 BOTTOM over a box args[6] high.
		switch (args[10]) {
		case 0:
			visibility |= 16;
			break;
		case 1:
			visibility |= 2;
			y += args[6] >> 1;
			break;
		case 2:
			visibility |= 32;
			y += args[6];
			break;
		}
		if (text == null) {
			if (args[11] >= 0) {
				label = Game.getString(args[11]);
			}
		} else {
			label = text;
		}
		if (label != null) {
			short[] wrapArgs = font.wrapText(label, args[5], false);
			boolean numeric = isNumbered(label);
			boolean fitByHeight = !numeric && fitsHeight(font, args[6], wrapArgs[0]);
			boolean fitByWidth = numeric && fitsInWidth(font, label, args[5]);
			// In state 22 labels never take the scrolling path.
			if (Game.state == 22) {
				fitByHeight = false;
			}
			if (fitByWidth) {
				drawCachedText(g, label, x + args[1], y + args[2], args[5], args[6], font, visibility);
				drawn = true;
			} else if (fitByHeight) {
				// Total wrapped height, with no spacing after the last line. For example, 3 lines
				// at height 10 and spacing 2 give 3 * 12 - 2 = 34.
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineSpacing()) - font.getLineSpacing();
				drawLabelItem(font, g, label, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, visibility);
				drawn = true;
			} else {
				font.drawWrapped(g, label, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, visibility, -1);
			}
		}
		// The font is shared through Game.fonts[0], so its palette is put back to 0 for the next
		// caller.
		font.setPalette(0);
	}
	
	private static void drawIfEnabled(Graphics g, int widgetClass, int x, int y, short[] args, String text) {
		if (args[15] != 1)
			return;
		drawStyledText(g, widgetClass, x, y, args, text, false);
	}
	
	private static void drawStyledText(Graphics g, int widgetClass, int x, int y, short[] args, String prefix, boolean noScroll) {
		if (args == null)
			return;
		if (prefix == null)
			return;
		if (true == passesFilter(1, widgetClass, args))
			return;
		int visibility = 0;
		TextFont font = Game.fonts[0];
		font.setPalette(0);
		if (args[8] >= 0 && args[8] < font.getPaletteCount()) {
			font.setPalette(args[8]);
		}
		switch (args[9]) {
		case 0:
			visibility = 4;
			break;
		case 1:
			visibility = 1;
			x += args[5] >> 1;
			break;
		case 2:
			visibility = 8;
			x += args[5];
			break;
		}
		switch (args[10]) {
		case 0:
			visibility |= 16;
			break;
		case 1:
			visibility |= 2;
			y += args[6] >> 1;
			break;
		case 2:
			visibility |= 32;
			y += args[6];
			break;
		}
		if (prefix != null) {
			short[] wrapArgs = font.wrapText(prefix, args[5], false);
			boolean numeric = isNumbered(prefix);
			boolean fitByHeight = !numeric && fitsHeight(font, args[6], wrapArgs[0]);
			boolean fitByWidth = numeric && fitsInWidth(font, prefix, args[5]);
			// Unlike drawItem, the scrolling path is tried before the cached one, and noScroll
			// turns it off.
			if (fitByHeight && !noScroll) {
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineSpacing()) - font.getLineSpacing();
				drawLabelItem(font, g, prefix, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, visibility);
				drawn = true;
			} else if (fitByWidth) {
				drawCachedText(g, prefix, x + args[1], y + args[2], args[5], args[6], font, visibility);
				drawn = true;
			} else if (widgetClass == 1 && (args[11] == 2 || args[11] == 3)) {
				font.drawString(g, prefix, (x + args[1]), (y + args[2]), visibility);
			} else {
				font.drawWrapped(g, prefix, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, visibility, -1);
			}
		}
		font.setPalette(0);
	}
	
	/**
	 * Arguments sit one index later than in drawItem: palette in args[9], alignment in args[10]
	 * and args[11].
	 */
	public static void drawText(Graphics g, String text, int widgetClass, int x, int y, short[] args) {
		if (text == null)
			return;
		int visibility = 0;
		if (passesFilter(1, widgetClass, args))
			return;
		TextFont font = Game.fonts[0];
		int prevPalette = font.getPalette();
		font.setPalette(0);
		if (args[9] >= 0 && args[9] < font.getPaletteCount()) {
			font.setPalette(args[9]);
		}
		switch (args[10]) {
		case 0:
			visibility = 4;
			break;
		case 1:
			visibility = 1;
			x += args[5] >> 1;
			break;
		case 2:
			visibility = 8;
			x += args[5];
			break;
		}
		switch (args[11]) {
		case 0:
			visibility |= 16;
			break;
		case 1:
			visibility |= 2;
			y += args[6] >> 1;
			break;
		case 2:
			visibility |= 32;
			y += args[6];
			break;
		}
		short[] wrapArgs = font.wrapText(text, args[5], false);
		boolean numeric = isNumbered(text);
		boolean fitByHeight = !numeric && fitsHeight(font, args[6], wrapArgs[0]);
		boolean fitByWidth = numeric && fitsInWidth(font, text, args[5]);
		if (fitByHeight) {
			if (fitByWidth) {
				drawCachedText(g, text, x + args[1], y + args[2], args[5], args[6], font, visibility);
				drawn = true;
			} else {
				int textHeight = wrapArgs[0] * (font.getLineHeight() + font.getLineSpacing()) - font.getLineSpacing();
				drawLabelItem(font, g, text, wrapArgs, (x + args[1]), (y + args[2]), args[5], args[6], textHeight, visibility);
				drawn = true;
			}
		} else {
			font.drawWrapped(g, text, wrapArgs, (x + args[1]), (y + args[2]), 0, 999, visibility, -1);
		}
		// The caller's palette is restored here instead of being reset to 0.
		font.setPalette(prevPalette);
	}
	
	public static void drawCursor(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs) {
		Sprite cursor = sprites[4][0];
		cursor.graphic.drawFrame(g, 31, widgetArgs[1] + baseX, widgetArgs[2] + baseY, 0);
	}
	
	public static void drawIconIfActive(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs) {
		if (widgetArgs[18] > 0)
			drawSpriteFrame(g, widgetClass, baseX, baseY, widgetArgs, -1, -1, -1);
	}
	
	public static void drawSprite(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs, int animFrame) {
		drawSpriteFrame(g, widgetClass, baseX, baseY, widgetArgs, -1, animFrame, -1);
	}
	
	public static void drawSpriteFrame(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs, int spriteIndex, int frameIndex, int alignment) {
		if (widgetArgs == null)
			return;
		if (true == passesFilter(1, widgetClass, widgetArgs))
			return;
		// A widget with no frame of its own but an args[8] entry is placed through placeWidget,
		// unless a frame was passed in.
		if (widgetArgs[7] < 0 && widgetArgs[8] >= 0 && frameIndex < 0) {
			placeWidget(widgetClass, baseX, baseY, widgetArgs);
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
			GameCanvas.log("GUI sprite1 null");
			return;
		}
		if (sprites[sprite][index] == null) {
			GameCanvas.log("GUI sprite2 null DrawLayer_ImageItem" + sprite);
			return;
		}
		TextFont font = sprites[sprite][index].graphic;
		if (font == null) {
			GameCanvas.log("GUI sprite3 null");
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
	
	public static void drawTextImage(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs) {
		drawTextImageFrame(g, widgetClass, baseX, baseY, widgetArgs, -1, -1, -1, null);
	}
	
	public static void drawTextImageAnimated(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs, int animFrame) {
		drawTextImageFrame(g, widgetClass, baseX, baseY, widgetArgs, -1, animFrame, -1, null);
	}
	
	// Draws the widget's image and then its text over it
	private static void drawTextImageFrame(Graphics g, int widgetClass, int baseX, int baseY, short[] widgetArgs, int spriteIndex, int frameIndex, int altIndex, String text) {
		if (widgetArgs == null)
			return;
		if (true == passesFilter(1, widgetClass, widgetArgs))
			return;
		if (widgetArgs[7] < 0 && widgetArgs[8] >= 0 && frameIndex < 0) {
			placeWidget(widgetClass, baseX, baseY, widgetArgs);
			Sprite item = sprites[widgetArgs[5]][widgetArgs[6]];
			drawImageText(g, baseX, baseY, widgetArgs, item.getFrame(), item.graphic, true, text);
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
			GameCanvas.log("GUI sprite1 null");
			return;
		}
		if (sprites[sprite][index] == null) {
			GameCanvas.log("GUI sprite2 null DrawLayer_TextImage");
			return;
		}
		TextFont font = sprites[sprite][index].graphic;
		if (font == null) {
			GameCanvas.log("GUI sprite3 null");
			return;
		}
		if (paletteIndex >= 0 && paletteIndex < font.getPaletteCount()) {
			font.setPalette(paletteIndex);
		}
		if (1 == widgetArgs[11] && 1 == widgetArgs[12]) {
			// A palette from args[13] is used only when no frame was passed in. Otherwise altIndex
			// serves as the palette.
			int altPalette = frameIndex < 0 ? (int) widgetArgs[13] : altIndex;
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
}
