/**
 * A widget sprite: a sheet, a position and an animation running on the sheet's frames. Animated
 * widgets are never drawn by SpriteDraw, so update() paints the sprite itself.
 */
public class Sprite {
	// Updates each animation step stays on screen (150 ms at the 50 ms frame step).
	private static final int STEP_TICKS = 3;

	/** The sheet the sprite draws with, and the same sheet as frame geometry for hit tests. */
	public TextFont font;
	/** Position, set by the caller before update(). */
	public int x, y;
	/** Current animation and its step; the sheet's getOffsetX/Y place that step. */
	public int currentAnim, currentStep;
	/** Resource the sheet came from, for GameState.indexOf. */
	public int resourceId;
	// Animation and repeat count chosen by setAnimation, repeats left (negative = forever), last action code.
	private int animation, repeat = -1, loops = -1, action;
	private int ticks;

	public Sprite(TextFont sheet, int resourceId) {
		font = sheet;
		this.resourceId = resourceId;
	}

	/** Starts animation anim from its first step; loop is how often it repeats, negative for ever. */
	public void setAnimation(int anim, int loop) {
		animation = anim;
		currentAnim = anim;
		currentStep = 0;
		ticks = 0;
		repeat = loop;
		loops = loop;
	}

	/** A new action code restarts the animation, so the widget replays it for each new action. */
	public void setAction(int code) {
		if (code != action) {
			action = code;
			// Passes the original repeat count, so a replay gets all its loops again and not just
			// the ones left.
			setAnimation(animation, repeat);
		}
	}

	/** Frame the animation shows now. */
	public int getFrame() {
		return font.frameAt(currentAnim, currentStep);
	}

	/** Advances the animation one frame and draws the current frame at x, y on TextFormat.graphics. */
	public void update() {
		// The step advances every third call, and the frame is drawn on every call.
		if (++ticks >= STEP_TICKS) {
			ticks = 0;
			// frameAt gives a negative value past the last step, which marks the end of the
			// animation.
			if (font.frameAt(currentAnim, currentStep + 1) >= 0) {
				currentStep++;
			} else if (loops != 0) {
				// Past the last step: start over while repeats are left, else hold the last step.
				currentStep = 0;
				// Negative loops never count down and so repeat forever. At 0 the animation holds
				// its last step.
				if (loops > 0) {
					loops--;
				}
			}
		}
		// The offsets are read per step, so each frame can sit at its own position.
		font.drawFrame(TextFormat.graphics, getFrame(), x + font.getOffsetX(currentAnim, currentStep),
				y + font.getOffsetY(currentAnim, currentStep), 0);
	}
}
