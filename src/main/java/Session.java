/**
 * The match running on the town map: its phase, the tile cursor and the chosen target.
 */
public class Session {
	/** 0 idle; 1 and 2 choose a target (parts of the HUD hidden); 3 and 4 act on it; 5 resolves. */
	public int phase;
	/** Tile under the cursor; reaching the target's tile completes the targeting step. */
	public int cursorX, cursorY;
	/** The building the action aims at, or null. */
	public Character target;
}
