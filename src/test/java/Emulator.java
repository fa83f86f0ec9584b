import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs GameMIDlet in MicroEmulator's Headless host inside the test JVM, once per JVM.
public class Emulator {
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(() -> Headless.main(new String[] {"--logCallLocation", "false",
				"--resizableDevice", "320", "240", "GameMIDlet"}), "microemulator");
		host.setDaemon(true);
		host.start();
		// Wait until the canvas is current and has been painted at 320x240.
		for (int i = 0; i < 200 && !(frameCount() > 0 && screen().getWidth() == 320); i++) {
			Thread.sleep(50);
		}
		started = true;
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	// TextFormat.frameCount as the MIDlet's own class loader sees it; -1 before the canvas shows.
	public static int frameCount() throws Exception {
		DisplayAccess d = display();
		Object canvas = d == null ? null : d.getCurrent();
		return canvas == null ? -1 : canvas.getClass().getField("frameCount").getInt(null);
	}

	public static J2SEMutableImage screen() {
		return (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage();
	}

	public static void press(int x, int y) {
		display().pointerPressed(x, y);
	}

	public static void drag(int x, int y) {
		display().pointerDragged(x, y);
	}

	public static void release(int x, int y) {
		display().pointerReleased(x, y);
	}

	public static BufferedImage screenshot() {
		J2SEMutableImage img = screen();
		BufferedImage bi = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return bi;
	}

	public static void screenshot(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(screenshot(), "png", file);
	}
}
