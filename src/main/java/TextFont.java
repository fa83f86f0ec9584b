import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font and sprite sheet. Text is drawn with the MIDP system font; the sheet art is
 * missing, so every frame draws as a blank placeholder box of the sheet's frame size. Frames
 * are anchored at their top-left corner unless an anchor says otherwise.
 */
public class TextFont {
	/** Width of the widest line found by the last measure(String, Object). */
	public static int measuredWidth;
	/** [0] = line count of the text drawn last (drawWrapped or drawString). */
	public static int[] lineCounts = new int[1];

	// Colour of each palette: text and frame outline; frames are filled with a quarter of it.
	private static final int[] PALETTES = { 0xFFFFFF, 0xA0A0A0, 0xFFE040, 0xFF6060 };
	// The placeholder animation every animation id runs: {frame added to the id, x offset, y offset}.
	private static final int[][] STEPS = { { 0, 0, 0 }, { 1, 0, -1 }, { 2, 0, -2 }, { 1, 0, -1 } };
	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int frameW, frameH;
	// The quick bar's frames hang above their point, where SpriteDraw clips the bar.
	private boolean hang;
	// The shop's page tabs, sheet 4 frames 5-12 and 13-20 when chosen, are small buttons.
	private boolean tabs;
	private int palette;
	/**
	 * Whole-pixel fractions of the font height: a 12 px font gives a gap of 2 and a margin of 4.
	 */
	private final int lineGap = FONT.getHeight() / 6;
	private final int margin = FONT.getHeight() / 3;

	/** The UI font (GameState.fonts[0]); its frames are glyph cells one line high. */
	public TextFont() {
		frameW = FONT.getHeight();
		frameH = frameW;
	}

	/**
	 * Sprite sheet number sheet: item-icon sheets 21..35 have 32x32 frames, the button sheets 40
	 * (wide) and 39 (small) 96x24 and 64x24 (so are sheet 4's tab frames), the town's side panel 2
	 * 120x96 and its quick bar 13 64x156, the others 24x24.
	 */
	public TextFont(int sheet) {
		// Sheets 2, 13, 39 and 40 differ only in width or height; every other sheet outside 21..35
		// gets 24x24.
		frameW = sheet >= 21 && sheet <= 35 ? 32 : sheet == 40 ? 96 : sheet == 39 ? 64 : sheet == 2 ? 120
				: sheet == 13 ? 64 : 24;
		frameH = sheet >= 21 && sheet <= 35 ? 32 : sheet == 2 ? 96 : sheet == 13 ? 156 : 24;
		hang = sheet == 13;
		tabs = sheet == 4;
	}

	private boolean tab(int frame) {
		return tabs && frame >= 5 && frame <= 20;
	}

	public int frameWidth(int frame) {
		// A negative frame has no size, so drawFrame, hitRectCount and getHitRect treat it as
		// nothing. Tab frames are 64 wide whatever the sheet size.
		return frame < 0 ? 0 : tab(frame) ? 64 : frameW;
	}

	public int frameHeight(int frame) {
		return frame < 0 ? 0 : frameH;
	}

	// How far an anchor moves a box of the given size back from the anchor point.
	private static int shift(int size, int anchor, int centre, int far) {
		if ((anchor & centre) != 0) {
			// Centre wins when an anchor carries both the centre and the far bit.
			return size >> 1;
		}
		return (anchor & far) != 0 ? size : 0;
	}

