import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so the shop, limit, bonus and detail screens share one scroll position, one
 * category and one set of scratch buffers. A buffer's contents last only until the next element is
 * drawn.
 */
public class SpriteDraw {
    private static short[] discountPriceLayout;
    private static short[][][] iconLayouts;
    private static short[] discountIconLayout;
    public static Sprite[][] itemSprites;
    private static short[] auxLayout;
    private static int stateValue;
    private static boolean highlightVisible;
    private static int listScroll;
    private static int category;
    private static int scroll;
    private static int rowOffsetY;
    private static short[][] itemDetails;
    private static short[][] categoryItems;
    public static boolean[] flags;
    private static int selectedIndex;
    private static boolean markerEnabled;
    private static int markerIndex;
    private static boolean showPrice;
    private static int detailMode;
    private static int detailItem;
    private static short[] textBuffer;
    private static short[] iconBuffer;
    private static short[] messageBuffer;
    public static boolean visible;
    public static final int[] valueTable;
    static long timer;
    static int maxScroll;
    private static String[] strings;

    public static void updateMaxScroll() {
        // Leaves room for four rows. For example, 10 items give a max scroll of 6, and fewer than
        // 4 items give 0.
        maxScroll = ItemData.itemCount - 4;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
    }

    /**
     * Draws the text chosen by S[11]: one of the two amounts, a current/max pair, a row's value, a
     * row's discount price, or the selected row's frame. A null entry draws nothing.
     */
    private static void drawShopText(Graphics g, int x, int y, int z, short[] S) {
        if (S == null) {
            return;
        }
        // Any exception while drawing is swallowed, so a faulty layout entry draws no text this
        // frame.
        try {
            switch (S[11]) {
                case 0:
                    drawLabel(g, x, y, z, S, TextFormat.format(GameState.primaryAmount, GameState.numberFormat));
                    break;
                case 1:
                    drawLabel(g, x, y, z, S, TextFormat.format(GameState.secondaryAmount, GameState.numberFormat));
                    break;
                case 2:
                    drawLabel(g, x, y, z, S, new StringBuffer().append(TextFormat.format(GameState.currentAmount, GameState.numberFormat)).append("/").append(TextFormat.format(GameState.maxAmount, GameState.numberFormat)).toString());
                    break;
                case 3: {
                    int i;

                    // S[13] is the visible row slot, and adding scroll gives the index into the
                    // current category. For example, scroll 2 and slot 1 give item 3. Slots past
                    // the end of a short category draw nothing.
                    i = scroll + S[13];
                    if (i < categoryItems[category].length) {
                        int action = Game.getItemValue(categoryItems[category][i], 6);
                        // Writing into the textBuffer copy leaves S untouched, so the override of
                        // field 8 does not carry over to later rows or frames.
                        TextFormat.copy(S, 0, textBuffer, 0, S.length);
                        textBuffer[8] = 3;

                        if (action != 0) {
                            // In stages 75 and 76, a value of exactly 1000 shows text 7289 instead
                            // of the number. This is the same text that a value of 0 gets.
                            if (GameState.stage != 75 && GameState.stage != 76 || action != 1000) {
                                drawLabel(g, x, y + rowOffsetY, z, textBuffer, TextFormat.format(action, GameState.numberFormat));
                            } else {
                                drawLabel(g, x, y + rowOffsetY, z, textBuffer, GameState.getText(7289));
                            }
                        } else {
                            drawLabel(g, x, y + rowOffsetY, z, textBuffer, GameState.getText(7289));
                        }
                    }
                    break;
                }
                case 4: {
                    int i;
                    if ((i = scroll + S[13]) >= categoryItems[category].length) {
                        break;
                    }
                    // The discount price shows only when item value 25 is non-zero and the
                    // matching itemDetails entry passes isSpecialItem. The discount icon in
                    // drawShopElement entry 22 uses the same checks, so change them together.
                    if (0 == Game.getItemValue(categoryItems[category][i], 25)) {
                        break;
                    }
                    if (false == isSpecialItem(itemDetails[category][i])) {
                        break;
                    }
                    if (i < categoryItems[category].length) {
                        TextFormat.copy(S, 0, textBuffer, 0, S.length);
                        // The row offset is added to field 1 of the copied layout rather than to
                        // y, together with discountPriceLayout[0]. Field 2 takes
                        // discountPriceLayout[1].
                        textBuffer[1] += rowOffsetY + discountPriceLayout[0];
                        textBuffer[2] += discountPriceLayout[1];
                        TextFormat.copy(discountPriceLayout, 2, textBuffer, 5, 6);
                        int price = Game.getItemValue(itemDetails[category][i], 23);
                        drawLabel(g, x, y, z, textBuffer, TextFormat.format(price, GameState.numberFormat));
                    }
                    break;
                }
                case 5: {
                    int i;

                    i = scroll + S[13];
                    // Only the selected row gets a frame. Category 3 never gets one, and special
                    // items are skipped.
                    if (i != selectedIndex) {
                        break;
                    }
                    if (i < categoryItems[category].length) {
                        switch (category) {
                            case 3:
                                break;
                            default:
                                if (false == isSpecialItem(categoryItems[category][i])) {
                                    drawItemFrame(g, x, y, z, S, 10, categoryItems[category][i]);
                                }
                                break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Draws one shop layout entry, using S[5] and S[7] to decide whether it appears for the
     * current scroll, category and selection. List rows are shifted by rowOffsetY, while tabs and
     * arrows stay at y.
     */
    private static void drawShopElement(Graphics g, int x, int y, int z, short[] S, int type) {
        int i;

        if (S == null) {
            return;
        }
        // these rows show the sprite of the listed item
        if (type == 11 || type == 19 || type == 27) {
            // In this method S[16] is the row slot, where drawShopText uses S[13].
            i = scroll + S[16];
            if (i < categoryItems[category].length) {
                int index = spriteIndexOf(categoryItems[category][i]);
                // Both branches set fields 5 and 7 of the entry through setLayoutValue, so
                // whichever branch ran last decides them. Without a loaded sprite the plain
                // element is drawn instead.
                if (null == itemSprites[index][0]) {
                    setLayoutValue(x, type, 5, 4);
                    setLayoutValue(x, type, 7, -1);
                    setLayoutValue(x, type, 8, 0);
                    drawElement(g, x, y + rowOffsetY, z, S);
                } else {
                    setLayoutValue(x, type, 5, index);
                    setLayoutValue(x, type, 7, 0);
                    drawSprite(g, x, y + rowOffsetY, z, S, index, 0, -1);
                }
            }
        } else {
            switch (S[5]) {
                case 1:
                    if (2 != S[7]) {
                        drawElement(g, x, y, z, S);
                    } else {
                        drawFrame(g, x, y, z, S, 12);
                    }
                    break;
                case 4:
                    switch (S[7]) {
                        case 0:
                            // The first row slot clears the whole 320x240 area. This relies on
                            // slot 0 being drawn before the other rows.
                            if (0 == S[16]) {
                                TextFormat.fillBox(g, 0, 0, 320, 240, true);
                            }
                            if (scroll + S[16] < categoryItems[category].length) {
                                drawElement(g, x, y + rowOffsetY, z, S);
                            }
                            break;
                        case 2:
                            if (scroll + S[16] == selectedIndex) {
                                drawElement(g, x, y + rowOffsetY, z, S);
                            }
                            break;
                        case 3:
                            if ((i = scroll + S[16]) < categoryItems[category].length && i != selectedIndex) {
                                // Item id 200 never gets this element, and the selected row is
                                // left to entry 2.
                                if (200 == categoryItems[category][i]) {
                                    break;
                                }
                                drawElement(g, x, y + rowOffsetY, z, S);
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            // Tab entries 5 to 12 carry their category number in S[16]. The active
                            // tab is drawn as frame S[7] + 8, so entry 5 uses frame 13.
                            if (category == S[16]) {
                                drawFrame(g, x, y, z, S, S[7] + 8);
                            } else {
                                drawElement(g, x, y, z, S);
                            }
                            break;
                        case 21:
                            break;
                        case 22:
                            try {
                                if ((i = scroll + S[16]) >= categoryItems[category].length) {
                                    break;
                                }
                                if (0 == Game.getItemValue(categoryItems[category][i], 25)) {
                                    break;
                                }
                                if (false == isSpecialItem(itemDetails[category][i])) {
                                    break;
                                }
                                TextFormat.copy(S, 0, iconBuffer, 0, S.length);
                                iconBuffer[1] += rowOffsetY + discountIconLayout[0];
                                iconBuffer[2] += discountIconLayout[1];
                                iconBuffer[7] = discountIconLayout[2];
                                drawElement(g, x, y, z, iconBuffer);
                            } catch (Exception err) {
                            }
                            break;
                        case 25:
                            if ((i = scroll + S[16]) < categoryItems[category].length) {
                            } else {
                                break;
                            }
                            if (200 != categoryItems[category][i]) {
                                // In limited mode from stage 75 on, the top visible slot skips
                                // this element. Item 200 never gets it.
                                if (GameState.limitedMode && GameState.stage >= 75 && S[16] == 0) {
                                } else {
                                    drawElement(g, x, y + rowOffsetY, z, S);
                                }
                            }
                            break;
                        case 26:
                            if (scroll + S[16] < categoryItems[category].length) {
                                drawElement(g, x, y + rowOffsetY, z, S);
                            }
                            break;
                        case 41:
                            if ((i = scroll + S[16]) >= categoryItems[category].length) {
                                break;
                            }
                            // This is drawn at y without rowOffsetY. It appears only while both
                            // markerEnabled and highlightVisible are set and the row holds
                            // markerIndex.
                            if (true == markerEnabled && true == highlightVisible && i == markerIndex) {
                                drawElement(g, x, y, z, S);
                            }
                            break;
                        case 66:
                        case 67:
                        case 70:
                            if ((i = scroll + S[16]) < categoryItems[category].length) {
                                int armorType = Game.getItemValue(categoryItems[category][i], 32);
                                if (category == 3 || category == 2 || armorType == 0) {
                                    break;
                                }
                                // Armor types 1 to 3 pick element 66, types 4 to 6 pick 70, and
                                // any other non-zero type picks 67. Type 0 and categories 2 and 3
                                // draw nothing. Field 7 is rewritten even when the selected row is
                                // then skipped. drawDetailPanel slot 2 uses the same mapping.
                                if (armorType == 1 || armorType == 2 || armorType == 3) {
                                    setLayoutValue(x, type, 7, 66);
                                } else if (armorType == 4 || armorType == 5 || armorType == 6) {
                                    setLayoutValue(x, type, 7, 70);
                                } else {
                                    setLayoutValue(x, type, 7, 67);
                                }
                                if (i != selectedIndex) {
                                    drawElement(g, x, y + rowOffsetY, z, S);
                                }
                            }
                            break;
                        case 42: {
                            if ((i = scroll + S[16]) < categoryItems[category].length) {
                            } else {
                                break;
                            }
                            short id = categoryItems[category][i];
                            // Category 3 rows and special items get no element 42, and the
                            // selected row is skipped.
                            if (category == 3 || isSpecialItem(id)) {
                                break;
                            }
                            if (i != selectedIndex) {
                                drawElement(g, x, y + rowOffsetY, z, S);
                            }
                            break;
                        }
                        default:
                            drawElement(g, x, y, z, S);
                            break;
                    }
                    break;
                case 38:
                    switch (S[7]) {
                        case 10:
                            // The up frame needs scroll above 0.
                            if (scroll > 0) {
                                drawFrame(g, x, y, z, S, 8);
                            }
                            break;
                        case 11:
                            // The down frame shows while an item exists past index scroll + 3.
                            // With 6 items it shows for scroll 0 to 2.
                            if (scroll + 3 < categoryItems[category].length) {
                                drawFrame(g, x, y, z, S, 9);
                            }
                            break;
                        default:
                            drawElement(g, x, y, z, S);
                            break;
                    }
                    break;
                default:
                    drawElement(g, x, y, z, S);
                    break;
            }
        }
    }

    /**
     * Only S[5] values 4, 38 and 41 are drawn, and everything else is ignored. Nothing here
     * catches exceptions.
     */
    public static void drawBonusElement(Graphics g, int x, int y, int z, short[] S) {
        switch (S[5]) {
            case 4:
            case 38:
            case 41:
                switch (S[7]) {
                    // Entries 24 and 119 swap with each other. When state is not 1,
                    // setLayoutValue(43, 2, ...) turns the entry into 38/119 and nothing is drawn
                    // this frame. Case 119 turns it back once state is 1.
                    case 24:
                        if (Game.current.state == 1) {
                        } else {
                            setLayoutValue(43, 2, 5, 38);
                            setLayoutValue(43, 2, 7, 119);
                            break;
                        }
                        drawElement(g, x, y, z, S);
                        break;
                    case 53: {
                        int status = Game.current.state;
                        // Entry 53 shows only in states 0 and 1.
                        if (status == 0 || status == 1) {
                        } else {
                            break;
                        }
                        drawElement(g, x, y, z, S);
                        break;
                    }
                    case 76:
                        // Game.current must be a ShopItem while bonusActive is set, or this cast
                        // throws. The frame shows only while count is below 2.
                        if (GameState.bonusActive && ((ShopItem) Game.current).count < 2) {
                        } else {
                            break;
                        }
                        drawFrame(g, x, y, z, S, 76);
                        break;
                    case 119: {
                        int status = Game.current.state;
                        // States other than 0 and 1 leave the entry as 119 and draw nothing.
                        if (status == 0) {
                        } else {
                            if (status == 1) {
                                setLayoutValue(43, 2, 5, 4);
                                setLayoutValue(43, 2, 7, 24);
                            }
                            break;
                        }
                        drawElement(g, x, y, z, S);
                        break;
                    }
                    default:
                        drawElement(g, x, y, z, S);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the limit list and its page and scroll arrows from listScroll, GameState.page and the
     * ItemData counters.
     */
    private static void drawLimitElement(Graphics g, int x, int y, int z, short[] S) {
        switch (S[5]) {
            case 1:
                switch (S[7]) {
                    case 21: {
                        // ItemData.order maps the visible slot to a counter index, and listScroll
                        // + S[16] must lie inside order. Indexes at or past counters.length draw
                        // nothing.
                        int i = listScroll + S[16];
                        int index = ItemData.order[i];
                        if (index < ItemData.counters.length) {
                            int limit;
                            // Counter field 1 picks the limit column: type 0 uses limits[0], type
                            // 1 uses limits[2], and anything else uses limits[4].
                            if (ItemData.counters[index][1] == 0) {
                                limit = ItemData.limits[index][0];
                            } else if (ItemData.counters[index][1] == 1) {
                                limit = ItemData.limits[index][2];
                            } else {
                                limit = ItemData.limits[index][4];
                            }
                            // This is drawn while the counter has a non-zero limit and its type is
                            // below 3.
                            if (ItemData.counters[index][1] < 3 && limit != 0) {
                                drawElement(g, x, y, z, S);
                            }
                        }
                        break;
                    }
                    default:
                        drawElement(g, x, y, z, S);
                        break;
                }
                break;
            case 4:
                switch (S[7]) {
                    case 2:
                        drawElement(g, x, y, z, S);
                        break;
                    default:
                        drawElement(g, x, y, z, S);
                        break;
                }
                break;
            case 38:
                switch (S[7]) {
                    case 10:
                        if (listScroll > 0) {
                            drawFrame(g, x, y, z, S, 8);
                        } else {
                            drawElement(g, x, y, z, S);
                        }
                        break;
                    case 11:
                        // The down frame shows up to listScroll 16, because the bound 17 is fixed
                        // rather than taken from the list length.
                        if (listScroll < 17) {
                            drawFrame(g, x, y, z, S, 9);
                        } else {
                            drawElement(g, x, y, z, S);
                        }
                        break;
                    case 109:
                        // The next-page frame shows on every page but the last, for example pages
                        // 0 and 1 of 3.
                        if (GameState.page < GameState.pageCount - 1) {
                            drawFrame(g, x, y, z, S, 107);
                        } else {
                            drawElement(g, x, y, z, S);
                        }
                        break;
                    case 110:
                        if (GameState.page > 0) {
                            drawFrame(g, x, y, z, S, 108);
                        } else {
                            drawElement(g, x, y, z, S);
                        }
                        break;
                    default:
                        drawElement(g, x, y, z, S);
                        break;
                }
                break;
            case 41:
                switch (S[7]) {
                    case 32: {
                        int i = listScroll + S[16];
                        int index = ItemData.order[i];
                        if (index >= ItemData.counters.length) {
                            break;
                        }
                        int limit;
                        if (ItemData.counters[index][1] == 0) {
                            limit = ItemData.limits[index][0];
                        } else if (ItemData.counters[index][1] == 1) {
                            limit = ItemData.limits[index][2];
                        } else {
                            limit = ItemData.limits[index][4];
                        }
                        int count = ItemData.counters[index][0];
                        int countType = ItemData.counters[index][1];
                        // A limit counts as reached when count is at or above a positive limit,
                        // for example count 5 with limit 5. A limit of 0 or a type of 3 or more
                        // never counts as reached.
                        if (count >= limit && limit > 0 && countType < 3) {
                            drawElement(g, x, y, z, S);
                        }
                        break;
                    }
                    default:
                        drawElement(g, x, y, z, S);
                        break;
                }
                break;
            default:
                drawElement(g, x, y, z, S);
                break;
        }
    }

    /**
     * Returns true as soon as any counter has reached its limit, using the same column choice and
     * rule as entry 32 of drawLimitElement. An empty counters array gives false.
     */
    private static boolean hasReachedLimit() {
        for (int i = 0; i < ItemData.counters.length; i++) {
            if (i < ItemData.counters.length) {
                int limit;
                if (ItemData.counters[i][1] == 0) {
                    limit = ItemData.limits[i][0];
                } else if (ItemData.counters[i][1] == 1) {
                    limit = ItemData.limits[i][2];
                } else {
                    limit = ItemData.limits[i][4];
                }
                int count = ItemData.counters[i][0];
                int countType = ItemData.counters[i][1];
                if (count >= limit && limit > 0 && countType < 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the detail panel for detailItem, with field 0 of each entry picking its kind. Kinds
     * other than 23, 24, 25, 27 and 28 are skipped.
     */
    private static void drawDetailPanel(Graphics g, int x, int y, int z, short[][] S2) {
        if (S2 == null) {
            return;
        }
        // Nothing is drawn while visible is false.
        if (false == visible) {
            return;
        }
        // One exception ends the whole loop, so the entries after a failing one are not drawn this
        // frame.
        try {
            for (int i = 0; i < S2.length; i++) {
                switch (S2[i][0]) {
                    case 23:
                        drawHeader(g, x, y, z, S2[i]);
                        break;
                    case 24: {
                        String msg = itemName(detailItem);
                        drawValueText(g, x, y, z, S2[i], msg);
                        break;
                    }
                    case 25: {
                        short[] S = S2[i];
                        if (S != null) {
                            try {
                                switch (S[11]) {
                                    case 1:
                                        switch (detailMode) {
                                            // Mode 4 is drawn with the mode 2 frame.
                                            case 4:
                                                drawItemFrame(g, x, y, z, S, 2, detailItem);
                                                break;
                                            default:
                                                drawItemFrame(g, x, y, z, S, detailMode, detailItem);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception err) {
                            }
                        }
                        break;
                    }
                    case 27: {
                        short[] S = S2[i];
                        if (S == null) {
                            break;
                        }
                        switch (S[5]) {
                            case 4:
                                switch (S[7]) {
                                    case -1: {
                                        // A negative S[8] draws nothing, and only frame 0 is
                                        // handled.
                                        if (S[8] < 0) {
                                            break;
                                        }
                                        int frame = S[8];
                                        switch (frame) {
                                            case 0: {
                                                int index = spriteIndexOf(detailItem);
                                                if (null == itemSprites[index][0]) {
                                                    drawElement(g, x, y, z, S);
                                                } else {
                                                    drawSprite(g, x, y, z, S, index, 0, -1);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 21: {
                                        int mode = detailMode;
                                        int armorType = Game.getItemValue(detailItem, 32);
                                        try {
                                            for (int slot = 0; slot < iconLayouts[0].length; slot++) {
                                                // iconBuffer is refilled from S for every slot, so
                                                // the offsets added below do not pile up across
                                                // slots.
                                                TextFormat.copy(S, 0, iconBuffer, 0, S.length);
                                                // Slot 1 gets an extra 4 in field 1 and slot 2 an
                                                // extra 2, on top of the iconLayouts offsets.
                                                if (slot == 1) {
                                                    iconBuffer[1] += 4 + iconLayouts[0][slot][0];
                                                } else if (slot == 2) {
                                                    iconBuffer[1] += 2 + iconLayouts[0][slot][0];
                                                } else {
                                                    iconBuffer[1] += 0 + iconLayouts[0][slot][0];
                                                }
                                                iconBuffer[2] += iconLayouts[0][slot][1];
                                                // Slot 0 shows the mode: 0 gives 21, 1 gives 24, 2
                                                // gives 52, and anything else gives 27.
                                                if (slot == 0) {
                                                    if (mode == 0) {
                                                        iconBuffer[7] = 21;
                                                    } else if (mode == 1) {
                                                        iconBuffer[7] = 24;
                                                    } else if (mode == 2) {
                                                        iconBuffer[7] = 52;
                                                    } else {
                                                        iconBuffer[7] = 27;
                                                    }
                                                } else if (slot == 2) {
                                                    // Slot 2 shows the armor type: 0 gives 52, types 1
                                                    // to 3 give 66, types 4 to 6 give 70, and others
                                                    // give 67.
                                                    if (armorType == 0) {
                                                        iconBuffer[7] = 52;
                                                    } else if (armorType != 1 && armorType != 2 && armorType != 3) {
                                                        if (armorType != 4 && armorType != 5 && armorType != 6) {
                                                            iconBuffer[7] = 67;
                                                        } else {
                                                            iconBuffer[7] = 70;
                                                        }
                                                    } else {
                                                        iconBuffer[7] = 66;
                                                    }
                                                } else {
                                                    iconBuffer[7] = iconLayouts[0][slot][2];
                                                }
                                                // Mode 3 overrides every slot with element 52.
                                                if (mode == 3) {
                                                    iconBuffer[7] = 52;
                                                }
                                                // Icons are drawn at y + 3 and z - 3.
                                                drawElement(g, x, y + 3, z - 3, iconBuffer);
                                            }
                                        } catch (Exception err) {
                                        }
                                        break;
                                    }
                                    case 26:
                                        drawElement(g, x, y, z, S);
                                        break;
                                    case 43:
                                    case 64:
                                    case 71:
                                        drawElement(g, x, y, z, S);
                                        break;
                                    default:
                                        drawElement(g, x, y, z, S);
                                        break;
                                }
                                break;
                            default:
                                drawElement(g, x, y, z, S);
                                break;
                        }
                        break;
                    }
                    case 28:
                        // Only entries whose field 7 equals 4 are drawn.
                        if (4 != S2[i][7]) {
                            break;
                        }
                        if (true == showPrice) {
                            // An item whose value 6 is 0 shows text 7388 instead of a price.
                            if (Game.getItemValue(detailItem, 6) == 0) {
                                drawSpriteLabel(g, x, y, z, S2[i], -1, -1, -1, GameState.getText(7388));
                            } else {
                                drawPriceTag(g, x, y, z, S2[i]);
                            }
                        } else {
                            // Field 24 is set on the messageBuffer copy, so S2[i] keeps its own
                            // value. S2[i] needs at least 25 fields.
                            TextFormat.copy(S2[i], 0, messageBuffer, 0, S2[i].length);
                            messageBuffer[24] = 7395;
                            drawPriceTag(g, x, y, z, messageBuffer);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception err) {
        }
    }
}
