public class SpriteDraw
{
	static boolean enabled = false;
	
	private static final int DRAW_PANEL = 38;
	
	private static final int TYPE_X = 10;
	private static final int TYPE_Z = 15;
	private static final int TYPE_Y = 18;
	
	private static final int ENTITY_GFX = 0;
	
	private static short[] cellBuffer;
	public static boolean busy;
	private static short[][][] entityData;
	public static Sprite[][] sprites;
	public static int[] stateCounters;
	private static short[][] cellData;
	public static int panelMode;
	
	public static int[] slotWidths;
	
	static boolean animating;

	
	public static int getSkillTier(){
		int tierLevel = Game.isTierActive() ? 1 : 0;
		// A base offset of -1 means the second stat slot is absent, and line 79 must not index
		// actionType with it.
		int moveTier = ItemData.baseOffsets[6] == -1 ? 1 : 0;

		if (busy) {
			setCell(DRAW_PANEL, 22, TYPE_X, 1);
			if (!GameState.paused) {
				setCell(DRAW_PANEL, 22, TYPE_Y, 1);
				setCell(DRAW_PANEL, 23, TYPE_Y, 1);
				setCell(DRAW_PANEL, 25, TYPE_Y, 0);
				setCell(DRAW_PANEL, 24, TYPE_Z, 1);
			}
			setCell(DRAW_PANEL, 29, TYPE_X, 0);
			setCell(DRAW_PANEL, 29, TYPE_Y, 0);
			setCell(DRAW_PANEL, 30, TYPE_Y, 0);
			setCell(DRAW_PANEL, 31, TYPE_Z, 0);
			setCell(DRAW_PANEL, 36, TYPE_X, 0);
			setCell(DRAW_PANEL, 35, TYPE_Z, 0);
			setCell(DRAW_PANEL, 37, TYPE_Y, 0);
			setCell(DRAW_PANEL, 38, TYPE_Z, 0);
			setCell(DRAW_PANEL, 25, TYPE_Y, 0);
			setCell(DRAW_PANEL, 32, TYPE_Y, 0);
			setCell(DRAW_PANEL, 39, TYPE_Y, 0);
			if (panelMode != 0)
				setCell(DRAW_PANEL, 22, 7, 47);
			else
				setCell(DRAW_PANEL, 22, 7, 28);
		} else {
			setCell(DRAW_PANEL, 22, TYPE_X, 0);
			setCell(DRAW_PANEL, 29, TYPE_X, 1);
			setCell(DRAW_PANEL, 36, TYPE_X, 1);
			setCell(DRAW_PANEL, 22, TYPE_Y, 0);
			setCell(DRAW_PANEL, 29, TYPE_Y, 1);
			setCell(DRAW_PANEL, 36, TYPE_Y, 1);
			setCell(DRAW_PANEL, 23, TYPE_Y, 0);
			setCell(DRAW_PANEL, 30, TYPE_Y, 1);
			setCell(DRAW_PANEL, 37, TYPE_Y, 1);
			setCell(DRAW_PANEL, 25, TYPE_Y, 0);
			setCell(DRAW_PANEL, 32, TYPE_Y, 0);
			setCell(DRAW_PANEL, 39, TYPE_Y, 0);
			setCell(DRAW_PANEL, 24, TYPE_Z, 0);
			setCell(DRAW_PANEL, 31, TYPE_Z, 1);
			setCell(DRAW_PANEL, 38, TYPE_Z, 1);
		}
		// Worked values: first threshold alone gives 9, second alone 10, both 19. Bit 1 turns 10
		// into 12, otherwise adds 3. Bit 2 turns 9 into 11, otherwise adds 4. Bit 1 is tested
		// first, so 10 with both bits becomes 12, then 16.
		if (tierLevel == 0) {
			if (moveTier != 0) {
				if (isBitSet(0, 0)) {
					tierLevel = 2;
				}
			} else {
				if (ItemData.actionType[ItemData.baseOffsets[4]] >= ItemData.baseOffsets[5])
					tierLevel += 9;
				if (ItemData.actionType[ItemData.baseOffsets[6]] >= ItemData.baseOffsets[7])
					tierLevel += 10;
				if (isBitSet(0, 1)) {
					if (tierLevel == 10) {
						tierLevel = 12;
					} else {
						tierLevel += 3;
					}
				}
				if (isBitSet(0, 2)) {
					if (tierLevel == 9) {
						tierLevel = 11;
					} else {
						tierLevel += 4;
					}
				}
			}
		}
		return tierLevel;
	}
	
