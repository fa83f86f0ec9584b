import java.io.DataOutputStream;

// A building of the town: its place on the board, six production slots and the clock that runs
// them, the construction or upgrade job, and the trade offer it makes. Its row in Game.items
// supplies the numbers. The production buildings (400..408) are plain Characters; objects of the
// shop groups are ShopItems.
public class Character {
	/** First item of the shown building's page: 0 for the workshop (9 items), else 9, 14, ..., 34. */
	public static int pageStart = 0;
	/** Finished slots counted by the last collect loop. */
	public static int finishedCount = 0;
	/** Per slot of Game.current: gems that finish it now, or the gem price of the slot to buy. */
	public static int[] slotGemPrices = new int[6];

	/** Marks a slot not open yet: never -1, so nothing is queued into it. */
	static final int LOCKED = -2;
	/** Gem price of opening slot k is k times this. */
	private static final int SLOT_PRICE = 10;

	/**
	 * Object code, group * 100 + item; Game.getItemValue reads its row, so 204 reads row 2 * 50 +
	 * 4 = 104.
	 */
	public int typeId;
	/** Shop group (typeId / 100); groups 2 and 3 have no level line. */
	public int group;
	/** Info panel: 0 output, 1 percentage bonus, 2 and 3 neither. */
	public int category;
	/** Trade kind 0..2; with tier it picks the recipe row kind * 3 + tier. */
	public int kind;
	/** Slot in its World's buildings. */
	public byte index = -1;
	/** Board tile of the top-left corner, and the map point at the centre. */
	public int tileX, tileY, posX, posY;
	/**
	 * 0..2: finishJob raises it to 2 at most, and refresh opens 2 + 2 * upgradeLevel slots.
	 */
	public int upgradeLevel;
	/** People working here: one per open slot for production buildings. */
	public int workers;
	/** 0 idle, 1 a product ready, 2 construction or upgrade, 7 producing, 9 producing with a queue. */
	public int state;
	/** Output per cycle, and what the next upgrade adds to it; trades raise both. */
	public int output, outputBonus;
	/**
	 * skipRequested makes the next updateTimers finish a running job at once; ready is set by
	 * updateTimers and updateCollectButton.
	 */
	public boolean upgrading, unlocked, canOpen, selected, ready, skipRequested;
	/** Trades made at this tier; tier 0..2 rises after GameScreens.tradesPerTier[tier] trades. */
	public int count, tier;
	/** The open trade offer (recipe row), -1 none. */
	public int offerRecipe = -1;
	/** Item per slot, -1 empty, LOCKED not open. */
	public int[] slotItems = { LOCKED, LOCKED, LOCKED, LOCKED, LOCKED, LOCKED };
	/** Elapsed and total production time per slot (ms), and the game time each slot started. */
	public int[] progress = new int[6];
	public int[] durations = new int[6];
	public long[] startTimes = new long[6];
	/** Per slot the item waiting for its turn, -1 none; only slot 0 produces outside the workshop. */
	public int[] queue = { -1, -1, -1, -1, -1, -1 };

	// A job (construction or upgrade) runs on slot 0's timer; slot 0's own timing waits here.
	boolean inJob;
	/**
	 * Slot 0's progress and duration from before the first startJob; finishJob puts them back.
	 */
	private int heldProgress, heldDuration;
	/** Game time at which a closed offer opens again, 0 never. */
	private long reopenAt;
	// Animation playing and the game time it ends.
	int animation;
	private long animEnd;

	/**
	 * The bonus starts at half the table output: 400 has output 10, so each upgrade adds 5.
	 * refresh runs last and opens the first two slots, as upgradeLevel is 0.
	 */
	public Character(int typeId, int tileX, int tileY) {
		this.typeId = typeId;
		group = typeId / 100;
		category = Game.getItemValue(typeId, 33);
		kind = Game.getItemValue(typeId, 31);
		output = Game.getItemValue(typeId, 0);
		outputBonus = output / 2;
		World.moveTo(this, tileX, tileY);
		refresh();
	}

	/** Item production time in ms, from the item table. */
	public static int productionTime(int item) {
		return ItemData.records[item][13];
	}

