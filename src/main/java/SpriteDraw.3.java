import javax.microedition.lcdui.Graphics;

public class SpriteDraw {
    static boolean tileReady = false;

    static int dragOffset = 0;

    private static int[] activeSlots = {0, 1, 2, 3, 5, 7, 6, 4};

    private static short[][][] scriptPages;

    public static boolean enabled;

    public static int phase;

    private static short[][][] entityData;

    public static Sprite[][] sprites;

    private static short[] mapData;
    private static short[] attrData;

    private static String resourcePath;

    public static int[] stateCounters;

    private static int cursor;

    private static short[][] currentScript;
    private static short[][] cellData;
    private static short[] baseOffsets;
    public static short[] currentScript2;
    private static short[] groupFlags;

    public static boolean[] dirtyRows;

    private static int[] cellOffsets;

    public static int actionType;

    private static boolean drawn;

    private static int filterMode;
    private static int filterCode;
    private static int filterCount;

    private static int[] indexTable;
    private static int[][] cellTable;

    static boolean busy;

    static int flagBits;

    private static boolean animating;

    private static int savedIndex;

    private static void drawSpriteList(Graphics canvas, int camX, int camY, int rowBase, short[][] colRef) {
        if (colRef == null) {
            return;
        }
        for (short[] enable : colRef) {
            switch (enable[0]) {
                case 21:
                    drawFrame(canvas, camX, camY, rowBase, enable);
                    break;
                case 22:
                    drawBar(canvas, camX, camY, rowBase, enable);
                    break;
                case 23:
                    drawBlock(canvas, camX, camY, rowBase, enable);
                    break;
                case 24:
                    // A field 13 value of 10 hides the item. A field 14 value of 1 or 3 ties it to
                    // page 0 or page 1, and that item moves up 84 pixels per scrolled row.
                    if (enable[13] != 10) {
                        if (enable[14] == 1) {
                            if (GameState.currentPage == 0) {
                                drawItem(canvas, camX, camY, rowBase - GameState.scrollRow * 84, enable, null);
                            }
                        } else if (enable[14] == 3) {
                            if (GameState.currentPage == 1) {
                                drawItem(canvas, camX, camY, rowBase - GameState.scrollRow * 84, enable, null);
                            }
                        } else {
                            switch (enable[13]) {
                                case 1:
                                    int frame;
                                    if (GameState.currentPage == 0 || GameState.currentPage == 1) {
                                        frame = 9240;
                                    } else {
                                        // Each page after the first two advances the frame by 2:
                                        // base frame 100 on page 5 gives 106.
                                        frame = enable[11] + ((GameState.currentPage - 2) << 1);
                                    }
                                    // The record is copied so the frame override does not change
                                    // the stored page data.
                                    short[] copyEnable = new short[enable.length];
                                    System.arraycopy(enable, 0, copyEnable, 0, copyEnable.length);
                                    copyEnable[11] = (short) frame;
                                    drawItem(canvas, camX, camY, rowBase, copyEnable, null);
                                    break;
                                case 2:
                                    int frame2;
                                    if (GameState.currentPage > 1) {
                                        frame2 = enable[11] + ((GameState.currentPage - 2) << 1);
                                    } else {
                                        frame2 = -1;
                                    }
                                    short[] copyEnable2 = new short[enable.length];
                                    System.arraycopy(enable, 0, copyEnable2, 0, copyEnable2.length);
                                    copyEnable2[11] = (short) frame2;
                                    if (enable[13] == 2) {
                                        int tileHeight = GameState.fonts[0].getAscent() + GameState.fonts[0].getDescent();
                                        if (GameState.currentPage != 0) {
                                            TextFormat.setClip(TextFormat.screen, 0, 0, 0, 0, true);
                                            drawItem(canvas, camX, camY, rowBase, copyEnable2, null);
                                            // The item is first drawn under an empty clip, then
                                            // visibleRows becomes the line count minus the rows
                                            // that fit in the item's height; for example, 12 lines
                                            // with height 80 and 16-pixel rows gives 12 - 5 = 7.
                                            GameState.visibleRows = TextFont.lineCounts[0] - (enable[6] / tileHeight);
                                        } else {
                                            GameState.visibleRows = 2;
                                        }
                                        // clip the scrolled list to the item's area
                                        TextFormat.setClip(TextFormat.screen, enable[1], enable[2], enable[5], enable[6], true);
                                        if (GameState.currentPage > 1) {
                                            drawItem(canvas, camX, camY, rowBase - GameState.scrollRow * tileHeight, copyEnable2, null);
                                            // The full-screen clip is restored only on pages after
                                            // the first two.
                                            TextFormat.setClip(TextFormat.screen, 0, 0, 320, 240, true);
                                        }
                                        break;
                                    } else {
                                        drawItem(canvas, camX, camY, rowBase, copyEnable2, null);
                                        break;
                                    }
                                case 3:
                                    // Page 9 is skipped in navigation, so pages above 9 show their
                                    // own number and the count runs to 13: page 10 shows "10/13"
                                    // and page 13 shows "13/13".
                                    if (GameState.currentPage > 9) {
                                        drawItem(canvas, camX, camY, rowBase, enable, GameState.currentPage + "/13");
                                        break;
                                    } else {
                                        drawItem(canvas, camX, camY, rowBase, enable, (GameState.currentPage + 1) + "/13");
                                        break;
                                    }
                                default:
                                    drawItem(canvas, camX, camY, rowBase, enable, null);
                                    break;
                            }
                        }
                    }
                    break;
                case 27:
                    if (enable[16] != 10) {
                        if (enable[17] == 1) {
                            if (GameState.currentPage == 0) {
                                drawIconIfActive(canvas, camX, camY, rowBase - GameState.scrollRow * 84, enable);
                            }
                        } else if (enable[17] == 3) {
                            if (GameState.currentPage == 1) {
                                drawIconIfActive(canvas, camX, camY, rowBase - GameState.scrollRow * 84, enable);
                            }
                        } else if (enable[17] != 2 || (GameState.currentPage != 0 && GameState.currentPage != 1)) {
                            // The up and down arrows switch to frames 110 and 109 when scrolling
                            // that way is possible, matching the conditions for scrollRow in
                            // handleActions2.
                            if (enable[16] == 7) {
                                TextFormat.setClip(TextFormat.screen, 0, 0, 320, 240, true);
                                if (GameState.canScroll(false)) {
                                    drawSprite(canvas, camX, camY, rowBase, enable, 110);
                                } else {
                                    drawIconIfActive(canvas, camX, camY, rowBase, enable);
                                }
                            } else if (enable[16] == 8 && GameState.canScroll(true)) {
                                drawSprite(canvas, camX, camY, rowBase, enable, 109);
                            } else {
                                drawIconIfActive(canvas, camX, camY, rowBase, enable);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only type 27 items respond to touches; other types are skipped.
     */
    private static boolean handleActions2(int posX, int posY, int offsetY, short[][] items, int direction, boolean apply) {
        if (items == null) {
            return false;
        }
        // Direction 1 starts a drag, 3 updates it, and 0 ends it.
        if (direction == 1) {
            dragOffset = 0;
            GameState.dragging = true;
            GameState.dragStartY = TextFormat.scrollY;
        }
        if (direction == 0) {
            GameState.dragging = false;
            // A release always scrolls one row; a zero drag counts as upward.
            GameState.scrollBy(dragOffset > 0 ? 1 : -1);
        }
        if (direction == 3) {
            // Integer division truncates toward zero, so a drag shorter than one row gives 0.
            dragOffset = (GameState.dragStartY - TextFormat.scrollY) / GameState.rowHeight;
        }
        // Items are walked from last to first, so the item drawn on top is hit first, and the
        // first hit ends the search. With apply false, only the hit test is done.
        for (int i = items.length - 1; i >= 0; i--) {
            switch (items[i][0]) {
                case 27:
                    short[] item = items[i];
                    boolean hit = false;
                    if (item != null) {
                        switch (item[16]) {
                            case 4:
                                if (true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                    hit = true;
                                    if (apply) {
                                        animating = true;
                                        // previous page, skipping page 9
                                        GameState.currentPage = (GameState.currentPage - 1 + 14) % 14;
                                        if (GameState.currentPage == 9) {
                                            GameState.currentPage = 8;
                                        }
                                        GameState.setState(8);
                                        GameState.scrollRow = 0;
                                        resetSelection();
                                    }
                                }
                                break;
                            case 5:
                                if (true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                    hit = true;
                                    if (apply) {
                                        animating = true;
                                        // next page, skipping page 9
                                        GameState.currentPage = (GameState.currentPage + 1) % 14;
                                        if (GameState.currentPage == 9) {
                                            GameState.currentPage = 10;
                                        }
                                        GameState.setState(8);
                                        GameState.scrollRow = 0;
                                        resetSelection();
                                    }
                                }
                                break;
                            case 6:
                                if (true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                    hit = true;
                                    if (apply) {
                                        actionType = item[16];
                                        GameState.applySelection(GameState.selectedItem, true);
                                        GameState.confirmSelection();
                                        GameState.setState(9);
                                    }
                                }
                                break;
                            case 7:
                                if (GameState.canScroll(false) && true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                    hit = true;
                                    if (apply) {
                                        GameState.scrollRow--;
                                        GameState.setState(11);
                                    }
                                }
                                break;
                            case 8:
                                if (GameState.canScroll(true)) {
                                    if (true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                        hit = true;
                                        if (apply) {
                                            GameState.scrollRow++;
                                            GameState.setState(11);
                                        }
                                    }
                                }
                                break;
                            default:
                                if (true == checkHit(posX, posY, offsetY, item, direction, true)) {
                                    hit = true;
                                }
                                break;
                        }
                    }
                    if (hit) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    private static void resetSelection() {
        GameState.touchedItem = 0;
        // A value of -1 marks that no touch or drag is in progress.
        GameState.touchStart = -1;
        GameState.dragStartY = -1;
        drawn = false;
    }

    public static void initCache() {
        entityData = new short[60][][];
        sprites = new Sprite[84][];
        mapData = new short[84];
        attrData = new short[84];
        resourcePath = "/6";
        for (int i = 0; i < 84; i++) {
            sprites[i] = new Sprite[20];
            mapData[i] = 0;
            // Column counting starts at 1 because column 0 of each slot is kept for the shared
            // sprite.
            attrData[i] = 1;
            for (int j = 0; j < 20; j++) {
                sprites[i][j] = null;
            }
        }
        // The resource is opened once here, so each page below loads with init false and does not
        // reopen it.
        GameState.openResource(resourcePath);
        for (int i = 0; i < 60; i++) {
            loadPageData(i, false, false, 0);
        }
    }

    public static void resetState() {
        // stateCounters must already hold at least two entries.
        stateCounters[0] = 0;
        stateCounters[1] = 0;
        cursor = 0;
        busy = false;
        flagBits = 0;
        MenuState.active = false;
    }

    public static void initGroups() {
        short total = 0;
        short offset = 43;
        baseOffsets = new short[4];
        cellData = new short[4][];
        currentScript2 = new short[4];
        groupFlags = new short[4];
        for (int group = 0; group < 4; group++) {
            short itemCount = Game.countItems(group);
            // The array must be sized to exactly the number of items with field 34 equal to 1, or
            // the fill below runs past its end.
            cellData[group] = new short[Game.countListed(group)];
            baseOffsets[group] = offset;
            short item = 0;
            short filled = 0;
            do {
                // Items are indexed as group * 50 + item, so a group holds at most 50 items.
                if (Game.items[(group * 50) + item][34] == 1) {
                    // Listed items are coded as group * 100 + item, so item 7 of group 2 becomes
                    // 207.
                    cellData[group][filled] = (short) ((group * 100) + item);
                    filled++;
                }
                item++;
                // Group base offsets start at 43 and run on from one group to the next: if group 0
                // has 10 items, group 1 starts at 53.
                offset++;
            } while (item < itemCount);
            currentScript2[group] = (short) cellData[group].length;
        }
        currentScript = cellData;
        for (int group = 0; group < cellData.length; group++) {
            for (int j = 0; j < cellData[group].length; j++) {
                total++;
            }
        }
        // One flag for each listed item across all four groups.
        dirtyRows = new boolean[total];
    }

    public static void loadPageData(int page, boolean init, boolean preload, int cacheIdx) {
        // Reloading a page that is still loaded drops its old records first, without releasing
        // their sprites.
        if (null != entityData[page]) {
            unloadPage(page, false);
        }
        if (true == init) {
            GameState.openResource(resourcePath);
        }
        byte[] bytes = TextFormat.loadPageBytes(page);
        int idx = 0;
        int cnt = 0;
        // each record: 6 header bytes, a value count, then that many shorts
        while (idx < bytes.length) {
            idx += 6;
            // The count byte is a number of shorts, so it is doubled to get the byte length; a
            // count of 3 skips 6 bytes and the whole record spans 6 + 1 + 6 = 13 bytes.
            int len = (bytes[idx++] & 0xff) << 1;
            idx += len;
            cnt++;
        }
        int idx2 = 0;
        entityData[page] = new short[cnt][];
        for (int entry = 0; entry < cnt; entry++) {
            int cnt2 = entry;
            int idxx = idx2;
            byte[] source = bytes;
            if (bytes == null) {
                idx2 = idxx;
            } else {
                if (null != entityData[page][cnt2]) {
                    entityData[page][cnt2] = null;
                }
                int type = TextFormat.readByte(source, idxx) & 0xff;
                idxx++;
                short x = TextFormat.readShort(source, idxx);
                idxx += 2;
                short y = TextFormat.readShort(source, idxx);
                idxx += 2;
                byte flag = TextFormat.readByte(source, idxx);
                idxx++;
                int size = source[idxx++] & 0xff;
                // Slots 0 to 4 hold the header (type, x, y, flag, value count) and the values
                // start at slot 5, so a record with 3 values becomes a 8-entry array.
                entityData[page][cnt2] = new short[size + 5];
                entityData[page][cnt2][0] = (short) type;
                entityData[page][cnt2][1] = x;
                entityData[page][cnt2][2] = y;
                entityData[page][cnt2][3] = (short) flag;
                entityData[page][cnt2][4] = (short) size;
                idx2 = idxx;
            }
            short count = entityData[page][entry][4];
            for (int i = 0; i < count; i++) {
                entityData[page][entry][i + 5] = TextFormat.readShort(bytes, idx2);
                idx2 += 2;
            }
        }
        // Preloading reads from the first entry with no per-call limit.
        if (true == preload) {
            loadEntries(page, cacheIdx, -1);
        }
        if (true == init) {
            GameState.closeResource();
        }
    }

    public static boolean loadEntries(int page, int je, int begin) {
        if (null == entityData[page]) {
            return true;
        }
        int start = begin;
        if (start == -1) {
            start = 0;
        }
        int loaded = 0;
        System.gc();
        int loadSize = Tables.data[11][page];
        int i;
        for (i = start; i < entityData[page].length; i++) {
            switch (entityData[page][i][0]) {
                case 27:
                    // Only slots below 43 get sprites. A negative field 8 shares column 0 of the
                    // slot. Otherwise the entry takes the next free column from attrData, up to 20
                    // columns, and field 6 records which column it got.
                    if (entityData[page][i][5] < 43) {
                        if (entityData[page][i][8] < 0) {
                            entityData[page][i][6] = 0;
                            if (null == sprites[entityData[page][i][5]][0]) {
                                sprites[entityData[page][i][5]][0] = GameState.createSprite(entityData[page][i][0], entityData[page][i][5], loadSize);
                                loaded++;
                            }
                        } else if (attrData[entityData[page][i][5]] < 20) {
                            entityData[page][i][6] = attrData[entityData[page][i][5]]++;
                            if (null == sprites[entityData[page][i][5]][entityData[page][i][6]]) {
                                sprites[entityData[page][i][5]][entityData[page][i][6]] = GameState.createSprite(entityData[page][i][0], entityData[page][i][5], loadSize);
                                if (entityData[page][i][7] < 0) {
                                    sprites[entityData[page][i][5]][entityData[page][i][6]].setAnimation(entityData[page][i][8], -1);
                                }
                                loaded++;
                            }
                        }
                        // mapData counts every entry that refers to the slot, including those that
                        // reused an existing sprite; releasePage and releaseEntry count it back
                        // down and free column 0 at zero.
                        mapData[entityData[page][i][5]]++;
                    }
                    break;
                case 28:
                    if (entityData[page][i][5] < 43) {
                        if (entityData[page][i][8] < 0) {
                            entityData[page][i][6] = 0;
                            if (null == sprites[entityData[page][i][5]][0]) {
                                // Type 28 entries use the same sprite kind as type 27.
                                sprites[entityData[page][i][5]][0] = GameState.createSprite(27, entityData[page][i][5], loadSize);
                                loaded++;
                            }
                        } else if (attrData[entityData[page][i][5]] < 20) {
                            entityData[page][i][6] = attrData[entityData[page][i][5]]++;
                            if (null == sprites[entityData[page][i][5]][entityData[page][i][6]]) {
                                sprites[entityData[page][i][5]][entityData[page][i][6]] = GameState.createSprite(27, entityData[page][i][5], loadSize);
                                if (entityData[page][i][7] < 0) {
                                    sprites[entityData[page][i][5]][entityData[page][i][6]].setAnimation(entityData[page][i][8], -1);
                                }
                                loaded++;
                            }
                        }
                        mapData[entityData[page][i][5]]++;
                    }
                    break;
                default:
                    break;
            }
            // incremental loading: stop after a few sprites and remember where to resume
            if (begin != -1 && loaded >= 5) {
                GameState.resumeIndex = i + 1;
                break;
            }
        }
        // If the break fell on the last entry, i is length - 1 and false is returned; the next
        // call starts at length, runs no iterations, and returns true.
        if (i == entityData[page].length) {
            GameState.resumeIndex = 0;
            return true;
        }
        return false;
    }

    public static boolean loadEntriesFrom(int page, int je) {
        return loadEntries(page, je, -1);
    }

    public static Sprite getEntry(int slotIdx) {
        if (slotIdx < 0 || slotIdx >= 84) {
            return null;
        }
        if (null == sprites[slotIdx][0]) {
            // This lazily created shared sprite counts one reference only when it is created, not
            // on every call.
            sprites[slotIdx][0] = GameState.createSprite(27, slotIdx, 1);
            mapData[slotIdx]++;
        }
        return sprites[slotIdx][0];
    }

    public static void unloadPage(int page, boolean releaseRefs) {
        // releasePage reads the page's records, so it must run before they are cleared below.
        if (true == releaseRefs) {
            releasePage(page);
        }
        for (int i = 0; i < entityData[page].length; i++) {
            if (null != entityData[page][i]) {
                entityData[page][i] = null;
            }
            entityData[page][i] = null;
        }
        entityData[page] = null;
    }

    public static void releasePage(int start) {
        if (null == entityData[start]) {
            return;
        }
        // Only pages 0, 15 and 37 give sprites back; for every other page this returns without
        // touching the counts.
        if (start != 0 && start != 37 && start != 15) {
            return;
        }
        for (int i = 0; i < entityData[start].length; i++) {
            switch (entityData[start][i][0]) {
                case 27:
                case 28:
                    if (entityData[start][i][5] < 43) {
                        // Slots 21 to 35 are never released here.
                        if (entityData[start][i][5] < 21 || entityData[start][i][5] > 35) {
                            if (null != sprites[entityData[start][i][5]][entityData[start][i][6]]) {
                                // Only per-entry columns (field 8 not negative) are freed and give
                                // their column back to attrData; the shared column 0 is freed only
                                // when the slot's reference count drops to zero.
                                if (entityData[start][i][8] >= 0) {
                                    GameState.releaseSprite(sprites[entityData[start][i][5]][entityData[start][i][6]]);
                                    sprites[entityData[start][i][5]][entityData[start][i][6]] = null;
                                    attrData[entityData[start][i][5]]--;
                                }
                                mapData[entityData[start][i][5]]--;
                                if (mapData[entityData[start][i][5]] <= 0) {
                                    GameState.releaseSprite(sprites[entityData[start][i][5]][0]);
                                    sprites[entityData[start][i][5]][0] = null;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        System.gc();
    }

    public static void releaseEntry(int idx) {
        if (idx < 0 || idx >= 84) {
            return;
        }
        if (null != sprites[idx][0]) {
            // Only a slot with a shared sprite is counted down; at zero or below, the sprite is
            // released.
            mapData[idx]--;
            if (mapData[idx] <= 0) {
                GameState.releaseSprite(sprites[idx][0]);
                sprites[idx][0] = null;
            }
        }
    }

    public static void startQueue(int n, int r) {
        if (n == 0) {
            return;
        }
        // A mode of 0 is ignored and leaves any earlier queue state in place.
        filterMode = n;
        filterCode = r;
        filterCount = 0;
    }

    public static void enqueue(int n, int r) {
        // At most 15 pairs are kept; further ones, or any while no queue is started, are dropped.
        // cellTable needs at least 15 rows of 2.
        if (filterMode == 0 || filterCount >= 15) {
            return;
        }
        cellTable[filterCount][0] = n;
        cellTable[filterCount][1] = r;
        filterCount++;
    }

    public static void clearQueue() {
        // With mode 0, enqueue ignores everything until startQueue is called again.
        filterMode = 0;
        filterCode = -1;
        filterCount = 0;
    }
}
