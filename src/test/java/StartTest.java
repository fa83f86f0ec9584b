/*
 * Starts the emulated MIDlet, checks that its frame counter keeps advancing and that the captured
 * screen is 320x240, then saves that screen as a PNG.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class StartTest {
	@Test(timeout = 30000)
	public void canvasPaintsFramesAt320x240() throws Exception {
		Emulator.start();
		int first = Emulator.frameCount();
		Thread.sleep(500);
		// first > 0 fails if start() gave up before the canvas showed, since frameCount is then
		// -1.
		assertTrue("frames advance", Emulator.frameCount() > first && first > 0);
		BufferedImage shot = Emulator.screenshot();
		assertEquals(320, shot.getWidth());
		assertEquals(240, shot.getHeight());
		Emulator.screenshot(new File("target/start.png"));
	}
}