	/**
	 * Refreshes what the slot panel of Game.current shows besides the slots: slotGemPrices (gems
	 * to finish each producing slot, the price of the slot to buy), its ready flag and
	 * CharacterData.openSlots.
	 */
	public static void updateCollectButton() {
		Character c = Game.current;
		if (c == null) {
			return;
		}
		// At least one chunk, so a zero in column 13 does not divide by zero.
		int chunks = Math.max(1, Game.getItemValue(c.typeId, 13));
		c.ready = false;
		CharacterData.openSlots = 0;
		for (int k = 0; k < 6; k++) {
			slotGemPrices[k] = 0;
			if (c.slotItems[k] != LOCKED) {
				CharacterData.openSlots++;
			}
			if (c.isSlotPurchasable(k)) {
				// Only the first locked slot gets a price: opening slot 3 costs 30 gems.
				slotGemPrices[k] = SLOT_PRICE * k;
			} else if (c.slotItems[k] >= 0 && c.queue[k] < 0) {
				int left = c.durations[k] - c.progress[k];
				if (left > 0) {
					// One gem per whole chunk left, plus one, so a slot with time left never shows
					// 0. For 600000 ms in 3 chunks with 250000 ms left: 250000 / 200000 + 1 = 2.
					slotGemPrices[k] = left / Math.max(1, c.durations[k] / chunks) + 1;
				} else {
					// Time is up but the product still sits in the slot.
					c.ready = true;
				}
			}
		}
	}

	public void setState(int s) {
		state = s;
		Game.needsRefresh = true;
	}

	/** Whether slot k holds a finished product. */
	public boolean isSlotFinished(int k) {
		// During a job, slot 0's progress and duration belong to the job's timer, not to its item.
		return slotItems[k] >= 0 && !(inJob && k == 0) && queue[k] < 0 && progress[k] >= durations[k];
	}

	/** Whether slot k is the first slot not open yet, the one that can be bought. */
	public boolean isSlotPurchasable(int k) {
		// k == 0 is tested first, so slot 0 never reads slotItems[-1].
		return slotItems[k] == LOCKED && (k == 0 || slotItems[k - 1] != LOCKED);
	}

	/** Whether slot k is producing (started, not finished). */
	public boolean isProducing(int k) {
		return slotItems[k] >= 0 && queue[k] < 0 && progress[k] < durations[k];
	}

	/** Moves slot k's production on by one time chunk (Game.items column 13). */
	public void skipChunk(int k) {
		if (isProducing(k)) {
			// The start moves back by one chunk: 600000 ms in 3 chunks starts it 200000 ms
			// earlier. updateTimers caps progress at the duration.
			startTimes[k] -= durations[k] / Math.max(1, Game.getItemValue(typeId, 13));
			updateTimers();
		}
	}

	/** Whether slot k's item has not started yet, so it can be taken back whole. */
	public boolean canRemove(int k) {
		return slotItems[k] >= 0 && (queue[k] >= 0 || progress[k] == 0);
	}

	/** Takes back slot k's waiting item: its ingredients return, the slot empties, the queue closes up. */
	public void restore(int k) {
		pay(slotItems[k], 1);
		clear(k);
	}

	/** Takes (sign -1) or gives back (sign 1) the ingredients of one item (records [8]/[9], [10]/[11]). */
	public static void pay(int item, int sign) {
		int[] r = ItemData.records[item];
		ItemData.counts[r[8]] += sign * r[9];
		// The same item as both ingredients counts once, as canMake tests it.
		if (r[10] != r[8]) {
			ItemData.counts[r[10]] += sign * r[11];
		}
		GameState.updateCounts();
	}

