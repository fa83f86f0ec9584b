// The menu layer in front when the shop is opened.
public class Menus {
	/**
	 * Layer id of the current menu; showPage switches its row 1 off (kind 0). Starts at 12, the
	 * offers list that shares the shop's columns and is never drawn by drawLayer.
	 */
	public static int current = 12;
}
