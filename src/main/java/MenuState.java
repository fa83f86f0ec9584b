// Whether a menu is open; SpriteDraw.resetState closes it.
public class MenuState {
	/**
	 * One static flag shared by every menu; false at start.
	 */
	public static boolean active = false;
}