	/**
	 * The button of slot k that canRemove does not take: a finished product goes to the stock; the
	 * slot to buy opens and a slot in production finishes, each for the gems slotGemPrices shows
	 * (free with 30 s or less left, where the price is blanked), or with too few gems the notice.
	 */
	public void remove(int k) {
		if (isSlotPurchasable(k) || isProducing(k)) {
			// Finishing a producing slot with 30000 ms or less left is free, whatever
			// slotGemPrices holds.
			int price = isProducing(k) && durations[k] - progress[k] <= 30000 ? 0 : slotGemPrices[k];
			if (GameState.gems < price) {
				GameState.playSound(16);
				SpriteDraw.popupReason = 5;
				SpriteDraw.popupTitle = GameState.getText(7379);
				SpriteDraw.setMessageById(1, 7286);
				return;
			}
			GameState.gems -= price;
			GameState.updateUi();
			GameState.playSound(15);
			if (isProducing(k)) {
				// Moving the start back by the whole duration makes updateTimers see the slot
				// finished in this call.
				startTimes[k] = GameState.gameTime - durations[k];
				updateTimers();
				return;
			}
			// The bought slot opens empty (-1), so items can be queued into it; refresh counts its
			// worker.
			slotItems[k] = -1;
			refresh();
			GameState.setState(GameState.screenState, false);
			return;
		}
		if (isSlotFinished(k)) {
			// The count and the total rise together, so no recount is needed.
			ItemData.counts[slotItems[k]]++;
			GameState.itemTotal++;
		}
		if (slotItems[k] >= 0) {
			clear(k);
		}
	}

	private void clear(int k) {
		slotItems[k] = -1;
		progress[k] = 0;
		durations[k] = 0;
		queue[k] = -1;
		// The workshop's slots keep their places. Elsewhere the next item moves up into the freed
		// slot.
		if (typeId != 204) {
			closeUp(k);
		}
		Game.needsRefresh = true;
		// the open production screen lays its slots out again
		if (this == Game.current && (GameState.screenState == 31 || GameState.screenState == 45)) {
			GameState.setState(GameState.screenState, false);
		}
	}

	/** Shifts the items after slot k down by one (up to the first locked slot). */
	private void closeUp(int k) {
		// queue is not shifted, because updateTimers rebuilds it from slotItems every tick.
		int j = k;
		while (j < 5 && slotItems[j + 1] != LOCKED) {
			slotItems[j] = slotItems[j + 1];
			progress[j] = progress[j + 1];
			durations[j] = durations[j + 1];
			startTimes[j] = startTimes[j + 1];
			j++;
		}
		// The last open slot of the run is left empty. With slots 0..3 open and k = 1, slots 2 and
		// 3 move to 1 and 2, and slot 3 empties.
		slotItems[j] = -1;
		progress[j] = 0;
		durations[j] = 0;
	}

	/**
	 * Starts the upgrade job: Game.items column 12 seconds per level to reach. It costs the coin
	 * price (column 6) that the upgrade button asks for, except the picker's first (freeUpgradePending).
	 */
	public void startUpgrade() {
		if (!GameScreens.freeUpgradePending) {
			GameState.coins -= Game.getItemValue(typeId, 6);
			GameState.updateUi();
		}
		// Longer per level: column 12 is 600 for 400, so reaching level 1 takes 600000 ms and
		// level 2 takes 1200000 ms.
		startJob(Game.getItemValue(typeId, 12) * 1000 * (upgradeLevel + 1));
	}

	/** A job of ms milliseconds on slot 0's timer; slot 0's production waits for it. */
	void startJob(int ms) {
		// A second job while one runs keeps the timing held by the first, so slot 0's own progress
		// is not replaced by the job's.
		if (!inJob) {
			heldProgress = progress[0];
			heldDuration = durations[0];
		}
		inJob = true;
		state = 2;
		durations[0] = ms;
		progress[0] = 0;
		startTimes[0] = GameState.gameTime;
	}

	private void finishJob(long now) {
		inJob = false;
		skipRequested = false;
		durations[0] = heldDuration;
		progress[0] = heldProgress;
		// Restarting slot 0's clock heldProgress ms back lets elapsed() resume where the job
		// interrupted it.
		startTimes[0] = now - heldProgress;
		if (upgrading) {
			upgrading = false;
			// the next building of its row may upgrade now (400 lets 401, 401 lets 402 ...)
			int k = (typeId > 405 ? typeId - 3 : typeId) - 400;
			// k is 0..4 for 400..404, and 3 and 4 for 406 and 407. 405 and 408 give 5, and codes
			// below 400 give less than 0; none of these sets anything.
			if (k >= 0 && k < 5) {
				GameState.buildingStates[4][k] = 1;
			}
			// Each upgrade adds the bonus, and the last one (to 2) leaves none. Output 10 with
			// bonus 5 goes to 15, then to 20 with bonus 0.
			if (upgradeLevel < 2) {
				upgradeLevel++;
				output += outputBonus;
				outputBonus = upgradeLevel < 2 ? Game.getItemValue(typeId, 0) / 2 : 0;
			}
		}
		state = 0;
		refresh();
		playAnimation(1);
	}

