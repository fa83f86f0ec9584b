import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Program start: shows the game canvas, which runs the frame loop.
public class GameMIDlet extends MIDlet {
	private TextFormat canvas;

	protected void startApp() {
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
}
