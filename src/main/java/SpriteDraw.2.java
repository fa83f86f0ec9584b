import javax.microedition.lcdui.Graphics;

public class SpriteDraw {

    static boolean enabled = false;
    static boolean dialogOpen = false;
    private static int pendingCost = 0;

    private static short[][][] frameData;

    public static int cursor;

    private static short[][][] entityData;

    public static int[] clipRect;

    private static int accumulator;

    private static int accumStep;

    private static int rowBase;

    private static int columnBase;

    private static short[][] currentScript;

    public static short[] currentScript2;

    private static int scrollOffset;

    public static int cursorIndex;

    private static int lastUpdate;

    private static int pauseStart;

    private static short[] clickScript;

    public static boolean changed;

    private static String[] messages;

    public static boolean hideSlots;
    public static String statusText;

    public static int cameraY;

    private static boolean handleActions(int x, int y, int frameIndex, short[][] row, int col, boolean click) {

        for (int i = row.length - 1; i >= 0; i--) {
            switch (row[i][0]) {

                case 0x17:
                    if (true == isHitFlag10(x, y, frameIndex, row[i], col)) {
                        if (!click) {
                            return true;
                        }

                        return true;
                    }
                    break;
                case 0x18:
                    if (true == isHitFlag12(x, y, frameIndex, row[i], col)) {
                        if (!click) {
                        } else {
                        }
                        return true;
                    }
                    break;
                case 0x1b:
                    boolean flag = false;
                    if ((row[i] != null) && (38 == row[i][5] || 41 == row[i][5])) {
                        switch (Game.currentState) {
                            case 32:
                                if (i == 1) {
                                    if (true == checkHit(x, y, frameIndex, row[i], col, true)) {
                                        if (!click) {
                                        } else {
                                            Game.savePreviousState(Game.currentState);
                                            Game.setState(17, false);
                                            rowBase = 0;
                                            Game.playSound(9);
                                        }
                                        flag = true;
                                    }
                                } else if (i == 2) {                            // left selector
                                    if (true == checkHit(x, y, frameIndex, row[i], col, true)) {
                                        if (click && rowBase > 0) {
                                            Game.playSound(8);
                                            rowBase--;
                                        }
                                        flag = true;
                                    }
                                } else if (i == 3) {                            // right selector
                                    if (true == checkHit(x, y, frameIndex, row[i], col, true)) {
                                        if (click && rowBase < 17) {
                                            Game.playSound(8);
                                            rowBase++;
                                        }
                                        flag = true;
                                    }
                                } else if (i == 10 || i == 19) {                // inventory slot
                                    int itemIdx = rowBase + row[i][16];
                                    int slotItemId = ItemData.slotItems[itemIdx];
                                    if (slotItemId < ItemData.upgradeState.length) {
                                        int cost;
                                        int gain;
                                        if (ItemData.upgradeState[slotItemId][1] == 0) {
                                            gain = ItemData.upgradeCosts[slotItemId][1];
                                            cost = ItemData.upgradeCosts[slotItemId][0];
                                        } else if (ItemData.upgradeState[slotItemId][1] == 1) {
                                            gain = ItemData.upgradeCosts[slotItemId][3];
                                            cost = ItemData.upgradeCosts[slotItemId][2];
                                        } else {
                                            gain = ItemData.upgradeCosts[slotItemId][5];
                                            cost = ItemData.upgradeCosts[slotItemId][4];
                                        }
                                        int have = ItemData.upgradeState[slotItemId][0];
                                        int level = ItemData.upgradeState[slotItemId][1];
                                        if (cost <= have && true == checkHit(x, y, frameIndex, row[i], col, true)) {
                                            if (!click) {
                                            } else if (have >= cost && cost > 0 && level < 3) {
                                                Game.playSound(6);
                                                ItemData.upgradeState[slotItemId][1]++;
                                                Game.money += gain;
                                                Game.addNotices(new int[][]{
                                                        {slotItemId, 2, gain, 0, 0, 0, 0},
                                                });
                                                Unit.current.playAnimation(3);
                                            }
                                            flag = true;
                                        }
                                    }
                                }
                                break;
                            case 33:
                                if (i == 5) {
                                    if (true == checkHit(x, y, frameIndex, row[i], col, true)) {
                                        if (!click) {
                                        } else {
                                            long battle_meter_max = Unit.current.timeTotal;
                                            long battle_meter_delta = Unit.current.timeTotal - Unit.current.timeUsed;
                                            int rate = Unit.getStat(Unit.current.type, 13);
                                            if (Game.tutorialActive && 204 == Unit.current.characterId) {
                                                rate = 1;
                                            }
                                            int chances = (int) battle_meter_delta / (int) (battle_meter_max / rate) + 1;
                                            if (!Game.tutorialActive && Game.money < chances && battle_meter_delta >= 30001) {
                                                Game.playSound(16);
                                                Game.savePreviousState(Game.currentState);
                                                Game.setState(24, false);
                                                cameraY = 5;
                                                statusText = Game.getText(7379);
                                                setMessageById(1, 7286);
                                            } else {
                                                Unit.current.skipRequested = true;
                                                Game.savePreviousState(Game.currentState);
                                                Game.setState(24, false);
                                                if (!Game.tutorialActive || (0 != Unit.current.characterId && 1 != Unit.current.characterId && 201 != Unit.current.characterId)) {
                                                    if (battle_meter_delta >= 30001) {
                                                        Game.money -= chances;
                                                    }
                                                    Game.playSound(15);
                                                }
                                            }
                                        }
                                        flag = true;
                                    }
                                }
                                break;
                        }
                    }
                    if (1 == (flag ? 1 : 0)) {
                        return true;
                    }
                    break;
            }
        }

        if (click && 33 == Game.currentState && !Game.tutorialActive) {
            endTurn();
        }

        return false;
    }

