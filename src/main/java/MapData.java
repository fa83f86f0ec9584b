// Match and map status of the main map (screen 24): the HUD clock, the target line and the
// popup's map mode. SpriteDraw reads it; the match code sets it.
public class MapData {
	/** The unit whose turn it is; when it is ready the HUD names its target (texts 6196/6192). */
	public static Character activeUnit = null;
	/** A target chosen but not yet confirmed; it takes priority over the active unit (6197/6193). */
	public static Object pendingTarget = null;
	// 1 = a building is targeted, named by text 4181 + targetIndex (building types 0..8).
	public static int targetType = 0;
	/**
	 * Read only while targetType is 1.
	 */
	public static int targetIndex = 0;
	// Match status 3..6 shows texts 6187, 6188, 6190, 6189; other values show nothing.
	public static int status = 0;
	// While a target is being picked the HUD shows its selection icon (layer 1, frame 34).
	public static boolean selecting = false;
	// Match clock start in ms; the HUD shows the time since as HH:MM:SS.
	public static long clockStart = 0L;
	// What the popup's button 4 does: 1 opens the shop, 2 applies item 4; reset to 0 after use.
	public static int popupAction = 0;
	// Set to 1 once the room has been entered through a purchase.
	public static int visitedFlag = 0;

	// The room the visitor is in: 0 none, 1 waiting, 2 served and leaving by the exit, which
	// takes a minute of game time from when it was set.
	private static final int EXIT_ROOM = 2;
	private static int room = 0;
	private static long roomTime;

	/** Whether the visitor is on the way out; a new kind 0 purchase must wait until it has left. */
	public static boolean hasExit() {
		// The exit lasts one minute from the last setRoom. After that, room 2 no longer blocks a
		// purchase even if nobody resets it.
		return room == EXIT_ROOM && GameState.gameTime - roomTime < 60000L;
	}

	public static void setRoom(int r) {
		room = r;
		// Every change of room restarts the clock, so the minute counts from entering the exit.
		roomTime = GameState.gameTime;
	}
}
