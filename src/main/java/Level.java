// The levels of the level screens: records (layers 25 and 26) and bonuses (layer 27).
public class Level {
	// Bonus life, item and cash per level, level 1 first. Only positive values are shown.
	private static final int[][] BONUSES = {
			{ 0, 0, 100 }, { 0, 1, 150 }, { 0, 0, 200 }, { 0, 1, 250 }, { 1, 0, 300 },
			{ 0, 1, 350 }, { 0, 0, 400 }, { 0, 1, 450 }, { 0, 0, 500 }, { 1, 1, 600 },
			{ 0, 0, 700 }, { 0, 1, 800 }, { 0, 0, 900 }, { 0, 1, 1000 }, { 2, 1, 1500 } };

	/** Per level (15, the list's limit): the four record values the level screens show. */
	public static short[][] records = new short[BONUSES.length][4];
	// The level whose records the stats view (layer 25) shows.
	public static int shownLevel = 0;
	/**
	 * Declared after BONUSES because static fields initialise in textual order; earlier, it would
	 * copy a null table.
	 */
	public static final LevelData levelData = new LevelData(BONUSES);

	/** Sprite slot of a level's picture sheet: 0x15 + level, the slots the level list draws. */
	public static int pictureSlot(int level) {
		// Level 0 gives slot 0x15, and level 14, the last, gives 0x23.
		return 0x15 + level;
	}

	// The level table; this game uses only the bonus columns.
	public static class LevelData {
		/** Per level: [10] bonus life, [11] bonus item, [12] bonus cash. */
		public final int[][] entries;

		LevelData(int[][] bonuses) {
			entries = new int[bonuses.length][13];
			for (int i = 0; i < bonuses.length; i++) {
				// Bonus life, item and cash go to columns 10..12; columns 0..9 stay 0.
				System.arraycopy(bonuses[i], 0, entries[i], 10, 3);
			}
		}
	}
}