    public static void resetLevel() {
        setCell(39, 24, 7, 67);
        setCell(39, 25, 7, 67);
        setCell(39, 26, 7, 67);
        setCell(39, 27, 7, 67);
        setCell(57, 24, 7, 67);
        setCell(57, 25, 7, 67);
        setCell(57, 26, 7, 67);
        setCell(57, 27, 7, 67);
        Game.stageActive = false;
        Game.savePreviousState(Game.currentState);
        Game.setState(24, false);
        Game.scene.focus = null;
        Game.playSound(9);
    }

    private static void endTurn() {
        Game.savePreviousState(Game.currentState);
        Game.setState(24, false);
        Game.playSound(9);
        if (Game.tutorialActive && 16 == Game.getStep()) {
            Game.completeStep(16);
        }
    }

    static void setBoardEnabled(int hidden) {
        setCell(46, 2, 15, hidden);
        int show = 0 == hidden ? 1 : 0;
        setCell(46, 8, 5, ItemData.records[cursorIndex][8] / 9 + 21);
        setCell(46, 8, 7, ItemData.records[cursorIndex][8] % 9);
        setCell(46, 9, 5, ItemData.records[cursorIndex][10] / 9 + 21);
        setCell(46, 9, 7, ItemData.records[cursorIndex][10] % 9);
        setCell(46, 10, 5, ItemData.records[cursorIndex][8] / 9 + 21);
        setCell(46, 10, 7, ItemData.records[cursorIndex][8] % 9);
        setCell(46, 5, 15, show);
        setCell(46, 6, 15, show);
        setCell(46, 7, 15, show);
        setCell(46, 8, 18, show);
        setCell(46, 9, 18, show);
        setCell(46, 10, 18, show);
        setCell(46, 13, 18, 0);
        setCell(46, 13, 10, 0);
        setCell(46, 15, 18, 0);
        setCell(46, 14, 15, 0);
    }

