import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The town map: its buildings on a board of 16 px tiles, the view mode, and the placement the
// shop works through. paint runs the buildings' clocks and draws the town with placeholder art.
public class World {
	static final int TILE = 16, COLS = 30, ROWS = 22;
	private static final int WIDTH = COLS * TILE, HEIGHT = ROWS * TILE;
	// Top-left of the half-size map in the overview (view mode 2), centred on the 320x240 screen.
	private static final int OX = (320 - WIDTH / 2) / 2, OY = (240 - HEIGHT / 2) / 2;
	/** The town: type and board tile of each building; the workshop first, then 400..408's six. */
	private static final int[][] TOWN = { { 204, 13, 9 }, { 400, 3, 3 }, { 401, 8, 3 }, { 402, 13, 3 },
			{ 406, 3, 15 }, { 407, 8, 15 }, { 408, 13, 15 }, { 111, 21, 9 } };
	/** Fill colour per shop group 0..4. */
	private static final int[] COLOURS = { 0xc89650, 0x7ac070, 0x9090a0, 0xc070c0, 0xb05a3c };

	/** The objects on the board; null entries are free. Character.index is the entry's index. */
	public Character[] buildings = new Character[40];
	public Character selected;
	/** 0 the town, 1 selected's info bubble, 2 overview, 3 placing a bought object, 4 shop list, 5 moving one. */
	public int viewMode;
	/** The last object placed whose construction has not finished; a second workshop re-selects it. */
	public Character pending;
	/** The object in hand: placed (mode 3) or being moved (mode 5). */
	public Character focus;
	/** Index of the highlighted object, -1 none. */
	public int hover = -1;
	// Where the object being moved came from, for reverse().
	private int fromX, fromY;
	// Player level at the last clock tick; a change refreshes every building.
	private int level;

	/** Builds the town and points Game.workshopIndex and Game.buildingIndices at its buildings. */
	public World() {
		int n = 0;
		for (int i = 0; i < TOWN.length; i++) {
			int t = TOWN[i][0];
			// Types 400 and up are plain Characters; the workshop and the town hall are ShopItems
			// that are already built.
			add(t >= 400 ? new Character(t, TOWN[i][1], TOWN[i][2]) : new ShopItem(t, TOWN[i][1], TOWN[i][2], true));
			if (t == 204) {
				Game.workshopIndex = i;
			} else if (t >= 400) {
				// Filled in TOWN order: 400, 401, 402, 406, 407, 408.
				Game.buildingIndices[n++] = i;
			}
		}
	}

	/** Board size of an object in tiles: 3 for the buildings, the workshop and the town hall, else 2. */
	static int span(int typeId) {
		return typeId >= 400 || typeId == 204 || typeId == 111 ? 3 : 2;
	}

	/** Puts c at board tile x, y; posX/posY become the map point at its centre. */
	static void moveTo(Character c, int x, int y) {
		// Worked example: the workshop at tile 13, 9 with span 3 has half = 24, so posX, posY =
		// 232, 168.
		int half = span(c.typeId) * TILE / 2;
		c.tileX = x;
		c.tileY = y;
		c.posX = x * TILE + half;
		c.posY = y * TILE + half;
	}

	/** First item of a building's page: 0 the workshop, 9 + 5 * slot for 400..408 (403..405 as 400..402), else -1. */
	static int firstItem(int typeId) {
		if (typeId == 204) {
			return 0;
		}
		if (typeId < 400 || typeId > 408) {
			return -1;
		}
		// 401 gives 14, 406 (taken as 403) gives 24, and 408 gives 34. 403 shares 400's page 9.
		return 9 + 5 * ((typeId > 402 ? typeId - 3 : typeId) - 400);
	}