	/**
	 * Opens the slots the upgrade level allows (2, 4, 6), keeping those bought beyond them, and
	 * re-reads whether the player's level unlocks the building and whether its panel can open.
	 */
	public void refresh() {
		// 2, 4 or 6 slots for levels 0, 1 and 2. Slots are only opened here, never locked again.
		int open = Math.min(6, 2 + 2 * upgradeLevel);
		workers = 0;
		for (int k = 0; k < 6; k++) {
			if (k < open && slotItems[k] == LOCKED) {
				slotItems[k] = -1;
			}
			if (slotItems[k] != LOCKED) {
				workers++;
			}
		}
		unlocked = GameState.playerLevel >= Game.getItemValue(typeId, 7);
		canOpen = unlocked && !inJob;
	}

	/**
	 * The building's clock: runs the job (finishing it when its time is over or a skip was
	 * requested), sets each slot's progress from GameState.gameTime (capped at its duration),
	 * keeps the queue of the one-at-a-time buildings moving, and reopens a closed trade offer.
	 */
	public void updateTimers() {
		long now = GameState.gameTime;
		if (animation != 0 && now >= animEnd) {
			animation = 0;
		}
		if (inJob) {
			if (skipRequested) {
				// Moving the start back by the job's duration finishes the job in this call.
				startTimes[0] = now - durations[0];
			}
			progress[0] = elapsed(0, now);
			if (progress[0] >= durations[0]) {
				finishJob(now);
			}
			// While a job runs, no slot's clock moves and state stays 2.
			return;
		}
		// The next item moves up into an emptied slot 0 before the queue is rebuilt.
		if (typeId != 204 && slotItems[0] == -1) {
			closeUp(0);
		}
		boolean busy = false, waiting = false;
		ready = false;
		for (int k = 0; k < 6; k++) {
			queue[k] = -1;
			if (slotItems[k] < 0) {
				progress[k] = 0;
			} else if (typeId != 204 && k > 0) {
				// Waits behind slot 0; its clock starts when it moves up, 1 ms on so that it
				// shows as started (progress above 0) in the tick it moved up.
				queue[k] = slotItems[k];
				startTimes[k] = now - 1;
				progress[k] = 0;
				waiting = true;
			} else {
				progress[k] = elapsed(k, now);
				// Only slot 0 and the workshop's slots reach here, so ready and busy count
				// producing slots only.
				ready |= progress[k] >= durations[k];
				busy |= progress[k] < durations[k];
			}
		}
		// A finished product wins: state is 1 even while another slot produces. It is 9 only when
		// items wait behind a producing slot.
		state = ready ? 1 : busy ? (waiting ? 9 : 7) : 0;
		// A pause set by pauseOffer ends here once its time has passed.
		if (offerRecipe < 0 && reopenAt > 0 && now >= reopenAt) {
			offerRecipe = kind * 3 + tier;
			reopenAt = 0;
		}
		if (this == Game.current) {
			updateCollectButton();
		}
	}

	private int elapsed(int k, long now) {
		long t = now - startTimes[k];
		// Kept within 0..duration, so the int cast always fits; a start in the future counts as 0.
		return (int) (t < 0 ? 0 : t > durations[k] ? durations[k] : t);
	}

	/** Opens the building's panel: the production screen (31 workshop, 45 others) or the job timer (33). */
	public void openMenu() {
		Game.current = this;
		GameState.world.selected = this;
		if (Game.interactionMode == 2) {
			GameState.scrollTo(posX - 160, posY - 120);
		}
		Game.interactionMode = 0;
		if (inJob) {
			GameState.setParentState(24);
			GameState.setState(33, true);
			return;
		}
		int first = World.firstItem(typeId);
		// first < 0 means the type makes no item. A locked building shows nothing.
		if (first < 0 || !unlocked) {
			return;
		}
		pageStart = first;
		int layer = typeId == 204 ? 39 : 57;
		for (int k = 0; k < (typeId == 204 ? 9 : 5); k++) {
			// Item i's icon is sheet 21 + i / 9, frame i % 9: item 14 is sheet 22, frame 5.
			SpriteDraw.setCell(layer, k + 13, 5, 21 + (first + k) / 9);
			SpriteDraw.setCell(layer, k + 13, 7, (first + k) % 9);
		}
		if (typeId == 204) {
			SpriteDraw.setCell(39, 3, 11, 4136);
		}
		Game.productionOpen = true;
		GameState.setParentState(24);
		GameState.setState(typeId == 204 ? 31 : 45, true);
	}