    public static void updateButtons() {
        pendingCost = 0;
        int itemIndex = ItemData.records[cursorIndex][8];
        int requireStage = ItemData.records[cursorIndex][9];
        int itemIndex2 = ItemData.records[cursorIndex][10];
        int requireMastery = ItemData.records[cursorIndex][11];
        int stage2diff = ItemData.levels[itemIndex] - requireStage;
        if (stage2diff < 0) {
            stage2diff = -stage2diff;
        }
        int mastery2diff = ItemData.levels[itemIndex2] - requireMastery;
        if (mastery2diff < 0) {
            mastery2diff = -mastery2diff;
        }

        // cost of the levels still missing on the required items
        if (itemIndex != itemIndex2) {
            if (stage2diff > 0 && ItemData.levels[itemIndex] - requireStage < 0) {
                pendingCost += ItemData.records[itemIndex][23] * (requireStage - ItemData.levels[itemIndex]);
            }
            if (mastery2diff > 0 && ItemData.levels[itemIndex2] - requireMastery < 0) {
                pendingCost += ItemData.records[itemIndex2][23] * (requireMastery - ItemData.levels[itemIndex2]);
            }
        } else {
            pendingCost += ItemData.records[itemIndex][23] * (requireStage - ItemData.levels[itemIndex]);
        }

        if (cursorIndex < 0 || cursorIndex >= 9) {
            if (cursorIndex >= 9 && true == isVisited(cursorIndex)) {
                setCell(46, 8, 18, 1);
                setCell(46, 9, 18, 1);
                setCell(46, 10, 18, 0);
                setCell(46, 5, 15, 1);
                setCell(46, 6, 15, 1);
                setCell(46, 7, 15, 0);
                setCell(46, 13, 18, 1);
                setCell(46, 13, 10, 1);
                setCell(46, 15, 18, 1);
                setCell(46, 14, 15, 1);
            }
        } else {
            setCell(46, 8, 18, 0);
            setCell(46, 9, 18, 0);
            setCell(46, 10, 18, 0);
            setCell(46, 5, 15, 0);
            setCell(46, 6, 15, 0);
            setCell(46, 7, 15, 0);
            setCell(46, 13, 18, 0);
            setCell(46, 13, 10, 0);
            setCell(46, 15, 18, 0);
            setCell(46, 14, 15, 0);
        }
        if (itemIndex == itemIndex2 && cursorIndex >= 9 && true == isVisited(cursorIndex)) {
            setCell(46, 8, 18, 0);
            setCell(46, 9, 18, 0);
            setCell(46, 5, 15, 0);
            setCell(46, 6, 15, 0);
            setCell(46, 10, 18, 1);
            setCell(46, 7, 15, 1);
            if (ItemData.levels[itemIndex] < requireStage) {
                setCell(46, 13, 18, 1);
                setCell(46, 13, 10, 1);
                setCell(46, 15, 18, 1);
                setCell(46, 14, 15, 1);
            } else {
                setCell(46, 13, 18, 0);
                setCell(46, 13, 10, 0);
                setCell(46, 15, 18, 0);
                setCell(46, 14, 15, 0);
            }
        } else if (itemIndex != itemIndex2 && cursorIndex >= 9 && true == isVisited(cursorIndex)) {
            setCell(46, 8, 18, 1);
            setCell(46, 9, 18, 1);
            setCell(46, 5, 15, 1);
            setCell(46, 6, 15, 1);
            setCell(46, 10, 18, 0);
            setCell(46, 7, 15, 0);
            if (ItemData.levels[itemIndex] >= requireStage && ItemData.levels[itemIndex2] >= requireMastery) {
                setCell(46, 13, 18, 0);
                setCell(46, 13, 10, 0);
                setCell(46, 15, 18, 0);
                setCell(46, 14, 15, 0);
            } else {
                setCell(46, 13, 18, 1);
                setCell(46, 13, 10, 1);
                setCell(46, 15, 18, 1);
                setCell(46, 14, 15, 1);
            }
        }
        // pay button state depends on whether the player can afford the cost
        if (pendingCost <= Game.money && true == isVisited(cursorIndex)) {
            if (pendingCost != 0) {
                setCell(46, 13, 10, 1);
                setCell(46, 13, 9, 0);
                setCell(46, 13, 7, 47);
            }
        } else if (pendingCost > Game.money && true == isVisited(cursorIndex)) {
            setCell(46, 13, 10, 0);
            setCell(46, 13, 9, 1);
            setCell(46, 13, 7, 48);
        }

    }

