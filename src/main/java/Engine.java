// Animation engine state shared by all animated widgets.
public class Engine {
	/** Action code that updateLayer passes to every animated widget's sprite each frame; 0 = idle. */
	public static int actionCode = 0;
}