	public static void refreshPanel() {
		if (GameState.currentScreen != GameState.activeScreen) {
			GameState.setScreen(10);
		}
		animating=false;
		int i=0, j=0, x=0, y=0;
		Character eich = Game.player;
		x = eich.x;
		y = eich.charges;
		
		int abilityID=0, status=0;
		
		if (GameState.paused && 21 != GameState.getStageId()) {
			if (GameState.paused || 21 != GameState.getStageId()) {
				setCell(DRAW_PANEL, 49, TYPE_Y, 1);
				setCell(DRAW_PANEL, 50, TYPE_Z, 1);
				if (GameState.paused)
					setCell(DRAW_PANEL, 16, TYPE_Z, 0);
				else {
					setCell(DRAW_PANEL, 16, TYPE_Z, 1);
				}
			}
		} else {
			setCell(DRAW_PANEL, 49, TYPE_Y, 0);
			if (GameState.paused && GameState.menuId == 64) 
			{
				setCell(DRAW_PANEL, 2, TYPE_Y, 0);
			}
			else {
				setCell(DRAW_PANEL, 2, TYPE_Y, 1);
			}
			setCell(DRAW_PANEL, 50, TYPE_Z, 0);
		}
		
		// cells 41..45 hold the slots of the current row
		for (i = 0, j = 41; j <= 45; i++, j++) {
			// Slots show only for rows 0 and 1 of SlotTable.slotIds while stage is at most 111.
			// Otherwise all five cells are hidden.
			if (!(eich.stage > 111 || x >= 2)) {
				setCell(DRAW_PANEL, j, TYPE_Y, 1);
				setCell(DRAW_PANEL, 46, TYPE_Z, 1);
				setCell(DRAW_PANEL, 47, TYPE_Z, 1);
				abilityID = SlotTable.slotIds[x][i];
				setCell(DRAW_PANEL, j, 1, abilityID);
				// The first 'charges' slots get status 91 and the rest 90. For example, 2 charges
				// mark cells 41 and 42 as 91, and 43 to 45 as 90.
				if (y > 0) {
					status = 91;
				} else {
					status = 90;
				}
				setCell(DRAW_PANEL, j, 7, status);
				--y;
				setCell(DRAW_PANEL, 48, TYPE_Z, 0);
			} else {
				setCell(DRAW_PANEL, j, TYPE_Y, 0);
				setCell(DRAW_PANEL, 48, TYPE_Z, 1);
				setCell(DRAW_PANEL, 46, TYPE_Z, 0);
				setCell(DRAW_PANEL, 47, TYPE_Z, 0);
			}
		}
		if (GameState.paused) {
			setCell(DRAW_PANEL, 26, TYPE_Y, 0);
			setCell(DRAW_PANEL, 33, TYPE_Y, 0);
			setCell(DRAW_PANEL, 40, TYPE_Y, 0);
		}
	}

	public static boolean hasSlot(int slot) {
		if (sprites[slot][ENTITY_GFX] != null) {
			return true;
		}
		// On a miss, getEntry is given a chance to fill the slot before the second check.
		getEntry(slot);
		if (sprites[slot][ENTITY_GFX] != null) {
			return true;
		}
		return false;
	}

	public static boolean releaseGroup(int group) {
		int dataType;
		int i;
		int slotValue;
		boolean spriteWasOk = false;
		int startOffset = -1;
		switch (group) {
			default:
				break;
			case 0:
				startOffset = 61;
				break;
			case 1:
				startOffset = 74;
				break;
			case 2:
				startOffset = 79;
				break;
			case 3:
				startOffset = 83;
				break;
		}
		// slots of a group are counted downwards from its start offset
		for (i = 0; i < cellData[group].length; i++) {
			slotValue = startOffset - i;
			if (sprites[slotValue][ENTITY_GFX] != null) {
				// The resource index is read from the sprite before the sprite reference is
				// cleared.
				dataType = GameState.indexOf(sprites[slotValue][ENTITY_GFX].resourceId);
				if (sprites[slotValue][ENTITY_GFX] != null)
					sprites[slotValue][ENTITY_GFX] = null;
				if (dataType != -1) {
					if (GameState.resources[dataType] != null) {
						GameState.resources[dataType].release();
						GameState.resources[dataType] = null;
					}
				}
			}

			// The result is true only when the loop reaches its last entry, so an empty group
			// returns false.
			if (i == cellData[group].length - 1) {
				spriteWasOk = true;
			}
		}
		return spriteWasOk;
	}

}
