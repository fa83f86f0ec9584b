import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	private final Image offscreen;
	private volatile Thread loop;

	public TextFormat() {
		// MicroEmulator gives 320x240 only in full-screen mode; the size arrives through sizeChanged.
		setFullScreenMode(true);
		offscreen = Image.createImage(screenWidth, screenHeight);
		graphics = offscreen.getGraphics();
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
