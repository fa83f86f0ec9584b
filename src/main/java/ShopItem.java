// An object of the shop groups 0..3 on the town board (the workshop, the town hall and everything
// bought): it is built over Game.items column 12 seconds unless it comes built, and it is staffed
// by up to five workers, two more per upgrade level.
public class ShopItem extends Character {
	/** Object code at board tile tileX, tileY; without built its construction starts now. */
	public ShopItem(int code, int tileX, int tileY, boolean built) {
		super(code, tileX, tileY);
		if (!built) {
			// The build time in Game.items column 12 is in seconds and is converted to
			// milliseconds.
			startJob(Game.getItemValue(code, 12) * 1000);
			refresh();
		}
	}

	/** As Character.refresh, with the staff of a shop object: 1, 3 or 5 workers by level. */
	public void refresh() {
		super.refresh();
		// Level 0 gives 1 worker, level 1 gives 3, and level 2 or more is capped at 5.
		workers = Math.min(5, 1 + 2 * upgradeLevel);
	}
}