	/** Draws a frame as a blank placeholder: a filled, outlined box in the current palette. */
	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		int w = frameWidth(frame);
		int h = frameHeight(frame);
		if (w <= 0 || h <= 0) {
			return;
		}
		x -= shift(w, anchor, Graphics.HCENTER, Graphics.RIGHT);
		// A hanging frame moves up by its own height, so with a top anchor its bottom edge sits on
		// y.
		y -= shift(h, anchor, Graphics.VCENTER, Graphics.BOTTOM) + (hang ? h : 0);
		int c = PALETTES[palette];
		// The fill is one to four eighths of the colour by the frame number, so that two frames of
		// one button (pressed, greyed) still tell apart without art; a chosen tab is the brightest.
		int k = tab(frame) ? (frame > 12 ? 4 : 2) : 1 + (frame & 3);
		g.setColor(((c >> 16 & 0xff) * k >> 3) << 16 | ((c >> 8 & 0xff) * k >> 3) << 8 | (c & 0xff) * k >> 3);
		g.fillRect(x, y, w, h);
		g.setColor(c);
		// One less than the size, so the outline covers exactly the w by h pixels that were
		// filled.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Bounds of a frame drawn at x, y as x, y, width, height. */
	public void measure(int[] bounds, int frame, int x, int y) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = frameWidth(frame);
		bounds[3] = frameHeight(frame);
	}

	/** Corners x1, y1, x2, y2 of a frame drawn at x, y. */
	public void getBounds(int[] out, int index, int x, int y) {
		out[0] = x;
		out[1] = y;
		out[2] = x + frameWidth(index);
		out[3] = y + frameHeight(index);
	}

	/** Number of hit rectangles in a frame: one (the whole box) for a drawable frame, else 0. */
	public int hitRectCount(int index) {
		return frameWidth(index) > 0 && frameHeight(index) > 0 ? 1 : 0;
	}

	/** Writes hit rectangle i of a frame (x, y, width, height from the frame's origin) at out[o]. */
	public void getHitRect(int index, int i, int[] out, int o) {
		boolean hit = i >= 0 && i < hitRectCount(index);
		out[o] = 0;
		out[o + 1] = 0;
		out[o + 2] = hit ? frameWidth(index) : 0;
		out[o + 3] = hit ? frameHeight(index) : 0;
	}

	/** Frame that animation anim shows at step step, or -1 past its last step. */
	public int frameAt(int anim, int step) {
		if (anim < 0 || step < 0 || step >= STEPS.length) {
			return -1;
		}
		// The step's first value is added to the id: animation 10 at step 2 shows frame 12.
		return anim + STEPS[step][0];
	}

	/** X offset of animation anim's frame at step step from the sprite position. */
	public int getOffsetX(int anim, int step) {
		// frameAt only checks the range here; any step it accepts is a valid STEPS row.
		return frameAt(anim, step) < 0 ? 0 : STEPS[step][1];
	}

	public int getOffsetY(int anim, int step) {
		return frameAt(anim, step) < 0 ? 0 : STEPS[step][2];
	}

	/** Selects a palette; values out of range select palette 0. */
	public void setPalette(int p) {
		palette = p >= 0 && p < PALETTES.length ? p : 0;
	}

	public int getPalette() {
		return palette;
	}

	public int getPaletteCount() {
		return PALETTES.length;
	}

	public int getAscent() {
		return FONT.getBaselinePosition();
	}

	// With the gap to the next line, so ascent + descent is drawWrapped's line pitch (the help
	// list scrolls by it).
	public int getDescent() {
		return FONT.getHeight() - FONT.getBaselinePosition() + lineGap;
	}

	public int getLineHeight() {
		return FONT.getHeight();
	}

	/** Space between two wrapped lines. */
	public int getLineGap() {
		return lineGap;
	}

	/** Padding the callers keep around text boxes. */
	public int getMargin() {
		return margin;
	}

	public int stringWidth(String s) {
		return FONT.stringWidth(s);
	}

	// End of the line that starts at from inside the paragraph [from, to), for the given width.
	private static int lineEnd(String s, int from, int to, int width, boolean anywhere) {
		if (width <= 0) {
			return to;
		}
		int w = 0;
		int end = from;
		while (end < to) {
			w += FONT.charWidth(s.charAt(end));
			// end > from keeps at least one character on a line, even one wider than width.
			// Without it the wrap loop in wrapText would never advance.
			if (w > width && end > from) {
				break;
			}
			end++;
		}
		// Breaks at the last space that keeps the line inside the width, when there is one.
		if (end < to && !anywhere) {
			// This starts at end, the first character that did not fit, because a space there is
			// also a clean break. If no space lies after from, the word is cut at end.
			for (int i = end; i > from; i--) {
				if (s.charAt(i) == ' ') {
					return i;
				}
			}
		}
		return end;
	}

	/**
	 * Wraps s to width pixels (no limit when width <= 0), breaking at newlines and, unless anywhere
	 * is true, at spaces. Returns {line count, start0, end0, start1, end1, ...}.
	 */
	public short[] wrapText(String s, int width, boolean anywhere) {
		int len = s.length();
		// Sized for len + 1 lines, the most possible: each line but the last uses up at least one
		// character or newline. An empty string gives one empty line.
		short[] out = new short[3 + 2 * len];
		int n = 0;
		int start = 0;
		while (true) {
			int nl = s.indexOf('\n', start);
			if (nl < 0) {
				nl = len;
			}
			int from = start;
			do {
				int end = lineEnd(s, from, nl, width, anywhere);
				int last = end;
				// Spaces at a word break belong to neither line.
				while (!anywhere && last < nl && last > from && s.charAt(last - 1) == ' ') {
					last--;
				}
				// Offsets are kept as short, which holds only for texts of up to 32767 characters.
				out[1 + 2 * n] = (short) from;
				out[2 + 2 * n] = (short) last;
				n++;
				from = end;
				while (!anywhere && from < nl && s.charAt(from) == ' ') {
					from++;
				}
			} while (from < nl);
			// A newline at the very end does not start another line.
			if (nl >= len - 1) {
				break;
			}
			start = nl + 1;
		}
		out[0] = (short) n;
		short[] lines = new short[1 + 2 * n];
		System.arraycopy(out, 0, lines, 0, lines.length);
		return lines;
	}

	/** Sets measuredWidth to the widest line of layout o (from wrapText), or of s split at newlines when o is null. */
	public void measure(String s, Object o) {
		// Anything that is not a short[] (null included) is measured as s split only at newlines,
		// with no width limit.
		short[] layout = o instanceof short[] ? (short[]) o : wrapText(s, 0, false);
		int widest = 0;
		for (int i = 0; i < layout[0]; i++) {
			int w = FONT.substringWidth(s, layout[1 + 2 * i], layout[2 + 2 * i] - layout[1 + 2 * i]);
			if (w > widest) {
				widest = w;
			}
		}
		measuredWidth = widest;
	}

	/**
	 * Draws lines from (inclusive) to to (exclusive) of a wrapText layout. The anchor places each
	 * line horizontally on x and the block vertically on y; color < 0 uses the palette colour.
	 * Text gets a black shadow so it reads on any background.
	 */
	public void drawWrapped(Graphics g, String text, short[] layout, int x, int y, int from, int to, int anchor, int color) {
		int n = layout[0];
		lineCounts[0] = n;
		if (from < 0) {
			from = 0;
		}
		if (to > n) {
			to = n;
		}
		if (from >= to) {
			return;
		}
		int step = FONT.getHeight() + lineGap;
		// The block height leaves out the gap after the last line. With a 12 px font, three lines
		// take 3 * 14 - 2 = 40 px, so VCENTER moves up 20.
		y -= shift((to - from) * step - lineGap, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		int c = color < 0 ? PALETTES[palette] : color;
		int len = text.length();
		g.setFont(FONT);
		for (int i = from; i < to; i++) {
			// Offsets are clamped to the text so that a layout made for a longer string cannot
			// throw.
			int end = Math.min(layout[2 + 2 * i], len);
			String line = text.substring(Math.min(layout[1 + 2 * i], end), end);
			int lx = x - shift(FONT.stringWidth(line), anchor, Graphics.HCENTER, Graphics.RIGHT);
			g.setColor(0);
			g.drawString(line, lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(c);
			g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
			y += step;
		}
	}

	/** Draws s with the given anchor (0 = top-left), one line per newline. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// 999 stands for all lines, since drawWrapped cuts to to the layout's count.
		drawWrapped(g, s, wrapText(s, 0, false), x, y, 0, 999, anchor, -1);
	}

	/** Frees the sheet: its frames become empty, so nothing draws or hits any more. */
	public void release() {
		// A zero size makes frameWidth and frameHeight 0, which drawFrame and hitRectCount take as
		// nothing to draw or hit.
		frameW = 0;
		frameH = 0;
	}
}
