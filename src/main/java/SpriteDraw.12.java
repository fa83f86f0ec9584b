public class SpriteDraw {
    private static int[] slotOrder = {0, 1, 2, 3, 5, 7, 6, 4};
    private static short[] cellBuffer;
    private static short[][][] auxFrames;
    private static short[] altOffsets;
    public static boolean busy;
    private static short[][][] entityData;
    public static Sprite[][] sprites;
    private static String resourcePath;
    public static int[] clipRect;
    private static int cursor2;
    static boolean dirty;
    private static boolean actionBlocked;
    private static int accumulator;
    private static int accumTarget;
    private static int accumStep;
    private static int rowBase;
    private static short[][] cellData;
    private static short[] baseOffsets;
    public static short[] currentScript2;
    public static boolean[] dirtyRows;
    public static boolean[] visited;
    private static int focusIndex;
    private static int itemCount;
    private static short[] clickScript;
    public static boolean changed;
    private static boolean drawn;
    public static int[] colorTable;
    private static int filterMode;
    private static int filterCode;
    private static int filterCount;
    private static int cursorStep;
    private static int[] activeSlots;
    private static int[] pathStack;
    private static int[][] cellTable;
    public static boolean menuLocked;
    static boolean animating;
    static long lastHitTime;
    private static int loopLimit;
    private static String[] messages;
    private static int levelOneCount;
    private static int levelTwoCount;
    private static int levelThreeCount;
    private static int levelZeroCount;
    public static boolean hideSlots;
    public static int cameraX;
    private static String messageText;
    public static String statusText;
    private static boolean flagged;
    private static int[] scrollBounds;
    private static int scrollDirection;
    private static int scoreStart;
    private static int scrollPageSize;
    private static int scrollStart;
    private static int scrollStep;
    private static int[] scrollPos;
    private static int[][] gridCosts;
    private static byte[] numberBytes;
    public static int[][] itemTable;

    /**
     * Entries are tested from last to first, so a later entry wins over an earlier overlapping
     * one. Only types 27 and 28 are hit tested, and checkHit always commits its mark; the commit
     * flag here only gates the follow-up action.
     */
    private static boolean processHits(int kind, int offX, int offY, short[][] entries, int slot, boolean commit) {
        for (int i = entries.length - 1; i >= 0; i--) {
            switch (entries[i][0]) {
                case 27:
                case 28:
                    if (checkHit(kind, offX, offY, entries[i], slot, true)) {
                        if (!commit) {
                            return true;
                        }
                        short kindCode = entries[i][7];
                        // An entry with field 5 equal to 38 and kind code 4 plays sound 11,
                        // reapplies the current turn and starts the pending action before
                        // reporting the hit.
                        if (entries[i][5] == 38 && kindCode == 4) {
                            GameState.playSound(11);
                            GameState.setTurn(GameState.turn);
                            GameState.startAction(GameState.pendingTarget, false);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Identical to isHitFlag10 and isHitFlag12 except for which field must equal 1. Mode 3 records
     * the first hit in actionBlocked and reports false; mode 0 always reports false.
     */
    public static boolean isHitFlag7(int kind, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == passesFilter(2, kind, spr)) {
            return false;
        }
        if (1 == spr[7]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean isHitFlag10(int kind, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == passesFilter(2, kind, spr)) {
            return false;
        }
        if (1 == spr[10]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean isHitFlag12(int kind, int offX, int offY, short[] spr, int mode) {
        if (spr == null) {
            return false;
        }
        if (true == passesFilter(2, kind, spr)) {
            return false;
        }
        if (1 == spr[12]) {
            boolean hit = TextFormat.contains(spr[1] + offX, spr[2] + offY, spr[5], spr[6]);
            if (3 == mode) {
                if (!actionBlocked && true == hit) {
                    actionBlocked = true;
                }
                return false;
            }
            if (mode == 0) {
                return false;
            }
            return hit;
        }
        return false;
    }

    public static boolean checkHit(int kind, int offX, int offY, short[] spr, int mode, boolean commit) {
        return checkHitMode(kind, offX, offY, spr, mode, commit, false);
    }

    private static boolean checkHitDefault(int kind, int offX, int offY, short[] spr, int mode) {
        return applyHit(kind, offX, offY, spr, mode, true, false, false);
    }

    private static boolean checkHitMode(int kind, int offX, int offY, short[] spr, int mode, boolean commit, boolean cached) {
        return checkHitFull(kind, offX, offY, spr, mode, commit, cached, false);
    }

    public static boolean checkHitFull(int kind, int offX, int offY, short[] spr, int mode, boolean commit, boolean cached, boolean forced) {
        return applyHit(kind, offX, offY, spr, mode, commit, cached, forced);
    }

    private static boolean applyHit(int kind, int offX, int offY, short[] spr, int mode, boolean commit, boolean cached, boolean forced) {
        if (spr == null) {
            return false;
        }
        if (true == passesFilter(2, kind, spr)) {
            return false;
        }
        if (0 == spr[18]) {
            return false;
        }
        // The sprite must have flag 10 set unless forced, and its group must have a loaded sprite
        // row; spr[18] equal to 0 disables hit testing entirely.
        if (1 != spr[10] && !forced || null == sprites[spr[5]]) {
            return false;
        }
        layoutSprite(offX, offY, spr, spr[5], spr[7], clipRect, cached);
        // clipRect is a shared static buffer, so the rectangle here is only valid until the next
        // layoutSprite call that writes into it.
        boolean hit = TextFormat.contains(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        if (true == commit) {
            switch (mode) {
                case 0: {
                    short prev = spr[11];
                    spr[11] = 0;
                    if (prev != spr[11]) {
                        changed = true;
                    }
                    break;
                }
                // Mode 1 only ever sets the mark on a hit and never clears it on a miss.
                case 1:
                    if (true == hit) {
                        short prev = spr[11];
                        spr[11] = 1;
                        if (prev != spr[11]) {
                            changed = true;
                        }
                    }
                    break;
                // Only the first sprite hit in a pass claims actionBlocked and is marked; every
                // later one is cleared, and mode 3 always reports no hit to the caller.
                case 3: {
                    short prev = spr[11];
                    if (!actionBlocked && true == hit) {
                        actionBlocked = true;
                        spr[11] = 1;
                    } else {
                        spr[11] = 0;
                    }
                    if (prev != spr[11]) {
                        changed = true;
                    }
                    return false;
                }
                case 4:
                    dirty = true;
                    break;
            }
        } else {
            // Without commit the mark is always cleared; changed is raised only when spr[11]
            // actually flips, here and in every branch above.
            short prev = spr[11];
            spr[11] = 0;
            if (prev != spr[11]) {
                changed = true;
            }
            if (3 == mode) {
                return false;
            }
        }
        return hit;
    }

    /**
     * Fills out as x, y, width, height. A non-negative spr[8] replaces the frame argument with the
     * index it maps to.
     */
    public static void layoutSprite(int offX, int offY, short[] spr, int group, int frame, int[] out, boolean raw) {
        int index = frame;
        if (spr[8] >= 0) {
            index = sprites[group][spr[6]].frames.indexOf(spr[8], 0);
        }
        if (true == raw) {
            sprites[group][spr[6]].frames.getBounds(out, index, spr[1] + offX, spr[2] + offY);
            // getBounds yields corners; subtracting turns them into a size, e.g. 10, 20, 40, 50
            // becomes 10, 20, 30, 30.
            out[2] -= out[0];
            out[3] -= out[1];
            return;
        }
        // Empty frames fall back to bounds; otherwise the frame's stored offset is shifted by the
        // sprite position and the offset.
        if (sprites[group][spr[6]].frames.frameSize(index) <= 0) {
            sprites[group][spr[6]].frames.getBounds(out, index, spr[1] + offX, spr[2] + offY);
            out[2] -= out[0];
            out[3] -= out[1];
            return;
        }
        sprites[group][spr[6]].frames.getOffset(index, 0, out, 0);
        out[0] += spr[1] + offX;
        out[1] += spr[2] + offY;
    }

    public static void updateSlotCount() {
        // Counts living members among the first six, stopping after the slot reported as last.
        Character.partyCount = 0;
        for (int i = 0; i < 6; i++) {
            if (Game.party.isAlive(i)) {
                Character.partyCount++;
            }
            if (Game.party.isLastMember(i)) {
                break;
            }
        }
        // pageOffset goes negative when fewer than two members are alive.
        GameScreens.pageOffset = Character.partyCount - 2;
    }

    public static void drawPanelLayout(int top) {
        if (Game.party.kind == 204) {
            setCell(39, top + 22, 7, 61);
            setCell(39, top + 22, 18, 1);
            setCell(39, top + 58, 18, 0);
            setCell(39, top + 52, 18, 0);
            setCell(39, top + 46, 18, 0);
            // Shift binds after addition, so the last row is 36 + 2*top; with top 3 the three rows
            // are 40, 41 and 42.
            setCell(39, 34 + (top << 1), 18, 0);
            setCell(39, 35 + (top << 1), 15, 0);
            setCell(39, 34 + (top + 1 << 1), 10, 1);
            return;
        }
        setCell(57, top + 22, 7, 61);
        setCell(57, top + 22, 18, 1);
        setCell(57, top + 58, 18, 0);
        setCell(57, top + 52, 18, 0);
        setCell(57, top + 46, 18, 0);
        setCell(57, 34 + (top << 1), 18, 0);
        setCell(57, 35 + (top << 1), 15, 0);
        setCell(57, 34 + (top + 1 << 1), 10, 1);
    }

    public static boolean isBitSet(int bits, int bit) {
        // For bit 31 the masked value is negative, so this reports false even when the bit is set.
        if ((bits & 1 << bit) > 0) {
            return true;
        }
        return false;
    }

    /**
     * The index runs through cellData row by row as one flat sequence matching dirtyRows. Cells
     * whose value lies outside 1 to 9 are always marked; marks are only ever set, never cleared
     * here.
     */
    public static void updateEnabledSlots(int flags) {
        int index = -1;
        for (int row = 0; row < cellData.length; row++) {
            for (int col = 0; col < cellData[row].length; col++) {
                index++;
                int value = Game.bitsOf(cellData[row][col], 32);
                if ((isBitSet(flags, 1) || value != 1) && (isBitSet(flags, 2) || value != 2) && (isBitSet(flags, 3) || value != 3)
                        && (isBitSet(flags, 4) || value != 4) && (isBitSet(flags, 5) || value != 5) && (isBitSet(flags, 6) || value != 6)
                        && (isBitSet(flags, 7) || value != 7) && (isBitSet(flags, 8) || value != 8) && (isBitSet(flags, 9) || value != 9)) {
                    dirtyRows[index] = true;
                }
            }
        }
    }

    public static boolean isVisited(int id) {
        // In tutorial mode only id 0 can report visited.
        if (GameState.tutorialMode) {
            if (id == 0) {
                return visited[id];
            }
            return false;
        }
        return visited[id];
    }

    // Special kinds are limited by how many already exist relative to the stage; other kinds use the enabled table.
    private static boolean canSpawn(int kind) {
        if (kind == 204) {
            levelOneCount = 0;
            for (int i = 0; i < GameState.slots.entries.length; i++) {
                if (GameState.slots.entries[i] != null && GameState.slots.entries[i].kind == 204) {
                    levelOneCount++;
                }
            }
            if (levelOneCount >= GameState.stage / 10 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 202) {
            levelTwoCount = 0;
            for (int i = 0; i < GameState.slots.entries.length; i++) {
                if (GameState.slots.entries[i] != null && GameState.slots.entries[i].kind == 202) {
                    levelTwoCount++;
                }
            }
            if (levelTwoCount >= GameState.stage / 15 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 203) {
            levelThreeCount = 0;
            for (int i = 0; i < GameState.slots.entries.length; i++) {
                if (GameState.slots.entries[i] != null && GameState.slots.entries[i].kind == 203) {
                    levelThreeCount++;
                }
            }
            if (levelThreeCount >= GameState.stage / 20 + 1) {
                return false;
            }
            return true;
        }
        if (kind == 201) {
            if (GameState.tutorialMode) {
                return true;
            }
            // Without unlock bit 1 the count starts at 1, so the effective cap is one lower than
            // for the other special kinds.
            if (isBitSet(GameState.unlockBits, 1)) {
                levelZeroCount = 0;
            } else {
                levelZeroCount = 1;
            }
            for (int i = 0; i < GameState.slots.entries.length; i++) {
                if (GameState.slots.entries[i] != null && GameState.slots.entries[i].kind == 201) {
                    levelZeroCount++;
                }
            }
            if (levelZeroCount >= GameState.stage / 10 + 1) {
                return false;
            }
            return true;
        }
        // The kind must occur somewhere in cellData; its flat index is the same one
        // updateEnabledSlots uses into dirtyRows.
        boolean[] rows = SpriteDraw.dirtyRows;
        int index = -1;
        int row = 0;
        l1: while (true) {
            int found;
            if (row < cellData.length) {
                int col = 0;
                while (true) {
                    if (col >= cellData[row].length) {
                        row++;
                        continue l1;
                    }
                    index++;
                    if (cellData[row][col] == kind) {
                        found = index;
                        break;
                    }
                    col++;
                }
            } else {
                found = -1;
            }
            return rows[found];
        }
    }

    private static int lookupIndex(int id) {
        // The hundreds pick a base offset and the remainder adds to it, e.g. 215 gives
        // baseOffsets[2] + 15.
        return baseOffsets[id / 100] + id % 100;
    }

    private static String lookupString(int id) {
        return GameState.getString(id + 10244);
    }

    public static String lookupLabel(int id) {
        int base = 4096;
        int offset = id % 100;
        // Hundreds above 3 keep block 0's base; e.g. 215 reads string 4132 + 15 = 4147.
        switch (id / 100) {
            case 0:
                base = 4096;
                break;
            case 1:
                base = 4117;
                break;
            case 2:
                base = 4132;
                break;
            case 3:
                base = 4152;
                break;
        }
        return GameState.getString(base + offset);
    }

    public static String lookupDescription(int id) {
        int base = 4205;
        int offset = id % 100;
        switch (id / 100) {
            case 0:
                base = 4205;
                break;
            case 1:
                base = 4226;
                break;
            case 2:
                base = 4241;
                break;
            case 3:
                base = 4261;
                break;
        }
        return GameState.getString(base + offset);
    }

    public static boolean isFirstFlagSet() {
        for (int i = 0; i < 1; i++) {
            if (true == GameState.flags[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A true result means the sprite is excluded; callers bail out on true. Anything whose kind
     * differs from filterCode is excluded, and with filterCode matching, only sprites paired in
     * the first filterCount rows of cellTable pass.
     */
    private static boolean passesFilter(int filter, int kind, short[] spr) {
        if (GameState.isLocked && filter == 1) {
            return false;
        }
        // filterMode 3 lets every filter through; otherwise only the filter equal to filterMode is
        // checked further.
        if (3 != filterMode && filterMode != filter) {
            return false;
        }
        if (15 == kind) {
            return false;
        }
        if (filterCode == kind) {
            for (int i = 0; i < filterCount; i++) {
                if (cellTable[i][0] == spr[0]) {
                    switch (spr[0]) {
                        case 20:
                            if (cellTable[i][1] == spr[9]) {
                                return false;
                            }
                            break;
                        case 22:
                            if (cellTable[i][1] == spr[12]) {
                                return false;
                            }
                            break;
                        case 23:
                            if (cellTable[i][1] == spr[12]) {
                                return false;
                            }
                            break;
                        case 24:
                            // Type 24 passes for any table entry whose key is not -1, regardless
                            // of the sprite's own fields.
                            if (cellTable[i][1] != -1) {
                                return false;
                            }
                            break;
                        case 25:
                            if (cellTable[i][1] == spr[14]) {
                                return false;
                            }
                            break;
                        case 26:
                            if (cellTable[i][1] == spr[13]) {
                                return false;
                            }
                            break;
                        case 27:
                            if (cellTable[i][1] == spr[17]) {
                                return false;
                            }
                            break;
                        case 28:
                            if (cellTable[i][1] == spr[17]) {
                                return false;
                            }
                            break;
                    }
                }
            }
        }
        return true;
    }

    private static void showMessageById(int type, int id) {
        if (id >= 0) {
            setMessage(type, GameState.getString(id), false);
        }
    }

    public static void setMessageById(int type, int id) {
        if (id >= 0) {
            setMessage(type, GameState.getString(id), true);
        }
    }

    public static void showMessage(String text) {
        if (text != null) {
            setMessage(1, text, true);
        }
    }

    private static void setMessage(int camera, String msg, boolean isFlagged) {
        animating = false;
        hideSlots = true;
        SpriteDraw.cameraX = camera;
        SpriteDraw.messageText = msg;
        SpriteDraw.flagged = isFlagged;
        // Flagged messages enter event mode and snapshot the turn; clearMessage leaves the saved
        // turn untouched.
        if (true == SpriteDraw.flagged) {
            GameState.inEvent = true;
            GameState.savedTurn = GameState.turn;
        }
        changed = true;
    }

    public static void clearMessage() {
        GameState.inEvent = false;
        hideSlots = false;
        cameraX = 0;
        messageText = null;
        statusText = null;
        flagged = false;
    }

    private static void setScrollRange(int left, int top, int right, int bottom, int total, int pageSize, int start, int step) {
        scrollBounds[0] = left;
        scrollBounds[1] = top;
        scrollBounds[2] = right;
        scrollBounds[3] = bottom;
        // Direction is always 1 here, so the right edge rather than the bottom is subtracted
        // below.
        scrollDirection = 1;
        scoreStart = total;
        scrollPageSize = pageSize;
        scrollStart = start;
        scrollStep = step;
        scrollPos[0] = 0;
        // Scroll extent is remaining pages times step, e.g. total 25, page size 10, start 0, step
        // 40 gives 3 pages and 120. pageSize must not be zero.
        scrollPos[1] = Math.max((scoreStart / scrollPageSize + (0 == scoreStart % scrollPageSize ? 0 : 1) - scrollStart / scrollPageSize) * scrollStep, 0);
        if (scoreStart > scrollStart) {
            scrollPos[1] += scrollStart / scrollPageSize * scrollStep - (scrollDirection == 0 ? bottom : right);
        }
        for (int i = 0; i < 2; i++) {
            int[] row;
            (row = gridCosts[i])[0] = -1;
            row[1] = -1;
        }
    }

    private static void scrollBy(int delta) {
        int limit;
        // Keeps the scroll position between 0 and the extent computed by setScrollRange.
        scrollPos[0] = Math.min(Math.max(0, scrollPos[0] + delta), limit = scrollPos[1]);
    }

    public static short getCell(int layer, int row, int col) {
        return entityData[layer][row][col];
    }

    public static void setCell(int layer, int row, int col, int value) {
        // Indices and value are narrowed to 16 bits, so values beyond the short range wrap.
        entityData[(short) layer][(short) row][(short) col] = (short) value;
    }

    /**
     * Formats as HH:MM:SS, e.g. 3725000 ms becomes 01:02:05; hours past 99 simply print more
     * digits.
     */
    static StringBuffer formatTime(int millis) {
        StringBuffer buffer = new StringBuffer();
        int seconds = millis / 1000;
        int[] digits;
        (digits = new int[6])[0] = seconds / 3600 / 10;
        digits[1] = seconds / 3600 % 10;
        digits[2] = seconds / 60 % 60 / 10;
        digits[3] = seconds / 60 % 60 % 10;
        digits[4] = seconds % 60 / 10;
        digits[5] = seconds % 10;
        buffer.append(new StringBuffer().append("").append(digits[0]).append(digits[1])
                .append(":").append(digits[2]).append(digits[3])
                .append(":").append(digits[4]).append(digits[5]).toString());
        return buffer;
    }

    // Writes an empty record to the shop save of the given slot.
    public static void saveGame(int slot) {
        try {
            numberBytes = new byte[0];
            TextFormat.saveBytes(new StringBuffer().append("shopsave").append(slot).toString(), numberBytes);
            numberBytes = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void clearVisited() {
        for (int i = 0; i < 56; i++) {
            visited[i] = false;
        }
    }

    public static void refreshEnabledSlots() {
        updateEnabledSlots(0);
    }

    private static void setPanelState(int state) {
        for (int i = 0; i < 8; i++) {
            // Rows 3 to 18 take the state while rows 23 to 32 take its opposite, so the two groups
            // are never shown together.
            setCell(11, i + 3, 18, state);
            setCell(11, i + 11, 15, state);
        }
        int flag;
        if (state == 0) {
            flag = 1;
        } else {
            flag = 0;
        }
        setCell(11, 23, 15, flag);
        for (int group = 0; group < 3; group++) {
            setCell(11, group + 24, 18, flag);
            setCell(11, group + 27, 15, flag);
            setCell(11, group + 30, 18, flag);
        }
    }

    public static int countFilledSlots() {
        int count = 0;
        for (int i = 0; i < ItemData.counts.length; i++) {
            if (ItemData.counts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public static int countFilledNonSpecial() {
        int count = 0;
        // Only the first 45 counts are checked and entries 42 to 44 are skipped; counts must hold
        // at least 45 entries.
        for (int i = 0; i < 45; i++) {
            if (i != 42 && i != 43 && i != 44 && ItemData.counts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    private static int[] buildItemList(int page) {
        int slot = 0;
        int item = 0;
        int[] result = new int[2];
        if (page > 0) {
            // A later page resumes just after the last item the previous page showed.
            item = page + 1;
        }
        menuLocked = true;
        // Below 300 coins, outside the tutorial, the locked variant of the button is shown.
        if (GameState.coins < 300 && !GameState.tutorialMode) {
            setCell(11, 20, 11, 7285);
            setCell(11, 19, 7, 61);
            setCell(11, 19, 9, 0);
        } else {
            setCell(11, 19, 10, 0);
            setCell(11, 19, 18, 0);
            setCell(11, 20, 15, 0);
        }
        setCell(11, 2, 11, 7282);
        setCell(11, 33, 15, 0);
        setCell(11, 34, 15, 0);
        setCell(11, 35, 15, 0);
        setCell(11, 36, 18, 0);
        setCell(11, 37, 18, 0);
        setCell(11, 38, 18, 0);
        setPanelState(1);
        if (GameState.difficulty == 0) {
            setCell(11, 39, 15, 1);
        } else {
            setCell(11, 39, 15, 0);
        }
        for (; item < ItemData.counts.length; item++) {
            if (ItemData.counts[item] != 0) {
                // Items are grouped nine per sprite row, e.g. item 20 uses group 23, frame 2.
                setCell(11, slot + 3, 5, 21 + item / 9);
                setCell(11, slot + 3, 7, item % 9);
                setCell(11, slot + 11, 13, item);
                slot++;
            }
            // Stops on the eighth filled slot without advancing, so item is the last one shown.
            if (slot == 8) {
                break;
            }
        }
        for (; slot < 8; slot++) {
            setCell(11, slot + 3, 18, 0);
            setCell(11, slot + 11, 15, 0);
        }
        // result[1] holds the last item shown when the page filled up, and stays 0 when the list
        // ran out.
        if (item >= ItemData.counts.length) {
            result[0] = page;
        } else {
            result[0] = page;
            result[1] = item;
        }
        return result;
    }

    public static void openItemList() {
        menuLocked = true;
        setCell(11, 2, 11, 7282);
        setCell(11, 20, 11, 7285);
        cursorStep = 0;
        // Always restarts from the first page stored in pathStack and records where the next page
        // begins.
        activeSlots = buildItemList(pathStack[cursorStep]);
        pathStack[cursorStep + 1] = activeSlots[1];
        cursorStep++;
    }

    private static void updateShopButtons() {
        menuLocked = false;
        setCell(11, 2, 11, 7285);
        setCell(11, 20, 11, 7284);
        int tier;
        // Tier is (coins - 20) / 10, e.g. 75 coins gives 5; a tier of exactly 1 disables all three
        // purchases, otherwise one is offered while its count is below the tier.
        if ((tier = (GameState.coins - 20) / 10) != 1 && ItemData.counts[39] < tier) {
            setCell(11, 30, 10, 1);
            setCell(11, 33, 15, 1);
            setCell(11, 36, 18, 1);
            setCell(11, 30, 7, 28);
        } else {
            setCell(11, 33, 15, 0);
            setCell(11, 33, 15, 0);
            setCell(11, 30, 7, 92);
            setCell(11, 30, 10, 0);
            setCell(11, 36, 18, 0);
        }
        if (tier != 1 && ItemData.counts[40] < tier) {
            setCell(11, 34, 15, 1);
            setCell(11, 31, 10, 1);
            setCell(11, 37, 18, 1);
            setCell(11, 31, 7, 28);
        } else {
            setCell(11, 34, 15, 0);
            setCell(11, 34, 15, 0);
            setCell(11, 31, 7, 92);
            setCell(11, 31, 10, 0);
            setCell(11, 37, 18, 0);
        }
        if (tier != 1 && ItemData.counts[41] < tier) {
            setCell(11, 35, 15, 1);
            setCell(11, 32, 10, 1);
            setCell(11, 38, 18, 1);
            setCell(11, 32, 7, 28);
        } else {
            setCell(11, 35, 15, 0);
            setCell(11, 35, 15, 0);
            setCell(11, 32, 7, 92);
            setCell(11, 32, 10, 0);
            setCell(11, 38, 18, 0);
        }
        if (tier != 1 && (ItemData.counts[39] < tier || ItemData.counts[40] < tier || ItemData.counts[41] < tier)) {
            setCell(11, 19, 7, 62);
            setCell(11, 19, 10, 0);
        } else {
            setCell(11, 19, 7, 61);
            setCell(11, 19, 10, 1);
        }
        // Flips the panel to the shop rows, hiding the item list rows filled by buildItemList.
        setPanelState(0);
    }
}
