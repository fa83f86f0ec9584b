public class SpriteDraw {

    static int dragOffset = 0;
    /**
     * Holds each value from 0 to 7 exactly once.
     */
    private static int[] slotOrder = {0, 1, 2, 3, 5, 7, 6, 4};
    private static short[][][] overlayData;
    public static boolean touchActive;
    public static boolean needsRedraw;
    private static short[][][] entityData;
    public static int[] slotValues;
    private static int pageIndex;
    private static boolean actionBlocked;
    public static int[] stateCounters;
    private static int accumStep;
    private static int accumTarget;
    private static int accumTotal;
    private static short[][] currentScript;
    private static boolean bonusPending;
    public static int cursorIndex;
    private static int pauseStart;
    public static int actionType;
    public static boolean finished;
    private static short[] cursor2;
    public static boolean changed;
    public static final int[] layerOffsetsY;
    private static int[] indexTable;
    static int rowBase;
    private static int frameCount;
    private static int[] slotIndices;
    private static int energy;
    private static int menuLevel;
    public static boolean hideSlots;
    public static int cameraX;
    public static String statusText;
    private static int scrollStep;

    private static boolean checkTriggers(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        // Input is ignored until frameCount reaches 10. The kind 28 branch below resets it to 0,
        // so after an applied event this method stays inert until the counter has climbed back to
        // 10.
        if (frameCount < 10) {
            return false;
        }
        // Entries are scanned from last to first, so a later entry wins where two overlap, and the
        // first hit ends the scan. Only kinds 23, 24, 27 and 28 in field 0 are tested; any other
        // kind is skipped.
        for (int terrainIndex = state.length - 1; terrainIndex >= 0; --terrainIndex) {
            switch (state[terrainIndex][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[terrainIndex], actionIndex)) {
                    // With executeActions false the method only reports a hit; for this kind both
                    // paths return true with no side effect.
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == checkHit(from, npcId, terrain, state[terrainIndex], actionIndex, true)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[terrainIndex], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == checkHit(from, npcId, terrain, state[terrainIndex], actionIndex, true)) {
                    if (!executeActions) {
                        return true;
                    }
                    // Only entries whose field 8 is 18 apply an event; other kind 28 hits return
                    // true with no action.
                    if (18 == state[terrainIndex][8]) {
                        GameState.applyEvent(from, state[terrainIndex][0], state[terrainIndex][17]);
                        frameCount = 0;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private static boolean checkLevelEvents(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        for (int terrainIndex = state.length - 1; terrainIndex >= 0; --terrainIndex) {
            switch (state[terrainIndex][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[terrainIndex], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                // Kind 27 entries are live only while GameState.flags[7] is 1, and kind 28 entries
                // are never tested in this method.
                if (1 == GameState.flags[7]) {
                    if (true == checkHit(from, npcId, terrain, state[terrainIndex], actionIndex, true)) {
                        if (!executeActions) {
                            return true;
                        }
                        return true;
                    }
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[terrainIndex], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public static void resetScripts()
    {
        startLevel(false);
    }

    public static void startLevel(boolean isContinue)
    {
        // A run with a save and a nonzero first counter is left as it is, so a repeated call
        // neither reloads entries nor resets the counters.
        if ((false != GameState.hasSave) && (0 != stateCounters[0])) {
            return;
        }

        stateCounters[0] = 0;
        stateCounters[1] = 0;

        // Stages other than 0, 1 and 2 load no stage list; lists 32 and 30 are loaded for every
        // stage.
        switch (GameState.stage) {
        case 0:
            loadEntries(20, 1, -1);
            break;
        case 1:
            loadEntries(34, 1, -1);
            break;
        case 2:
            loadEntries(35, 1, -1);
            break;
        default:
            break;
        }
        loadEntries(32, 1, -1);
        loadEntries(30, 1, -1);

        // Remembered so restoreSavedState can return to this step later.
        pauseStart = GameState.lastStep;
        finished = false;

        GameState.setState(17, true);
        GameState.refresh();
        // The sound plays only when continuing.
        if (isContinue) {
            GameState.playSound(10);
        }
    }

    private static boolean checkMenuEvents(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        if (true == hideSlots) {
            int midY = npcId;
            int remainder = terrain;
            int deltaX = actionIndex;

            // While the popup is shown, every input goes to it and this method returns true even
            // on a miss, so entries in state beneath it cannot be hit. Note that actionIndex is
            // passed as the fourth parameter.
            int type = checkLevelTriggers(24, midY, remainder, deltaX, executeActions);
            switch (type) {
            case 2: {
                changed = true;
                break;
            }
            case 4: {
                changed = true;
                break;
            }
            case 3: {
                switch (actionType) {
                case 0: {
                    GameState.setState(49, true);
                    break;
                }
                case 2: {
                    GameState.clearBoard();
                    GameState.setMode(17);
                    GameState.currentLevel = 1;
                    GameState.updateUi();
                    GameState.updateCounts();
                    needsRedraw = true;
                    GameState.finishPending = false;
                    GameState.setState(5, true);
                    if (true == GameState.canEnter(GameState.currentLevel)) {
                        finished = true;
                    }
                    break;
                }
                case 5: {
                    GameState.setState(29, true);
                    break;
                }
                case 7: {
                    GameState.animStep = 0;
                    GameState.animTime = 700;
                    break;
                }
                default: {
                    changed = true;
                    break;
                }
                }
                break;
            }
            }
            return true;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleTypeAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleTypeAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Acts on one kind 27 or 28 entry according to its field 16. Any hit returns true, whether or
     * not actions run; a miss returns false so the caller keeps scanning.
     */
    private static boolean handleTypeAction(int from, int npcId, int terrain, short[] bucket, int actionIndex, boolean executeActions)
    {
        if (null == bucket) {
            return false;
        }
        // The default sits in the middle, but Java still matches cases 11, 12 and 10 below it by
        // value.
        switch (bucket[16]) {
        case 0:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                // The sound plays before the popup check, and when no popup is wanted actionType
                // keeps its previous value.
                GameState.playSound(11);
                if (!GameState.wantsPopup) {
                    return true;
                }
                // actionType records which button opened the popup, so the answer handling in
                // checkMenuEvents can switch on it.
                actionType = bucket[16];
                statusText = GameState.getText(7379);
                showMessageById(2, 7400);
                return true;
            }
            break;
        case 1:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(20, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 2:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                GameState.playSound(11);
                actionType = bucket[16];
                statusText = GameState.getText(7178);
                showMessageById(2, 7194);
                GameState.updateUi();
                return true;
            }
            break;
        case 3:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(37, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 4:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(32, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 5:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                // GameState.init runs only the first time, guarded by started.
                if (!GameState.started) {
                    GameState.started = true;
                    GameState.init();
                }

                actionType = bucket[16];
                GameState.animStep = 2;
                GameState.animTime = 700;
                GameState.playSound(11);
                return true;
            }
            break;
        case 6:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(29, true);
                GameState.playSound(11);
                return true;
            }
            break;
        case 7:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                statusText = GameState.getText(7175);
                if (false != GameState.hasSave) {
                    showMessageById(2, 7254);
                } else {
                    showMessageById(2, 7192);
                }
                GameState.playSound(11);
                return true;
            }
            break;
        default:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        case 11:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(22, true);
                GameState.openDialog(0, 1);
                return true;
            }
            break;
        case 12:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                restoreSavedState();
                return true;
            }
            GameState.updateUi();
            break;
        case 10:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(21, true);
                GameState.refresh();
                GameState.playSound(11);
                return true;
            }
            break;
        }
        return false;
    }

    public static void restoreSavedState()
    {
        // Returns to the step saved by startLevel in pauseStart and clears the lock.
        GameState.setMode(17);
        GameState.setState(pauseStart, false);
        GameState.locked = false;
        GameState.playSound(9);
    }

    private static boolean runTimedEvents(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        // These updates run before the null check, so they happen even when state is null. Value 1
        // zeroes dragOffset and records the start tick, 0 resets the divisor to 1, and 3 computes
        // the offset.
        if (actionIndex == 1) {
            dragOffset = 0;
            GameState.choiceOpen = true;
            GameState.startTicks = TextFormat.now;
        }
        if (actionIndex == 0) {
            GameState.choiceOpen = false;
            GameState.divisor = 1;
        }
        if (actionIndex == 3) {
            GameState.choiceOpen = false;
            // The divisor is 1 on the first value-3 call after a 0, then 5 until the next 0.
            // Example: startTicks 1000 and now 1200 give -200 on that first call, and -40 for the
            // same gap afterwards.
            dragOffset = (GameState.startTicks - TextFormat.now) / GameState.divisor;
            GameState.divisor = 5;
        }

        boolean result = false;
        if (null == state) {
            return false;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            // Only kinds 27 and 28 are tested here; entries of kind 23 and 24 are ignored.
            case 27:
            case 28:
                if (null != state[idx]) {
                    switch (state[idx][16]) {
                    case 2:
                    case 12:
                        if (true == checkHit(from, npcId, terrain, state[idx], actionIndex, true)) {
                            if (!executeActions) {
                                result = true;
                                // This break leaves only the inner switch; result is then returned
                                // below.
                                break;
                            }
                            actionType = state[idx][16];
                            // The state to enter comes from GameState.choiceId rather than being
                            // fixed per button.
                            GameState.setState(GameState.choiceId, true);
                            GameState.clickCount = 0;
                            GameState.refresh();
                            GameState.playSound(9);
                            result = true;
                        }
                        break;
                    default:
                        if (true == checkHit(from, npcId, terrain, state[idx], actionIndex, true)) {
                            if (!executeActions) {
                                result = true;
                            }
                            result = true;
                        }
                        break;
                    }
                }

                if (1 == (result ? 1 : 0)) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    private static boolean handleMenuTriggers(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        if (true == hideSlots) {
            int midY = npcId;
            int remainder = terrain;
            int deltaX = actionIndex;

            // Same popup routing as in checkMenuEvents; true is returned whatever the popup
            // reports.
            int type = checkLevelTriggers(24, midY, remainder, deltaX, executeActions);
            switch (type) {
            case 3: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    GameState.clearBoard();
                    GameState.setMode(17);
                    // currentLevel is actionType + 1, so button 0 sets level 1 and button 2 level
                    // 3. init runs only for a level not yet unlocked.
                    if (true == GameState.unlocked[actionType]) {
                        GameState.currentLevel = actionType + 1;
                        GameState.setState(5, true);
                    } else {
                        GameState.currentLevel = actionType + 1;
                        GameState.init();
                        GameState.setState(5, true);
                    }
                    break;
                }
                }
                break;
            }
            case 2: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    GameState.setMode(17);
                    GameState.setState(24, true);
                    break;
                }
                }
                break;
            }
            }

            return true;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleWaitAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleWaitAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleWaitAction(int from, int npcId, int terrain, short[] bucket, int actionIndex, boolean executeActions)
    {
        if (null == bucket) {
            return false;
        }
        switch (bucket[16]) {
        case 0:
        case 1:
        case 2:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                // bucket[16] is 0 to 2 here and indexes GameState.unlocked directly; the message
                // shown differs for unlocked and locked slots.
                showMessageById(2, true == GameState.unlocked[actionType] ? 7184 : 7193);
                return true;
            }
            break;
        case 3:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                // Without the first flag the button shows a message instead of changing state.
                if (true == isFirstFlagSet()) {
                    actionType = bucket[16];
                    GameState.setState(19, true);
                    GameState.playSound(8);
                } else {
                    showMessageById(1, 7191);
                }
                return true;
            }
            break;
        case 4:
            // Once finished is set this button is not even hit-tested, so the caller moves on to
            // earlier entries.
            if (true == finished) {
                return false;
            }
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(17, true);
                GameState.playSound(9);
                return true;
            }
            break;
        default:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        }
        return false;
    }

    private static boolean checkSpecialEvents(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        if (true == hideSlots) {
            int midY = npcId;
            int remainder = terrain;
            int deltaX = actionIndex;

            // Same popup routing as in checkMenuEvents; true is returned whatever the popup
            // reports.
            int type = checkLevelTriggers(24, midY, remainder, deltaX, executeActions);
            switch (type) {
            case 4: {
                changed = true;
                break;
            }
            case 3: {
                switch (actionType) {
                case 0:
                case 1:
                case 2: {
                    // finished is set only when the chosen level can be entered; changed is set in
                    // every case.
                    if (true == GameState.canEnter(actionType + 1)) {
                        finished = true;
                    }
                    break;
                }
                }
                changed = true;
                break;
            }
            }
            return true;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleAutoAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleAutoAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleAutoAction(int from, int npcId, int terrain, short[] bucket, int actionIndex, boolean executeActions)
    {
        if (null == bucket) {
            return false;
        }
        switch (bucket[16]) {
        case 3:
            // This entry takes no input unless there is a save or the first flag is set.
            if ((false == GameState.hasSave) && (false == isFirstFlagSet())) {
                return false;
            }
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(18, true);
                GameState.playSound(9);
                return true;
            }
            break;
        case 0:
        case 1:
        case 2:
            // A slot still locked while there is a save or progress only gives a refusal sound;
            // checkHit is called with false on this path.
            if ((true != GameState.unlocked[bucket[16]])
                && (false != isFirstFlagSet()
                    || false != GameState.hasSave)) {
                if (true == checkHit(from, npcId, terrain, bucket, actionIndex, false)) {
                    if (!executeActions) {
                        return true;
                    }
                    GameState.playSound(13);
                    return true;
                }
                break;
            }

            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                // Reaching here means the slot is unlocked, or there is neither a save nor the
                // first flag; in that case the level at actionType + 1 starts directly.
                if (true == GameState.unlocked[actionType]) {
                    showMessageById(2, 7194);
                } else if ((false == GameState.hasSave)
                           && (false == isFirstFlagSet())) {
                    GameState.currentLevel = actionType + 1;
                    GameState.clearBoard();
                    GameState.setMode(17);
                    GameState.setState(5, true);
                }
                return true;
            }
            break;
        default:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        }
        return false;
    }

    private static boolean checkTouchEvents(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            // Logged only when there is no list to test.
            TextFormat.log("---------- TOUCH HERE ----------");
            return false;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            case 24:
                if (true == isHitFlag12(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 27:
                if (true == handleToggleAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            case 23:
                if (true == isHitFlag10(from, npcId, terrain, state[idx], actionIndex)) {
                    if (!executeActions) {
                        return true;
                    }
                    return true;
                }
                break;
            case 28:
                if (true == handleToggleAction(from, npcId, terrain, state[idx], actionIndex, executeActions)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Handles one kind 27 or 28 entry by its field 16; returns true on any hit.
     */
    private static boolean handleToggleAction(int from, int npcId, int terrain, short[] bucket, int actionIndex, boolean executeActions)
    {
        if (null == bucket) {
            return false;
        }
        switch (bucket[16]) {
        case 1:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                // The refresh and sound follow only when music is turned on.
                GameState.musicOn = (true != GameState.musicOn);
                if (true == GameState.musicOn) {
                    GameState.refresh();
                    GameState.playSound(11);
                }
                return true;
            }
            break;
        case 0:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.soundOn = (true != GameState.soundOn);
                // Turning sound on opens a dialog; turning it off only refreshes.
                if (true == GameState.soundOn) {
                    GameState.openDialog(1, 1);
                } else {
                    GameState.refresh();
                }
                return true;
            }
            break;
        case 4:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(17, true);
                GameState.refresh();
                GameState.playSound(9);
                return true;
            }
            break;
        // Case 8 below the default is still reached by its value.
        default:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                return true;
            }
            break;
        case 8:
            if (true == checkHit(from, npcId, terrain, bucket, actionIndex, true)) {
                if (!executeActions) {
                    return true;
                }
                actionType = bucket[16];
                GameState.setState(22, true);
                GameState.openDialog(0, 1);
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Hit-tests the popup list entityData[24] and returns a code. It returns 0 when there is no
     * popup, hideSlots is off, cameraX is 0 or nothing is hit. It returns 1 for a hit in probe
     * mode or on a kind 23, 24 or 27 entry, 3 for the button at index 1, 4 for index 2 and 2 for
     * index 4. The from argument is never read; 24 is always passed on.
     */
    public static int checkLevelTriggers(int from, int npcId, int terrain, int midY, boolean bl)
    {
        int midX = npcId;
        int remainder = terrain;
        int deltaX = midY;

        short[][] baseline = entityData[24];
        if (null == baseline) {
            return 0;
        }
        if (!(true == hideSlots)) {
            return 0;
        }
        if (cameraX == 0) {
            return 0;
        }
        int idx = (int) (baseline.length - 1);
        // Cleared on every call that gets past the three guards above.
        actionBlocked = false;
        while (idx >= 0) {
            short[] data = null;
            switch ((int) baseline[idx][0]) {
            case 24:
                if (true == isHitFlag12(24, midX, remainder, baseline[idx], deltaX)) {
                    if (!bl) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 27:
                if (true == checkHit(24, midX, remainder, baseline[idx], deltaX, bl)) {
                    if (!bl) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 23:
                if (true == isHitFlag10(24, midX, remainder, baseline[idx], deltaX)) {
                    if (!bl) {
                        return 1;
                    }
                    return 1;
                }
                break;
            case 28:
                data = baseline[idx];
                if (null != data) {
                    int matched = 0;
                    // the popup buttons are told apart by their position in the list
                    switch (idx) {
                    case 1:
                        // Indices 1 and 2 answer only while cameraX is not 1, and index 4 only
                        // while it is 1, so cameraX picks which popup buttons are live. Kind 28
                        // entries at any other index never match and the scan goes on.
                        if (1 != cameraX) {
                            if (true == checkHit(24, midX, remainder, data, deltaX, true)) {
                                if (!bl) {
                                    matched = 1;
                                } else {
                                    closeOverlay();
                                    GameState.playSound(11);
                                    GameState.consumed = true;
                                    matched = 3;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (1 != cameraX) {
                            if (true == checkHit(24, midX, remainder, data, deltaX, true)) {
                                if (!bl) {
                                    matched = 1;
                                } else {
                                    closeOverlay();
                                    GameState.playSound(9);
                                    GameState.consumed = true;
                                    matched = 4;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (1 == cameraX) {
                            if (true == checkHit(24, midX, remainder, data, deltaX, true)) {
                                if (!bl) {
                                    matched = 1;
                                } else {
                                    closeOverlay();
                                    GameState.playSound(11);
                                    if (MapData.mapMode == 1) {
                                        showPage(0, 0);
                                    } else if (2 == GameState.mode) {
                                        if (GameState.isMulti) {
                                            ItemData.apply(4);
                                        }
                                    }
                                    // Reset whether or not either branch above ran.
                                    MapData.mapMode = 0;
                                    GameState.consumed = true;
                                    matched = 2;
                                }
                            }
                        }
                        break;
                    }
                    int candidate = matched;
                    if (0 != candidate) {
                        return candidate;
                    }
                }
                break;
            }
            --idx;
        }
        return 0;
    }

    private static boolean checkMoveActions(int from, int npcId, int terrain, short[][] state, int actionIndex, boolean executeActions)
    {
        if (null == state) {
            return false;
        }
        for (int idx = state.length - 1; idx >= 0; --idx) {
            switch (state[idx][0]) {
            case 27:
                short slot0 = state[idx][5];
                short slot1 = state[idx][7];
                // Only kind 27 entries with field 5 equal to 38 are handled; field 7 then selects
                // between 7, 10 and 11.
                if (slot0 == 38) {
                    if (slot1 == 7) {
                        if (checkHit(from, npcId, terrain, state[idx], actionIndex, true)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(9);
                            GameState.setMode(GameState.lastStep);
                            GameState.setState(24, true);
                        }
                    } else if (slot1 == 10) {
                        // A move by -scrollStep is allowed only while energy is positive. At 0 a
                        // hit gives refusal sound 13, and checkHit is called with false.
                        if (energy > 0) {
                            if (checkHit(from, npcId, terrain, state[idx], actionIndex, true)) {
                                if (!executeActions) {
                                    return true;
                                }
                                GameState.playSound(8);
                                scrollBy(-scrollStep);
                                return true;
                            }
                        } else if (checkHit(from, npcId, terrain, state[idx], actionIndex, false)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(13);
                            return true;
                        }
                    } else if (slot1 == 11) {
                        // Allowed while energy is at most 11: energy 11 gives 14 < 15 and scrolls,
                        // while energy 12 gives 15 and is refused.
                        if (energy + 3 < 15) {
                            if (checkHit(from, npcId, terrain, state[idx], actionIndex, true)) {
                                if (!executeActions) {
                                    return true;
                                }
                                GameState.playSound(8);
                                scrollBy(scrollStep);
                                return true;
                            }
                        } else if (checkHit(from, npcId, terrain, state[idx], actionIndex, false)) {
                            if (!executeActions) {
                                return true;
                            }
                            GameState.playSound(13);
                            return true;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

}
