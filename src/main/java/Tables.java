/**
 * Static lookup tables indexed by layout page. Row 11 is the sprite load size per page (the size
 * passed to GameState.createSprite by SpriteDraw.loadEntries): one for every page.
 */
public class Tables {
	public static final int[][] data = new int[12][];

	static {
		// Only row 11 is filled here; the other rows stay null.
		data[11] = new int[60];
		for (int page = 0; page < 60; page++) {
			data[11][page] = 1;
		}
	}
}
