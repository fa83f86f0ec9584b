import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs GameMIDlet in MicroEmulator's Headless host inside the test JVM, once per JVM.
public class Emulator {
	/**
	 * Both flags only go from false to true; start() reads and sets started under the class lock,
	 * so the host is launched at most once per JVM.
	 */
	private static boolean started, played;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before the host thread starts, so the AWT classes the emulator loads work without a
		// screen.
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(() -> Headless.main(new String[] {"--logCallLocation", "false",
				"--resizableDevice", "320", "240", "GameMIDlet"}), "microemulator");
		// A daemon host does not keep the test JVM alive once the tests end.
		host.setDaemon(true);
		host.start();
		// Wait until the canvas is current and has been painted at 320x240.
		for (int i = 0; i < 200 && !(frameCount() > 0 && screen().getWidth() == 320); i++) {
			Thread.sleep(50);
		}
		// Set even when the wait (at most 200 x 50 ms = 10 s) ran out, so a slow start is not
		// retried; StartTest checks that frames do advance.
		started = true;
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// No MIDlet is running yet before the host has started one, so this is null.
		return access == null ? null : access.getDisplayAccess();
	}

	// GameState.frameCounter as the MIDlet's own class loader sees it; -1 before the canvas shows.
	public static int frameCount() throws Exception {
		DisplayAccess d = display();
		return d == null || d.getCurrent() == null ? -1 : num("GameState", "frameCounter");
	}

	// Once a JVM, the town map: Play starts slot 1's game, and past its intro, Menu, the title menu
	// and Play again end its tutorial; the map is then shown from its corner.
	public static void play() throws Exception {
		start();
		if (!played) {
			// Set before the taps, so a failure partway through is not repeated by later tests in
			// the same JVM.
			played = true;
			tap(160, 92);
			TutorialTest.intro();
			tap(32, 16);
			tap(68, 160);
			tap(160, 92);
			set("GameState", "cameraX", 0);
			set("GameState", "cameraY", 0);
		}
	}

	// A static int (or short) field of a game class.
	public static int num(String cls, String field) throws Exception {
		// Number covers both int and short fields.
		return ((Number) get(cls, field)).intValue();
	}

	// Field f of row of a layer, as SpriteDraw.getCell reads it.
	public static int cell(int layer, int row, int f) throws Exception {
		return ((Number) game("SpriteDraw").getMethod("getCell", int.class, int.class, int.class)
				.invoke(null, layer, row, f)).intValue();
	}

	// A static field of a game class, from the class loader MicroEmulator loaded the game with.
	public static Object get(String cls, String field) throws Exception {
		return game(cls).getField(field).get(null);
	}

	public static void set(String cls, String field, Object value) throws Exception {
		game(cls).getField(field).set(null, value);
	}

	static Class<?> game(String cls) throws Exception {
		// Game classes must come from the loader of the current displayable, because a class of
		// the same name on the test classpath is a separate class with its own statics. display()
		// and getCurrent() must not be null here.
		return Class.forName(cls, true, display().getCurrent().getClass().getClassLoader());
	}

	public static J2SEMutableImage screen() {
		return (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage();
	}

	public static void press(int x, int y) {
		display().pointerPressed(x, y);
	}

	public static void release(int x, int y) {
		display().pointerReleased(x, y);
	}

	// A press and release at x, y, each handled and drawn before the next step.
	public static void tap(int x, int y) throws Exception {
		press(x, y);
		settle();
		release(x, y);
		settle();
	}

	// A press at x, y, five drag steps to x2, y2 and the release there.
	public static void drag(int x, int y, int x2, int y2) throws Exception {
		press(x, y);
		settle();
		for (int k = 1; k <= 5; k++) {
			// Integer steps end exactly on x2, y2: from 150 to 30, step 1 is 150 + (-120) * 1 / 5
			// = 126 and step 5 is 30.
			display().pointerDragged(x + (x2 - x) * k / 5, y + (y2 - y) * k / 5);
			settle();
		}
		release(x2, y2);
		settle();
	}

	// Waits until the events sent so far are handled (callSerially runs after them) and two more
	// frames are drawn, however busy the machine is.
	public static void settle() throws Exception {
		final boolean[] done = new boolean[1];
		// A serial call is queued after the events already sent, so it runs only once they are
		// handled.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			// Checked under the lock, so a notify that comes before the wait is not lost. This
			// waits at most 100 x 50 ms = 5 s.
			for (int i = 0; i < 100 && !done[0]; i++) {
				done.wait(50);
			}
		}
		int frame = frameCount();
		// Gives up without failing after about 200 x 10 ms = 2 s if frames stop advancing.
		for (int i = 0; i < 200 && frameCount() < frame + 2; i++) {
			Thread.sleep(10);
		}
	}

	public static BufferedImage screenshot() {
		J2SEMutableImage img = screen();
		// TYPE_INT_RGB drops any alpha of the display image.
		BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return bi;
	}

	public static void screenshot(File file) throws IOException {
		// The absolute file has a parent even for a relative name such as "target/start.png". A
		// false result from mkdirs is ignored.
		file.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(screenshot(), "png", file);
	}
}