	/**
	 * Opens the trade screen (30) on this building's offer: recipe row kind * 3 + tier. An offer
	 * closed by a trade (pauseOffer) stays closed until its time has passed.
	 */
	public void openTrade() {
		if (GameState.gameTime >= reopenAt) {
			offerRecipe = kind * 3 + tier;
			reopenAt = 0;
		}
		// The trade is set up even while the offer is closed; Game.canTrade tests offerRecipe.
		ItemData.trade = ItemData.recipes[kind * 3 + tier];
		Game.current = this;
		GameState.setParentState(GameState.screenState);
		GameState.setState(30, true);
	}

	/** Withdraws the trade offer; openTrade opens it again, not before a trade's pause has passed. */
	public void closeOffer() {
		offerRecipe = -1;
	}

	/** Moves the trade relationship to the next tier. */
	public void advance() {
		// Tier stays at 2 once reached; count starts over either way.
		if (tier < 2) {
			tier++;
		}
		count = 0;
		playAnimation(2);
	}

	/** After a trade: the offer opens again in minutes minutes. */
	public void pauseOffer(int minutes) {
		// 60000L keeps the product a long: 5 minutes gives gameTime + 300000.
		reopenAt = GameState.gameTime + minutes * 60000L;
	}

	/**
	 * Writes the building into a save (GameState.saveData) as ints: type and tile, upgrade level,
	 * output and its bonus, trades and tier, the offer, state, the job (its flags and slot 0's held
	 * timing), the offer's reopening, then per slot its item, queue, progress, duration and start.
	 * Times are game times (GameState.gameTime), which the save keeps too.
	 */
	void save(DataOutputStream out) throws Exception {
		// This order is the order load reads. Game times are cut to ints, as saveData cuts
		// gameTime.
		int[] v = { typeId, tileX, tileY, upgradeLevel, output, outputBonus, count, tier, offerRecipe, state,
				inJob ? 1 : 0, upgrading ? 1 : 0, heldProgress, heldDuration, (int) reopenAt };
		for (int i = 0; i < v.length; i++) {
			out.writeInt(v[i]);
		}
		for (int k = 0; k < 6; k++) {
			out.writeInt(slotItems[k]);
			out.writeInt(queue[k]);
			out.writeInt(progress[k]);
			out.writeInt(durations[k]);
			out.writeInt((int) startTimes[k]);
		}
	}

	/** Reads what save wrote after the type and tile from v at k; returns the index past it. */
	int load(int[] v, int k) {
		// The caller has read typeId, tileX and tileY. This reads the other 12 values and the 30
		// slot values, so it returns k + 42.
		upgradeLevel = v[k++];
		output = v[k++];
		outputBonus = v[k++];
		count = v[k++];
		tier = v[k++];
		offerRecipe = v[k++];
		state = v[k++];
		inJob = v[k++] == 1;
		upgrading = v[k++] == 1;
		heldProgress = v[k++];
		heldDuration = v[k++];
		reopenAt = v[k++];
		for (int s = 0; s < 6; s++) {
			slotItems[s] = v[k++];
			queue[s] = v[k++];
			progress[s] = v[k++];
			durations[s] = v[k++];
			startTimes[s] = v[k++];
		}
		// workers, unlocked and canOpen are not saved; refresh derives them again.
		refresh();
		return k;
	}

	/** Plays animation n (the town flashes the building) for n * 500 ms. */
	public void playAnimation(int n) {
		animation = n;
		animEnd = GameState.gameTime + 500L * n;
	}

	/** Whether this is the first building of the town with an open offer. */
	public boolean isLeader() {
		Character[] b = GameState.world.buildings;
		// Only the first building with an open offer counts; with no open offer, none leads.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != null && b[i].offerRecipe >= 0) {
				return b[i] == this;
			}
		}
		return false;
	}
}