    private static boolean handleMoveInput(int x, int y, int frameIndex, short[][] row, int col, boolean click) {
        boolean flag = false;

        if (true == hideSlots) {
            if (checkLevelTriggers(24, y, frameIndex, col, click) == 2) {
                changed = true;
            }
            return true;
        }

        for (int i = row.length - 1; i >= 0; i--) {
            switch (i) {

                case 16:
                    if (checkHit(x, y, frameIndex, row[i], col, true)) {
                        if (!click) {
                            flag = true;
                        } else {
                            enabled = false;
                            for (int j = 0; j < 9; j++) {
                                setCell(39, j + 13, 11, 0);
                                setCell(57, j + 13, 11, 0);
                            }
                            setCell(39, 1, 11, 0);
                            setCell(57, 1, 11, 0);
                            Game.playSound(9);
                            flag = true;
                        }
                        break;
                    }
                    break;
                case 13:
                    if (checkHit(x, y, frameIndex, row[i], col, true)) {
                        if (!click) {
                            flag = true;
                        } else {
                            int itemIndex = ItemData.records[cursorIndex][8];
                            int requiredMastery = ItemData.records[cursorIndex][9];
                            int itemIndex2 = ItemData.records[cursorIndex][10];
                            int requiredMastery2 = ItemData.records[cursorIndex][11];
                            int stage2diff = ItemData.levels[itemIndex] - requiredMastery;
                            if (stage2diff < 0) {
                                stage2diff = -stage2diff;
                            }
                            int mastery2diff = ItemData.levels[itemIndex2] - requiredMastery2;
                            if (mastery2diff < 0) {
                                mastery2diff = -mastery2diff;
                            }
                            if (Game.money < pendingCost) {
                                enabled = false;
                                for (int j = 0; j < 9; j++) {
                                    setCell(39, j + 13, 11, 0);
                                }
                                setCell(39, 1, 11, 0);
                                Game.savePreviousState(Game.currentState);
                                Game.setState(24, true);
                                statusText = Game.getText(7379);
                                setMessageById(1, 7286);
                                flag = true;
                                break;
                            } else {
                                // otherwise, they can afford it
                                if (itemIndex == itemIndex2) {
                                    if (stage2diff > 0) {
                                        ItemData.levels[itemIndex] += stage2diff;
                                        Game.levelsBought += stage2diff;
                                    }
                                } else if (itemIndex != itemIndex2) {
                                    if (stage2diff > 0 && ItemData.levels[itemIndex] - requiredMastery < 0) {
                                        ItemData.levels[itemIndex] += stage2diff;
                                        Game.levelsBought += stage2diff;
                                    }
                                    if (mastery2diff > 0 && ItemData.levels[itemIndex2] - requiredMastery2 < 0) {
                                        ItemData.levels[itemIndex2] += mastery2diff;
                                        Game.levelsBought += mastery2diff;
                                    }
                                }
                                setCell(46, 13, 10, 0);
                                setCell(46, 13, 9, 1);
                                setCell(46, 13, 7, 48);
                                Game.money -= pendingCost;
                                Game.playSound(15);
                                enabled = false;
                                for (int j = 0; j < 9; j++) {
                                    setCell(39, j + 13, 11, 0);
                                }
                                setCell(39, 1, 11, 0);
                                GameScreens.refreshEntry(cursorIndex);
                            }
                        }
                        flag = true;
                        break;
                    }
                default:
                    break;
            }
            if (flag) {
                return true;
            }
        }
        return false;
    }

    private static boolean handleSelectInput(int x, int y, int frameIndex, short[][] row, int col, boolean click) {
        boolean flag = false;
        if (true == hideSlots) {
            if (checkLevelTriggers(24, y, frameIndex, col, click) == 2) {
                changed = true;
                Game.needsRefresh = true;
            }
            return true;
        }
        for (int i = row.length - 1; i >= 0; i--) {
            switch (i) {
                case 5:
                    if (checkHitDefault(x, y, frameIndex, row[i], col)) {
                        if (!click) {
                            flag = true;
                        } else {
                            dialogOpen = false;
                            setCell(38, 51, 10, 1);
                            setCell(38, 51, 9, 0);
                            Game.playSound(10);
                            endTurn();
                            if (cursorIndex < 9) {
                                Character.startPosition = 0;
                                Unit.current = Game.scene.units[Unit.selectedIndex];
                                if (!Unit.current.unlocked) {
                                    statusText = Game.getText(7379);
                                    setMessageById(1, 7380);
                                } else {
                                    Game.centerView(Unit.current.posX - 160, Unit.current.posY - 120);
                                    Character.view.focus = Unit.current;
                                    setCell(39, 3, 11, ('\u1028'));
                                    for (int j = 0; j < 9; j++) {
                                        setCell(39, j + 13, 5, cursorIndex / 9 + 21);
                                    }
                                    Game.setState(31, true);
                                }
                            } else {
                                cursorIndex -= 9;
                                cursorIndex /= 5;
                                Unit.current = Game.scene.units[Unit.partyIndices[cursorIndex]];
                                // map the character id to its start position
                                if (406 == Unit.current.characterId) {
                                    Character.startPosition = 24;
                                } else if (407 == Unit.current.characterId) {
                                    Character.startPosition = 29;
                                } else if (408 == Unit.current.characterId) {
                                    Character.startPosition = 34;
                                } else if (400 == Unit.current.characterId) {
                                    Character.startPosition = 9;
                                } else if (401 == Unit.current.characterId) {
                                    Character.startPosition = 14;
                                } else if (402 == Unit.current.characterId) {
                                    Character.startPosition = 19;
                                }
                                if (!Unit.current.unlocked) {
                                    statusText = Game.getText(7379);
                                    setMessageById(1, 7380);
                                } else {
                                    Game.centerView(Unit.current.posX - 160, Unit.current.posY - 120);
                                    Character.view.focus = Unit.current;
                                    for (int j = 0; j < 5; j++) {
                                        int newPosition = (Character.startPosition + j) % 9;
                                        setCell(57, j + 13, 5, (Character.startPosition + j) / 9 + 21);
                                        setCell(57, j + 13, 7, newPosition);
                                    }
                                    Game.setState(45, true);
                                }
                            }
                        }
                        flag = true;
                        break;
                    }
                    break;
                case 8:
                    if (checkHit(x, y, frameIndex, row[i], col, true)) {
                        if (!click) {
                            flag = true;
                        } else {
                            dialogOpen = false;
                            Game.playSound(9);
                            setCell(38, 51, 10, 1);
                            setCell(38, 51, 9, 0);
                            if (Unit.partySize > 1) {
                                setCell(38, 18, 9, 0);
                                setCell(38, 19, 9, 0);
                            }
                        }
                        flag = true;
                        break;
                    }
                    break;
                default:
                    break;
            }

            if (flag) {
                return true;
            }

        }
        return false;
    }

