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
	public static int frameTime;
	public static int frameCount;
	// Pointer position of the last press, drag or release.
	private static int touchX;
	public static int scrollY;

	private static final int STEP = 50;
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
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			frameTime = STEP;
			frame();
			repaint();
			serviceRepaints();
			long wait = STEP - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void frame() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		frameCount++;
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
		return touchX >= x && touchX < x + w && scrollY >= y && scrollY < y + h;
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
		return (short) ((buf[pos] << 8) | (buf[pos + 1] & 0xff));
	}

	// The bytes of a page of the layout resource that GameState.openResource opened.
	public static byte[] loadPageBytes(int page) {
		byte[] bytes = page < GameState.pages.length ? GameState.pages[page] : null;
		return bytes == null ? new byte[0] : bytes;
	}

	// Stores data as the only record of the record store name.
	public static void saveBytes(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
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
		scrollY = y;
		touch(1);
	}

	protected void pointerDragged(int x, int y) {
		touchX = x;
		scrollY = y;
		touch(3);
	}

	protected void pointerReleased(int x, int y) {
		touchX = x;
		scrollY = y;
		touch(0);
	}

	// Action 1 = press, 3 = drag, 0 = release. Only the position is recorded for now.
	private void touch(int action) {
	}
}
