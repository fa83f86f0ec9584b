// Labelled markers on the town map; a quest's "show me" action scrolls to the selected one.
public class Markers {
	/**
	 * Starts empty rather than null. selected only indexes a marker once the array has entries.
	 */
	public static Marker[] markers = new Marker[0];
	// Index into markers of the marker to show.
	public static int selected = 0;
	// Whether markers are shown; without them the quest action opens the map view instead.
	public static boolean visible = false;

	// A map position with a label drawn above it.
	public static class Marker {
		public int posX;
		public int posY;
		public Label label;
	}

	// A line of text in a font; its width centres the view on the marker.
	public static class Label {
		public TextFont font;
		/**
		 * Final, while font may be swapped; the label's width depends on both.
		 */
		private final String text;

		public Label(TextFont font, String text) {
			this.font = font;
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
