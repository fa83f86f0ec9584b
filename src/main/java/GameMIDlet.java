import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Program start: shows the game canvas, which runs the frame loop.
public class GameMIDlet extends MIDlet {
	// The running MIDlet, which exit ends.
	private static GameMIDlet midlet;
	private TextFormat canvas;

	protected void startApp() {
		midlet = this;
		// startApp runs again after a pause; the canvas made the first time is kept.
		if (canvas == null) {
			canvas = new TextFormat();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}

	/**
	 * Ends the program (screen 49, the title menu's Exit): the frame loop stops and the MIDlet is
	 * destroyed.
	 */
	static void exit() {
		// destroyApp(true) stops the frame loop before the MIDlet tells the device it is done.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
