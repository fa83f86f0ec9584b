/**
 * Static lookup tables indexed by layout page. Row 11 is the sprite load size per page (the size
 * passed to GameState.createSprite by SpriteDraw.loadEntries); the other rows are unused.
 */
public class Tables {
	public static final int[][] data = new int[12][];

	static {
		for (int i = 0; i < 11; i++) {
			data[i] = new int[0];
		}
		// every one of the 60 pages loads its sprites one step at a time
		data[11] = new int[60];
		for (int page = 0; page < 60; page++) {
			data[11][page] = 1;
		}
	}
}