	private int add(Character c) {
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] == null) {
				buildings[i] = c;
				// index is a byte, which holds every slot of the 40-entry board.
				c.index = (byte) i;
				return i;
			}
		}
		return -1;
	}

	// Whether an object of s by s tiles fits at x, y without touching any object but skip.
	private boolean free(int x, int y, int s, Character skip) {
		// The object must lie wholly on the 30x22 board.
		if (x < 0 || y < 0 || x + s > COLS || y + s > ROWS) {
			return false;
		}
		for (int i = 0; i < buildings.length; i++) {
			Character b = buildings[i];
			if (b != null && b != skip && covers(b, x, y, s)) {
				return false;
			}
		}
		return true;
	}

	// Whether b overlaps the s by s tiles at x, y.
	private static boolean covers(Character b, int x, int y, int s) {
		int bs = span(b.typeId);
		// Half-open overlap: objects that only share an edge do not cover each other.
		return x < b.tileX + bs && b.tileX < x + s && y < b.tileY + bs && b.tileY < y + s;
	}

	/** A new object id at tile x, y, or (x -1 or taken) at the free spot nearest the view centre. */
	private Character create(int id, int x, int y, boolean built) {
		int s = span(id);
		if (x < 0 || !free(x, y, s, null)) {
			// cx, cy is the map point that would centre the object on the 320x240 view. The
			// distance is Manhattan, and because the test is strict, a tie keeps the first spot in
			// row order.
			int cx = GameState.cameraX + 160 - s * TILE / 2, cy = GameState.cameraY + 120 - s * TILE / 2;
			int best = Integer.MAX_VALUE;
			x = -1;
			for (int ty = 0; ty + s <= ROWS; ty++) {
				for (int tx = 0; tx + s <= COLS; tx++) {
					int d = Math.abs(tx * TILE - cx) + Math.abs(ty * TILE - cy);
					if (d < best && free(tx, ty, s, null)) {
						best = d;
						x = tx;
						y = ty;
					}
				}
			}
		}
		if (x < 0) {
			return null;
		}
		Character c = new ShopItem(id, x, y, built);
		// add fails once all 40 slots are taken, and the new object is then dropped.
		return add(c) < 0 ? null : c;
	}

	// Pays (sign 1) or refunds (-1) object id: its coin price, or its gem price when it has none;
	// nothing while the shop lesson gives it away.
	private static void pay(int id, int sign) {
		if (GameState.lessonGift()) {
			return;
		}
		int price = Game.getItemValue(id, 6);
		if (price > 0) {
			GameState.coins -= sign * price;
		} else {
			GameState.gems -= sign * Game.getItemValue(id, 23);
		}
		GameState.updateUi();
	}

	// Takes c in hand in view mode m.
	private void hold(Character c, int m) {
		focus = c;
		hover = c.index;
		fromX = c.tileX;
		fromY = c.tileY;
		viewMode = m;
	}

	/**
	 * Buys object id and takes it in hand at tile x, y (-1: near the view centre) for placing
	 * (mode 3); without built it is constructed first. A full board keeps the workshop in focus.
	 */
	public void place(int id, int x, int y, boolean built) {
		Character c = create(id, x, y, built);
		if (c == null) {
			// Nothing is paid when the board has no room.
			focus = buildings[Game.workshopIndex];
			GameState.playSound(16);
			return;
		}
		pay(id, 1);
		hold(c, 3);
		if (!built) {
			pending = c;
		}
	}

	/** Adds object id (an offer, already paid for) at tile x, y (-1: near the view centre) and highlights it. */
	public void addItem(int id, int x, int y, boolean built) {
		Character c = create(id, x, y, built);
		if (c == null) {
			GameState.playSound(16);
			return;
		}
		focus = c;
		hover = c.index;
		if (!built) {
			pending = c;
		}
	}

	/** Selects c and takes it in hand for moving (mode 5). */
	public void select(Character c) {
		if (selected != null) {
			selected.selected = false;
		}
		selected = c;
		c.selected = true;
		hold(c, 5);
	}

	/** Points the board (Game.selectedIndex) and its highlight at entry i. */
	public void setIndex(int i) {
		Game.selectedIndex = i;
		hover = i;
	}

	/** Board cell (row * COLS + column) under screen point px, py, -1 off the map. */
	public int findCell(int px, int py) {
		// The overview shows the map at half size, so a screen offset counts double: px = OX is
		// map x 0.
		int x = viewMode == 2 ? (px - OX) * 2 : px + GameState.cameraX;
		int y = viewMode == 2 ? (py - OY) * 2 : py + GameState.cameraY;
		if (x < 0 || y < 0 || x >= WIDTH || y >= HEIGHT) {
			return -1;
		}
		// Worked example: map point 35, 20 is row 1, column 2, so the cell is 32.
		return y / TILE * COLS + x / TILE;
	}

	/** What is on cell: 1 off the map, 8 the object Game.selectedIndex points at, 2 another object, 0 free. */
	public int cellType(int cell) {
		if (cell < 0 || cell >= COLS * ROWS) {
			return 1;
		}
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] != null && covers(buildings[i], cell % COLS, cell / COLS, 1)) {
				// The first slot in board order that covers the cell decides.
				return i == Game.selectedIndex ? 8 : 2;
			}
		}
		return 0;
	}

	/** Switches the view mode; leaving placing or moving for mode 0 leaves the object where it is. */
	public void setMode(int m) {
		// setMode(0) keeps a placed object and its price. Only reset() removes and refunds it.
		if (m == 0 && (viewMode == 3 || viewMode == 5)) {
			focus = null;
			hover = -1;
		}
		viewMode = m;
	}

	/** Closes selected's info bubble (mode 1). */
	public void collapse() {
		viewMode = 0;
		hover = -1;
	}

	/** Leaves the overview (mode 2) for the normal view on the object in hand or the selection. */
	public void expand() {
		viewMode = 0;
		Character c = focus != null ? focus : selected;
		if (c != null) {
			GameState.scrollTo(c.posX - 160, c.posY - 120);
		}
	}

	/** Ends a move (mode 5) by putting the object back where it came from. */
	public void reverse() {
		if (focus != null) {
			moveTo(focus, fromX, fromY);
		}
		focus = null;
		hover = -1;
		viewMode = 0;
	}

	/** Drops what the board has in hand: a move goes back, an object being placed is removed and refunded. */
	public void reset() {
		if (viewMode == 5) {
			reverse();
		} else if (viewMode == 3 && focus != null && buildings[focus.index] == focus) {
			buildings[focus.index] = null;
			pay(focus.typeId, -1);
			if (pending == focus) {
				pending = null;
			}
			if (selected == focus) {
				selected = null;
			}
		}
		focus = null;
		hover = -1;
		viewMode = 0;
		Game.selectedIndex = -1;
	}

	/** Back to the normal view, centred on the workshop. */
	public void resetView() {
		viewMode = 0;
		hover = -1;
		Character w = buildings[Game.workshopIndex];
		if (w != null) {
			GameState.scrollTo(w.posX - 160, w.posY - 120);
		}
	}

	/** Whether fewer than two of its buildings have an open trade offer, so there is none to switch to. */
	public boolean isLocked() {
		return offers() < 2;
	}

	/** Whether none of its buildings has an open trade offer. */
	public boolean isClosed() {
		return offers() == 0;
	}

	/** Shows the trade of the previous building with an open offer (the trade screen's row 18). */
	public void previousOffer() {
		switchOffer(-1);
	}

	/** Shows the trade of the next building with an open offer (the trade screen's row 19). */
	public void nextOffer() {
		switchOffer(1);
	}

	// Opens the trade of the first building after Game.current, going by step, with an open offer.
	private void switchOffer(int step) {
		int i = Game.current.index;
		for (int n = 0; n < buildings.length; n++) {
			// Adding the length keeps the index non-negative for step -1. After a full circle the
			// current building itself is reopened when it holds the only offer.
			i = (i + step + buildings.length) % buildings.length;
			if (buildings[i] != null && buildings[i].offerRecipe >= 0) {
				buildings[i].openTrade();
				return;
			}
		}
	}

	private int offers() {
		int n = 0;
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] != null && buildings[i].offerRecipe >= 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The clock: refreshes every building after Game.needsRefresh or a new player level, runs
	 * their timers, lets go of a pending object once built and counts the town's offers.
	 */
	private void tick() {
		// Read before the flag is cleared so that a set flag refreshes every building once.
		boolean all = Game.needsRefresh || level != GameState.playerLevel;
		Game.needsRefresh = false;
		level = GameState.playerLevel;
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] != null) {
				if (all) {
					buildings[i].refresh();
				}
				buildings[i].updateTimers();
			}
		}
		// A pending object counts as built once it is no longer in a job.
		if (pending != null && !pending.inJob) {
			pending = null;
		}
		Game.openOfferCount = offers();
	}

	/**
	 * A tap on the town at screen point px, py: the town hall opens the market notice (whose OK
	 * opens the shop), the workshop and the production buildings their production screen, and
	 * the building becomes the target of the town's target button; while a bought object is in
	 * hand (mode 3) the tap puts it down on the tapped tile, or refuses a tile where it does not
	 * fit. Returns whether an object was hit.
	 */
	public boolean tap(int px, int py) {
		int cell = findCell(px, py);
		if (viewMode == 3) {
			// In mode 3 every tap is taken, even off the map, so a refused spot keeps the object
			// in hand.
			if (cell < 0 || !free(cell % COLS, cell / COLS, span(focus.typeId), focus)) {
				GameState.playSound(16);
				return true;
			}
			moveTo(focus, cell % COLS, cell / COLS);
			setMode(0);
			return true;
		}
		// Modes 1, 2, 4 and 5 pick nothing on a tap.
		if (cell < 0 || viewMode != 0) {
			return false;
		}
		for (int i = 0; i < buildings.length; i++) {
			Character b = buildings[i];
			if (b != null && covers(b, cell % COLS, cell / COLS, 1)) {
				selected = b;
				// the building tapped last is the target of the town's target button (layer 4)
				GameState.setTarget(24, 27, i);
				if (b.typeId == 111) {
					MapData.popupAction = 1;
					SpriteDraw.popupTitle = GameState.getText(7379);
					SpriteDraw.setMessageById(1, 7110);
					GameState.playSound(10);
				} else if (b.typeId >= 400 && !GameState.tutorialMode
						|| b.typeId == 204 && (!GameState.tutorialMode || 18 == GameState.tutorialStage())) {
					// The tutorial hides the production screens' close but for its step 20, so it
					// lets only the workshop open, for its step 18.
					b.openMenu();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the clock, then draws the town from the view (GameState.cameraX/Y plus the shake), or
	 * the whole map at half size in the overview: ground, each object as a filled, outlined
	 * rectangle with its name, a job's progress bar and a ready mark, and selected's info bubble.
	 */
	public void paint(Graphics g) {
		tick();
		boolean overview = viewMode == 2;
		int sh = overview ? 1 : 0;
		int ox = overview ? OX : -GameState.cameraX - GameState.shakeX;
		int oy = overview ? OY : -GameState.cameraY - GameState.shakeY;
		g.setColor(0x203018);
		g.fillRect(0, 0, TextFormat.screenWidth, TextFormat.screenHeight);
		g.setColor(0x5a9a3c);
		g.fillRect(ox, oy, WIDTH >> sh, HEIGHT >> sh);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < buildings.length; i++) {
			Character b = buildings[i];
			if (b == null) {
				continue;
			}
			int s = span(b.typeId) * TILE >> sh;
			int x = ox + (b.tileX * TILE >> sh), y = oy + (b.tileY * TILE >> sh);
			// Objects wholly off the screen are skipped.
			if (x + s < 0 || y + s < 0 || x >= TextFormat.screenWidth || y >= TextFormat.screenHeight) {
				continue;
			}
			g.setColor(b.inJob ? 0x8c8c78 : COLOURS[Math.min(b.group, 4)]);
			g.fillRect(x, y, s, s);
			int edge = 0x302010;
			if (b == focus) {
				edge = 0xffff00;
			} else if (b == selected || i == hover || Game.productionOpen && b == Game.current) {
				edge = 0xffffff;
			}
			// Flips every 125 ms of game time, which is every two or three 50 ms frames.
			if (b.animation != 0 && (GameState.gameTime / 125 & 1) == 0) {
				edge = 0xff8000;
			}
			g.setColor(edge);
			g.drawRect(x, y, s - 1, s - 1);
			if (b.inJob && b.durations[0] > 0) {
				g.setColor(0x40c040);
				// The long product avoids int overflow of (s - 4) * progress before the division.
				g.fillRect(x + 2, y + s - 5, (int) ((s - 4) * (long) b.progress[0] / b.durations[0]), 3);
			}
			if (b.ready) {
				g.setColor(0xffe000);
				g.fillRect(x + s - 7, y + 2, 5, 5);
			}
			String text = SpriteDraw.buildingName(b.typeId);
			if (!overview && text != null) {
				g.setColor(0xffffff);
				g.drawString(text, x + s / 2, y + s, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (viewMode == 1 && selected != null && !overview) {
			String text = GameState.getText(7435) + " " + (selected.upgradeLevel + 1);
			int w = g.getFont().stringWidth(text) + 8, h = g.getFont().getHeight() + 4;
			// The bubble is centred on posX and sits 2 px above the object's top tile row.
			int x = selected.posX + ox - w / 2, y = selected.tileY * TILE + oy - h - 2;
			g.setColor(0xfff8e0);
			g.fillRect(x, y, w, h);
			g.setColor(0x302010);
			g.drawRect(x, y, w - 1, h - 1);
			g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