    private static void drawElements(Graphics g, int x, int y, int frameIndex, short[][] row) {
        if (row == null) {
            return;
        }
        int itemIndex = ItemData.records[cursorIndex][8];
        int requiredMastery = ItemData.records[cursorIndex][9];
        int itemIndex2 = ItemData.records[cursorIndex][10];
        int requiredMastery2 = ItemData.records[cursorIndex][11];
        for (int i = 0; i < row.length; i++) {
            switch (row[i][0]) {
                case 0x17:
                    drawBlock(g, x, y, frameIndex, row[i]);
                    break;
                case 0x18:
                    if (row[i] == entityData[x][1]) {
                        drawItem(g, x, y, frameIndex, row[i], Game.getText(7305 + getDisplayIndex()));
                    } else {
                        drawItem(g, x, y, frameIndex, row[i], null);
                    }
                    break;
                case 0x19:
                    StringBuffer content = new StringBuffer();
                    if (row[i] == entityData[x][2]) {
                        content.append(Game.getText(7280) + " " + ItemData.records[cursorIndex][3]);
                    } else if (row[i] == entityData[x][4]) {
                        content.append(ItemData.levels[cursorIndex]);
                    } else if (row[i] == entityData[x][3]) {
                        int totalmin = ItemData.records[cursorIndex][13] / 1000;
                        if (totalmin < 60) {
                            content.append(totalmin + Game.getText(7601));
                        }
                        else if (totalmin >= 60 && totalmin % 60 == 0) {
                            content.append("" + (totalmin / 60) + Game.getText(7602));
                        } else if (totalmin >= 60 && totalmin % 60 != 0) {
                            content.append("" + (totalmin / 60) + Game.getText(7602) + ":" + (totalmin % 60) + Game.getText(7601));
                        }
                    } else if (row[i] == entityData[x][5]) {
                        content.append(ItemData.levels[itemIndex] + "/" + requiredMastery);
                    } else if (row[i] == entityData[x][6]) {
                        content.append(ItemData.levels[itemIndex2] + "/" + requiredMastery2);
                    } else if (row[i] == entityData[x][7]) {
                        content.append(ItemData.levels[itemIndex] + "/" + requiredMastery);
                    } else if (row[i] == entityData[x][14]) {
                        content.append(pendingCost);
                    } else {
                        content.append(" ");
                    }
                    drawIfEnabled(g, x, y, frameIndex, row[i], content.toString());
                    break;
                case 0x1b:
                    drawIconIfActive(g, x, y, frameIndex, row[i]);
                    break;
                default:
                    break;
            }
        }
    }

    private static int getDisplayIndex() {
        return cursorIndex > 23 ? cursorIndex + 15 : cursorIndex;
    }

    private static void drawLabels(Graphics g, int x, int y, int frameIndex, short[][] row) {
        if (row == null) {
            return;
        }
        for (int i = 0; i < row.length; i++) {
            switch (row[i][0]) {
                case 0x17:
                    drawBlock(g, x, y, frameIndex, row[i]);
                    break;
                case 0x18:
                    if (row[i] == entityData[x][1]) {
                        drawItem(g, x, y, frameIndex, row[i], Game.getText(7305 + getDisplayIndex()));
                    } else if (row[i] == entityData[x][2]) {
                        if (cursorIndex < 9) {
                            drawItem(g, x, y, frameIndex, row[i], Game.getText(4136));
                        } else {
                            drawItem(g, x, y, frameIndex, row[i], Game.getText(4181 + (getDisplayIndex() - 9) / 5));
                        }
                    } else {
                        drawItem(g, x, y, frameIndex, row[i], null);
                    }
                    break;
                case 0x1b:
                    drawIconIfActive(g, x, y, frameIndex, row[i]);
                    break;
                default:
                    break;
            }
        }
    }
}
