// Data of the menu screens of the level game: save slots (layer 21), the popup's counters
// (layer 24) and the slot detail list (layer 44).
public class Data {
	/** Which of the three save slots holds a game; slotHasSave[0] also enables loading and continuing. */
	public static boolean[] slotHasSave = new boolean[3];
	/** Per save slot, the value its label shows (text row[24] with the value). */
	public static int[] slotLevels = new int[3];
	// The play session; in phase 1 the popup shows the lives left.
	public static final Stats stats = new Stats();
	// Units on the board and the player's rank; the popup shows the count, and its extra
	// cells turn on when there are units and the rank is 1.
	public static int unitCount = 0;
	/**
	 * With rank 0, the popup's extra cells stay off even with units on the board.
	 */
	public static int rank = 0;
	/** First slot the detail list shows; each row adds its own column to it. */
	public static int baseIndex = 0;
	/**
	 * Slots {type, kind, amount}. Kind 0 empty, 1 an item (type = item id), 2 an achievement
	 * (type = its index), 3 a reward of type 1..7 with an amount, 4 a numbered slot.
	 */
	public static final int[][] slotData = { { 3, 1, 1 }, { 0, 0, 0 }, { 2, 3, 500 },
			{ 5, 2, 1 }, { 12, 1, 1 }, { 1, 3, 20 }, { 6, 3, 10 }, { 0, 4, 0 } };

	/**
	 * The session's phase; the one Stats in Data.stats is shared by every screen.
	 */
	public static class Stats {
		public int phase;
	}
}
