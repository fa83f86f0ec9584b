import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game canvas: a 320x240 offscreen image, the frame loop and the pointer state.
public class TextFormat extends Canvas implements Runnable {
	public static int screenWidth = 320, screenHeight = 240;
	// Graphics of the offscreen image; all game drawing goes here.
	public static Graphics graphics;
	// Milliseconds per frame, a fixed step.
	public static int frameTime = 50;
	// Pointer position of the last press, drag or release.
	private static int touchX;
	public static int touchY;
	// Where the last drag step on the town was, and whether the touch has moved.
	private static int dragX, dragY;
	private static boolean dragged;
	// The screen the last press landed on; its drags and release act only there.
	private static int pressScreen;

	private static TextFormat canvas;
	private final Image offscreen;
	private volatile Thread loop;

	public TextFormat() {
		// MicroEmulator gives 320x240 only in full-screen mode; the size arrives through sizeChanged.
		setFullScreenMode(true);
		offscreen = Image.createImage(screenWidth, screenHeight);
		graphics = offscreen.getGraphics();
		canvas = this;
		loop = new Thread(this);
		loop.start();
	}

	// Ends the frame loop after the current frame.
	public void stop() {
		loop = null;
	}

	public void run() {
		begin();
		// stop() nulls loop, and this check sees that at the next frame, so the current frame
		// always finishes.
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			// A frame that runs over frameTime skips the sleep, but gameTime still only advances
			// by frameTime. Game time therefore counts frames, not wall time.
			long wait = frameTime - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * The start, once texts, fonts and tables are loaded: the layout pages, the shop groups, the
	 * sprites of every page that openTitleMenu does not load itself, then the title menu over the
	 * town, which its Play option returns to.
	 */
	private static void begin() {
		// begin, frame and touch share the class lock, so pointer events from the UI thread never
		// land in the middle of a frame.
		synchronized (TextFormat.class) {
			SpriteDraw.initCache();
			SpriteDraw.initGroups();
			SpriteDraw.resetState();
			for (int page = 0; page < 60; page++) {
				if (page != 20 && page != 34 && page != 35 && page != 32 && page != 30) {
					SpriteDraw.loadEntries(page, 1, -1);
				}
			}
			GameState.setState(24, false);
			SpriteDraw.openTitleMenu(false);
		}
	}

	/**
	 * One frame: the clocks and GameState.step, then each layer of the shown screen from bottom to
	 * top is updated and drawn, the popup last, and the text slots advance once. Every layer
	 * repaints each frame onto the kept image.
	 */
	private static void frame() {
		synchronized (TextFormat.class) {
			GameState.currentTime = System.currentTimeMillis();
			GameState.frameCounter++;
			GameState.gameTime += frameTime;
			ItemData.sellDeposits();
			GameState.step();
			// The clip is reset before every layer because a layer may leave a narrower clip
			// behind.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			SpriteDraw.changed = true;
			int[] layers = GameState.screenLayers[GameState.screenState];
			for (int i = 0; layers != null && i < layers.length; i++) {
				if (!SpriteDraw.isShown(layers[i])) {
					continue;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				SpriteDraw.updateLayer(layers[i]);
				SpriteDraw.drawLayer(graphics, layers[i], 0, 0);
			}
			if (SpriteDraw.popupOpen) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Layer 24 is drawn after every screen layer so the popup covers them all.
				SpriteDraw.drawLayer(graphics, 24, 0, 0);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			SpriteDraw.advanceSlots();
			SpriteDraw.advanceLoopingSlots();
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Sets the clip on g. The game always passes true for b; it is not used.
	public static void setClip(Graphics g, int x, int y, int w, int h, boolean b) {
		g.setClip(x, y, w, h);
	}

	// Whether the pointer is inside the rectangle.
	public static boolean contains(int x, int y, int w, int h) {
		// Half-open: the right and bottom edges, x + w and y + h, are outside.
		return touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, boolean b) {
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, boolean b) {
		g.drawRect(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean b) {
		g.drawLine(x1, y1, x2, y2);
	}

	// Layout records give colours as three values; each is kept within 0..255.
	public static void setColor(Graphics g, int r, int gr, int b) {
		g.setColor(r & 0xff, gr & 0xff, b & 0xff);
	}

	// Pushes the area of the offscreen image to the screen.
	public static void drawArea(Graphics g, int x, int y, int w, int h, boolean b) {
		if (canvas != null) {
			// g is unused. The area is repainted from the offscreen image by paint.
			canvas.repaint(x, y, w, h);
		}
	}

	public static void copy(short[] src, int srcPos, short[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * Puts args[n] in place of each "%sn" in pattern, for n from 0 to 9. For example
	 * format("Level %s0", {"3"}) gives "Level 3".
	 */
	public static String format(String pattern, String[] args) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			// Only one digit is read: "%s12" gives args[1] followed by "2". A "%s" with no valid
			// index is copied as written.
			if (c == '%' && i + 2 < pattern.length() && pattern.charAt(i + 1) == 's') {
				int n = pattern.charAt(i + 2) - '0';
				if (n >= 0 && n < args.length) {
					out.append(args[n]);
					i += 3;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/**
	 * Writes value in decimal, grouping thousands with the character separator; 0 means no
	 * grouping. For example 1234567 with ',' gives "1,234,567".
	 */
	public static String formatNumber(int value, int separator) {
		String digits = String.valueOf(Math.abs(value));
		if (separator == 0) {
			return value < 0 ? "-" + digits : digits;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			// A separator goes before each digit that has a multiple of three digits after it. In
			// "1234567" that means before the 2 (six follow) and before the 5 (three follow).
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				out.append((char) separator);
			}
			out.append(digits.charAt(i));
		}
		return value < 0 ? "-" + out.toString() : out.toString();
	}

	public static byte readByte(byte[] buf, int pos) {
		return buf[pos];
	}

	// Big-endian, as the layout pages are written.
	public static short readShort(byte[] buf, int pos) {
		// The low byte is masked so its sign bit does not spill. Bytes 0x01, 0x02 give 258, and a
		// high byte of 0x80 or more gives a negative short.
		return (short) ((buf[pos] << 8) | (buf[pos + 1] & 0xff));
	}

	// The bytes of a page of the layout resource that GameState.openResource opened.
	public static byte[] loadPageBytes(int page) {
		byte[] bytes = page < GameState.pages.length ? GameState.pages[page] : null;
		// A page past the table, or one never loaded, reads as empty, never as null.
		return bytes == null ? new byte[0] : bytes;
	}

	// Stores data as the only record of the record store name.
	public static void saveBytes(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Record ids start at 1, so the one record added first is the one setRecord later
			// overwrites.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public static void log(String msg) {
		System.out.println(msg);
	}

	protected void pointerPressed(int x, int y) {
		touchX = x;
		touchY = y;
		touch(1);
	}

	protected void pointerDragged(int x, int y) {
		touchX = x;
		touchY = y;
		touch(3);
	}

	protected void pointerReleased(int x, int y) {
		touchX = x;
		touchY = y;
		touch(0);
	}

	/**
	 * Sends a touch to the shown screen: action 1 is a press, 3 a drag and 0 a release, and only
	 * the release acts. The topmost layer is asked first; while the popup is up it takes the
	 * touch, through the screen's own handler where that handler answers the popup.
	 */
	private static void touch(int action) {
		synchronized (TextFormat.class) {
			boolean execute = 0 == action;
			// the screen the touch lands on, even when a handler opens another one
			int screen = GameState.screenState;
			if (1 == action) {
				dragX = touchX;
				dragY = touchY;
				dragged = false;
				pressScreen = screen;
			} else if (screen != pressScreen) {
				return;
			}
			int[] layers = GameState.screenLayers[screen];
			int top = layers == null || layers.length == 0 ? -1 : layers[layers.length - 1];
			if (SpriteDraw.popupOpen && !SpriteDraw.routesPopup(top)) {
				SpriteDraw.touchLayer(24, action, execute);
				return;
			}
			// Topmost first. The first shown layer that takes the touch ends the search.
			for (int i = layers == null ? -1 : layers.length - 1; i >= 0; i--) {
				if (SpriteDraw.isShown(layers[i]) && SpriteDraw.touchLayer(layers[i], action, execute)) {
					return;
				}
			}
			// What no layer of the town map takes goes to the town: a drag moves the view and a
			// tap without a drag picks what lies under it, where no shown layer draws over it.
			if (screen == 24) {
				if (3 == action) {
					dragged = true;
					// Scrolls by the pointer's movement since the last drag step (old minus new).
					// Then the step point moves so the next drag is relative.
					GameState.scrollToward(dragX - touchX, dragY - touchY);
					dragX = touchX;
					dragY = touchY;
				} else if (0 == action && !dragged) {
					for (int i = 0; i < layers.length; i++) {
						if (SpriteDraw.isShown(layers[i]) && SpriteDraw.coversMap(layers[i])) {
							return;
						}
					}
					GameState.world.tap(touchX, touchY);
				}
			}
		}
	}
}
