import javax.microedition.lcdui.Graphics;

public class SpriteDraw
{
    static long lastHitTime;
    static boolean  dirty;
    public static boolean busy;
    private static int rowBase;
    private static boolean   drawn;
    public static int             state;
    public static Sprite[][]      sprites;
    private static short[]        cellBuffer;
    private static int[] cellOffsets;
    private static short[][][] entityData;
    private static String[]   messages;
    private static int[]      startTicks;
    private static int[]      elapsedTicks;
    private static int[]      frames;
    private static int[]      slotX;
    private static int[]      frameLimits;
    private static int[]      delays;
    private static boolean[]  looping;
    static boolean dialogOpen = false;
    private static int[] slotOrder = {0, 1, 2, 3, 5, 7, 6, 4};
    private static byte[] numberBytes;
    private static int[][] gridCosts;
    private static int[]   frameCounts;
    private static int[] indexBuffer;

    /**
     * Draws each row of ss by its type code in element 0: 23 is a filled block, 24 an item, 25 a
     * text value, and 27 a sprite or icon. Other codes draw nothing, and a null ss returns at
     * once.
     */
    private static void drawRowItems(Graphics graphics, int entity, int x, int y, short[][] ss)
    {
        if (ss == null) {
            return;
        }

        int i = Game.player.type;
        Character character = Game.player;
        for (int i2 = 0; i2 < ss.length; i2++) {
            switch (ss[i2][0]) {
                case 23:
                    drawBlock(graphics, entity, x, y, ss[i2]);
                    break;
                case 24:
                    if (GameState.screen == 30) {
                        String label = null;
                        // Rows are matched by array identity against entityData[entity][n], not by
                        // content, so a copied row with equal values will never match.
                        if (ss[i2] == entityData[entity][46]) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.level + 1).toString();
                        } else if (ss[i2] == entityData[entity][47]) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.level + 2).toString();
                        } else if (ss[i2] == entityData[entity][3]) {
                            label = lookupLabel(Game.player.stateId);
                        } else if (ss[i2] == entityData[entity][48] && i != 2 && i != 3) {
                            label = new StringBuffer().append(GameState.getText(7435)).append(" ").append(character.level + 1).toString();
                        }
                        drawItem(graphics, entity, x, y, ss[i2], label);
                    } else if (GameState.screen == 33) {
                        if (ss[i2] == entityData[entity][7]) {
                            // d is the time remaining. Row 7 is drawn in the practice-mode cases
                            // or when 30000 or less remains, and is skipped otherwise.
                            long d = Game.player.totalTime - Game.player.elapsedTime;
                            if ((GameState.practiceMode && (Game.player.stateId == 0 || Game.player.stateId == 1 || isBitSet(GameState.flags, 1))) || d < 30001) {
                                drawItem(graphics, entity, x, y, ss[i2], null);
                            }
                        } else {
                            drawItem(graphics, entity, x, y, ss[i2], null);
                        }
                    } else {
                        drawItem(graphics, entity, x, y, ss[i2], null);
                    }
                    break;
                case 25:
                    if (GameState.screen == 30) {
                        int balance = -1;
                        boolean inverse = false;
                        boolean hide    = false;

                        // balance stays -1 for any row not matched below, and that -1 is still
                        // formatted and drawn.
                        if (ss[i2] == entityData[entity][28] || ss[i2] == entityData[entity][21]) {
                            balance = ItemData.values[5];
                        } else if (ss[i2] == entityData[entity][35]) {
                            balance = ItemData.values[7];
                        } else if (ss[i2] == entityData[entity][12]) {
                            balance = ItemData.values[1];
                            inverse = true;
                        } else if (ss[i2] == entityData[entity][13]) {
                            balance = ItemData.values[10];
                            inverse = true;
                        } else if (ss[i2] == entityData[entity][14]) {
                            balance = 1;
                            inverse = true;
                        } else if (ss[i2] == entityData[entity][8]) {
                            balance = ItemData.values[3];
                            inverse = true;
                        } else if (ss[i2] == entityData[entity][31] || ss[i2] == entityData[entity][38] || ss[i2] == entityData[entity][24]) {
                            hide = true;
                            switch (i2) {
                                case 24:
                                    balance = (ItemData.values[5] - ItemData.baseValues[ItemData.values[4]]) * ItemData.table[ItemData.values[4]][23];
                                    break;
                                case 31:
                                    balance = (ItemData.values[5] - ItemData.baseValues[ItemData.values[4]]) * ItemData.table[ItemData.values[4]][23];
                                    break;
                                case 38:
                                    if (!SpriteDraw.busy) {
                                        balance = (ItemData.values[7] - ItemData.baseValues[ItemData.values[6]]) * ItemData.table[ItemData.values[6]][23];
                                    }
                                    break;
                            }
                        }
                        String buffer = "";
                        // When values[6] is -1, tiers 0 and 1 take the single-value branch, which
                        // reads only values[4].
                        boolean isUpgradeFull = ItemData.values[6] == -1;
                        // On screen 30, the tier decides which fields setCell changes. The calls
                        // run every time a type-25 row is drawn, so the cell data is rewritten on
                        // every such row and frame, not once.
                        int skill = getSkillTier();

                        switch (skill) {
                            case 0:
                                if (!isUpgradeFull) {
                                    if (ss[i2] == entityData[entity][28]) {
                                        buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                    }
                                    if (ss[i2] == entityData[entity][35]) {
                                        buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                    }
                                } else {
                                    if (ss[i2] == entityData[entity][21]) {
                                        buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                    }
                                }
                                break;
                            case 1:
                                if (!isUpgradeFull) {
                                    setCell(entity, 32, 18, 1);
                                    setCell(entity, 39, 18, 1);
                                    if (ss[i2] == entityData[entity][28]) {
                                        buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                    }
                                    if (ss[i2] == entityData[entity][35]) {
                                        buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                    }
                                } else {
                                    setCell(entity, 25, 18, 1);
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                }
                                setCell(entity, 22, 18, 0);
                                setCell(entity, 23, 18, 0);
                                setCell(entity, 22, 10, 0);
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 30, 18, 0);
                                setCell(entity, 29, 10, 0);
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 36, 10, 0);
                                setCell(entity, 24, 15, 0);
                                setCell(entity, 31, 15, 0);
                                setCell(entity, 38, 15, 0);
                                break;
                            case 2:
                                buffer = new StringBuffer().append("").append(ItemData.values[5]).toString();
                                setCell(entity, 22, 18, 0);
                                setCell(entity, 23, 18, 0);
                                setCell(entity, 25, 18, 1);
                                setCell(entity, 22, 10, 0);
                                setCell(entity, 24, 15, 0);
                                break;
                            case 3:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[5]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                }
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 30, 18, 0);
                                setCell(entity, 29, 10, 0);
                                // state is only switched between 1 and 2 when it is already
                                // nonzero. A state of 0 stays 0.
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 2;
                                }
                                setCell(entity, 31, 15, 0);
                                break;
                            case 4:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[7]).toString();
                                }
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 36, 10, 0);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 1;
                                }
                                setCell(entity, 38, 15, 0);
                                break;
                            case 7:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[5]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[7]).toString();
                                }
                                setCell(entity, 29, 10, 0);
                                setCell(entity, 36, 10, 0);
                                setCell(entity, 22, 10, 0);
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 22, 18, 0);
                                setCell(entity, 30, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 23, 18, 0);
                                setCell(entity, 32, 18, 1);
                                setCell(entity, 39, 18, 1);
                                setCell(entity, 25, 18, 0);
                                setCell(entity, 31, 15, 0);
                                setCell(entity, 38, 15, 0);
                                break;
                            case 9:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                }
                                setCell(entity, 32, 18, 1);
                                setCell(entity, 29, 10, 0);
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 30, 18, 0);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 2;
                                }
                                setCell(entity, 31, 15, 0);
                                break;
                            case 10:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                }
                                setCell(entity, 36, 10, 0);
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 39, 18, 1);
                                if (SpriteDraw.state != 0) {
                                    SpriteDraw.state = 1;
                                }
                                setCell(entity, 38, 15, 0);
                                break;
                            case 11:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[4]]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[7]).toString();
                                }
                                setCell(entity, 32, 18, 1);
                                setCell(entity, 29, 10, 0);
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 30, 18, 0);
                                setCell(entity, 36, 10, 0);
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 31, 15, 0);
                                setCell(entity, 38, 15, 0);
                                break;
                            case 12:
                                if (ss[i2] == entityData[entity][28]) {
                                    buffer = new StringBuffer().append("").append(ItemData.values[5]).toString();
                                }
                                if (ss[i2] == entityData[entity][35]) {
                                    buffer = new StringBuffer().append("").append(ItemData.baseValues[ItemData.values[6]]).toString();
                                }
                                setCell(entity, 39, 18, 1);
                                setCell(entity, 29, 10, 0);
                                setCell(entity, 29, 18, 0);
                                setCell(entity, 30, 18, 0);
                                setCell(entity, 36, 10, 0);
                                setCell(entity, 36, 18, 0);
                                setCell(entity, 37, 18, 0);
                                setCell(entity, 31, 15, 0);
                                setCell(entity, 38, 15, 0);
                                break;
                        }
                        // The default text is "buffer/balance", for example "120/" followed by the
                        // formatted 80. inverse replaces the prefix with "+". hide is applied
                        // last, replaces it with a blank, and wins if both are set.
                        String prefix = new StringBuffer().append(buffer).append("/").toString();
                        if (inverse) {
                            prefix = "+";
                        }
                        if (hide) {
                            prefix = " ";
                        }
                        drawIfEnabled(TextFormat.graphics, entity, x, y, ss[i2], new StringBuffer().append(prefix).append(TextFormat.format(balance, GameState.numberStyle)).toString());
                    }
                    if (GameState.screen == 33) {
                        if (ss[i2] == entityData[entity][3]) {
                            String label;
                            if (Game.player.stateId == 400) {
                                label = GameState.getText(4181);
                            } else if (Game.player.stateId == 403) {
                                label = GameState.getText(4184);
                            } else if (Game.player.stateId == 406) {
                                label = GameState.getText(4187);
                            } else if (Game.player.stateId == 401) {
                                label = GameState.getText(4182);
                            } else if (Game.player.stateId == 404) {
                                label = GameState.getText(4185);
                            } else if (Game.player.stateId == 407) {
                                label = GameState.getText(4188);
                            } else if (Game.player.stateId == 402) {
                                label = GameState.getText(4183);
                            } else if (Game.player.stateId == 405) {
                                label = GameState.getText(4186);
                            } else if (Game.player.stateId == 408) {
                                label = GameState.getText(4189);
                            } else {
                                label = lookupLabel(Game.player.stateId);
                            }
                            drawIfEnabled(TextFormat.graphics, entity, x, y, ss[i2], label);
                        }
                        if (ss[i2] == entityData[entity][4]) {
                            // This works out to totalTime - elapsedTime + 500. For example,
                            // totalTime 60000 and elapsedTime 10000 give 50500.
                            int t = (Game.player.totalTime + 300 - (Game.player.elapsedTime - 200));
                            drawIfEnabled(TextFormat.graphics, entity, x, y, ss[i2], formatTime(t).toString());
                        }
                        if (ss[i2] == entityData[entity][8]) {
                            long total = Game.player.totalTime;
                            long d = Game.player.totalTime - Game.player.elapsedTime;
                            // The remaining time d is split into Game.getStat(classId, 13) equal
                            // chunks, and the result counts chunks from 1. For example, total
                            // 60000 with stat 6 gives a chunk of 10000, and d 25000 gives 2 + 1 =
                            // 3. The stat must be nonzero and no greater than total, or the
                            // integer division divides by zero.
                            int result = (int) d / (int) (total / Game.getStat(Game.player.classId, 13)) + 1;
                            String hpText;
                            // This uses the same condition that hides row 7 on screen 33, so the
                            // count is blanked exactly when that row is hidden.
                            if ((GameState.practiceMode && (Game.player.stateId == 0 || Game.player.stateId == 1 || isBitSet(GameState.flags, 1))) || d < 30001) {
                                hpText = " ";
                            } else if (GameState.practiceMode && Game.player.stateId == 204) {
                                hpText = "1";
                            } else {
                                hpText = new StringBuffer().append("").append(result).toString();
                            }
                            drawIfEnabled(TextFormat.graphics, entity, x, y, ss[i2], hpText);
                        }
                    }
                    break;
                case 27:
                    // Sprite 37 is drawn for every tier except 1, and sprite 26 for tiers 1, 2, 7,
                    // 11 and 12. Any other row falls through to the icon branch below.
                    if (41 == ss[i2][5] && 37 == ss[i2][7] && getSkillTier() != 1) {
                        drawSprite(graphics, entity, x, y, ss[i2], 37);
                    } else if (41 == ss[i2][5] && 26 == ss[i2][7] && (getSkillTier() == 1 || getSkillTier() == 2 || getSkillTier() == 7 || getSkillTier() == 11 || getSkillTier() == 12)) {
                        drawSprite(graphics, entity, x, y, ss[i2], 26);
                    } else {
                        // Field 18 of cells 18 and 19 on entity 38 is turned off in practice mode.
                        // For the party leader it follows isLocked, and for everyone else it
                        // follows isClosed. The first argument is always 38, whatever entity is
                        // being drawn.
                        if (GameState.practiceMode) {
                            setCell(38, 18, 18, 0);
                            setCell(38, 19, 18, 0);
                        } else if (Game.player.isLeader()) {
                            if (GameState.party.isLocked()) {
                                setCell(38, 18, 18, 0);
                                setCell(38, 19, 18, 0);
                            } else {
                                setCell(38, 18, 18, 1);
                                setCell(38, 19, 18, 1);
                            }
                        } else if (GameState.party.isClosed()) {
                            setCell(38, 18, 18, 0);
                            setCell(38, 19, 18, 0);
                        } else {
                            setCell(38, 18, 18, 1);
                            setCell(38, 19, 18, 1);
                        }
                        // This block runs after the one above and overrides it. When mode is 1 or
                        // a dialog is open, fields 18 and 10 are both cleared. Otherwise field 10
                        // is turned on and field 9 is set to -1.
                        if (Game.mode == 1 || dialogOpen) {
                            setCell(38, 18, 18, 0);
                            setCell(38, 19, 18, 0);
                            setCell(38, 18, 10, 0);
                            setCell(38, 19, 10, 0);
                        } else {
                            setCell(38, 18, 9, -1);
                            setCell(38, 19, 9, -1);
                            setCell(38, 18, 10, 1);
                            setCell(38, 19, 10, 1);
                        }
                        drawIconIfActive(graphics, entity, x, y, ss[i2]);
                    }
                    break;
            }
        }
    }

    /**
     * ss[1] and ss[2] offset the start point, ss[5] and ss[6] give the extent, and ss[7] to ss[9]
     * are colour components. The draw is skipped when passesFilter returns true.
     */
    private static void drawFrame(Graphics graphics, int entity, int x, int y, short[] ss)
    {
        if (ss == null) {
            return;
        }

        if (true == passesFilter(1, entity, ss)) {
            return;
        }

        TextFormat.setColor(graphics, ss[7], ss[8], ss[9]);
        int i2 = ss[1] + x;
        int i3 = ss[2] + y;
        int i4 = ss[1] + ss[5] + x;
        int i5 = ss[2] + ss[6] + y;
        TextFormat.drawLine(TextFormat.graphics, i2, i3, i4, i5, true);
    }

    /**
     * Uses the same layout as drawFrame, but draws an outlined rectangle of size ss[5] by ss[6].
     */
    private static void drawBar(Graphics graphics, int entity, int i, int i1, short[] ss)
    {

        if (ss == null) {
            return;
        }

        if (true == passesFilter(1, entity, ss)) {
            return;
        }

        TextFormat.setColor(graphics, ss[7], ss[8], ss[9]);
        int i2 = ss[1] + i;
        int i3 = ss[2] + i1;
        short i4 = ss[5];
        short i5 = ss[6];
        TextFormat.drawRect(TextFormat.graphics, i2, i3, i4, i5, true);
    }

    /**
     * Uses the same layout as drawBar, but the rectangle is filled.
     */
    public static void drawBlock(Graphics graphics, int entity, int i, int i1, short[] ss)
    {

        if (ss == null) {
            return;
        }

        if (true == passesFilter(1, entity, ss)) {
            return;
        }

        TextFormat.setColor(graphics, ss[7], ss[8], ss[9]);
        int i2 = ss[1] + i;
        int i3 = ss[2] + i1;
        short i4 = ss[5];
        short i5 = ss[6];
        TextFormat.fillRect(graphics, i2, i3, i4, i5, true);
    }

    /**
     * Draws a bordered box centred on screen with the text wrapped to half the screen width. The
     * text shares the 40-slot cache with drawCachedText, keyed by the string. For example, a
     * 240x320 screen gives w 120 and h 160.
     */
    public static void showPopup(Graphics graphics, String text, int idx)
    {
        int w = TextFormat.screenWidth >> 1;
        int h = TextFormat.screenHeight >> 1;
        int i = w;
        TextFont font = GameState.fonts[0];
        font.setStyle(0);

        short[] measure = font.wrap(text, w, false);
        // Twice the pixel height of the wrapped text, where measure[0] is the line count. For
        // example, 3 lines at height 12 with gap 2 give (36 + 4) << 1 = 80. The value is stored as
        // the slot's frame limit, and popupActive is cleared once frames[k] equals it.
        int width = ((measure[0] * font.getLineHeight() + (measure[0] - 1) * font.getLineGap()) << 1);
        int k;

        if ((k = indexOfSlot(text)) == -1) {
            if ((k = findFreeSlot()) != -1) {
                font.measure(text, null);
                initSlot(k, text, h, width);
                // startTicks accumulates frame time on every call, whether the slot was just
                // created or already existed.
                startTicks[k] += TextFormat.frameTime;
            }
        } else {
            startTicks[k] += TextFormat.frameTime;
        }

        // This outer rectangle is 5 pixels larger on each side than the white one drawn next, so
        // it shows as a border.
        TextFormat.graphics.setColor(15111483);

        int i3 = w - font.getMargin() - (w >> 1) - 5;
        int i4 = w + (font.getMargin() << 1) + 10;
        int i6 = h - 10 - 5;
        int i9 = (h >> 2) + 22;
        TextFormat.fillRect(TextFormat.graphics, i3, i6, i4, i9, true);

        // Graphics.setColor uses only the low 24 bits, so -1 gives white.
        TextFormat.graphics.setColor(-1);

        i3 = w - font.getMargin() - (w >> 1); //Xvalue
        i4 = w + (font.getMargin() << 1); //長度
        i6 = h - 10;
        i9 = (h >> 2) + 12;
        TextFormat.fillRect(TextFormat.graphics, i3, i6, i4, i9, true);

        i3 = w - font.getMargin() - (w >> 1);
        i4 = w + (font.getMargin() << 1);
        i6 = h - (h >> 1);
        // Limits the text to the band from h/2 to 3h/2, inside the box.
        TextFormat.setClip(TextFormat.graphics, i3, i6, i4, h, true);

        int i10 = h + (font.getMargin() << 1);
        font.drawLines(graphics, text, measure, i, i10, 0, 999, 3, -1);

        // Restores the full-screen clip so that later drawing is not cut off.
        TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);

        drawn = true;

        if (frames[k] == width) {
            GameState.popupActive = false;
        }

        font.setStyle(0);
    }

    /**
     * Returns true when the given number of lines is taller than maxHeight. For example, 4 lines
     * at height 12 with gap 2 give 54, which is true for a maxHeight of 50.
     */
    private static boolean fitsHeight(TextFont font, int maxHeight, int totalWidth)
    {
        if ((totalWidth * font.getLineHeight() + (totalWidth - 1 ) * font.getLineGap()) > maxHeight) {
            return true;
        }

        return false;
    }

    /**
     * Tests the string in two ways. If it does not start with a digit, or lacks either a space or
     * a newline, it returns true only when both a space and a newline are absent. Otherwise it
     * returns true only when every character but the last is a digit or a space. Since a newline
     * is present, that means the newline must be the final character. An empty string throws on
     * charAt(0).
     */
    private static boolean isNumbered(String s)
    {
        int idx2 = s.indexOf(" ");
        int idx3 = s.indexOf("\n");

        if ((s.charAt(0) < '0' || s.charAt(0) > '9'
                || idx2 == -1 || idx3 == -1)) {
            if (idx2 == -1 && idx3 == -1) {
                return true;
            }
            return false;
        } else {
            int counter = 0;
            for (int i3 = 0; i3 < ((s.length() - 1)); i3++) {
                if (!(s.charAt(i3) >= '0' && s.charAt(i3) <= '9')
                    && s.charAt(i3) != ' ') {
                    counter++;
                }
            }

            if (counter > 0) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Returns true when the text is wider than width. It relies on measure() setting the static
     * TextFont.measuredWidth.
     */
    private static boolean fitsInWidth(TextFont font, String text, int width)
    {
        font.measure(text, null);

        if (TextFont.measuredWidth > width) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The flags in i3 use the Graphics anchor bits. HCENTER (1) and RIGHT (8) are applied here by
     * shifting x, and then replaced by LEFT (4), so the text is always drawn left-anchored from
     * the shifted x. TOP (16), VCENTER (2) and BOTTOM (32) pass through unchanged.
     */
    private static void drawCachedText(Graphics graphics, String text, int x, int y, int frameWidth, int lineCount, TextFont font, int i3)
    {
        int rw = font.getLineHeight();
        int i5 = 0;
        int i6 = 0;

        if ((i3 & 1) != 0) {
            x -= frameWidth >> 1;
        }

        if ((i3 & 8) != 0) {
            x -= frameWidth;
        }

        if ((i3 & 0x10) != 0) {
            i5 = 16;
        }

        if ((i3 & 2) != 0) {
            i5 |= 2;
        }

        if ((i3 & 0x20) != 0) {
            i5 |= 0x20;
        }

        if ((i3 & 1) != 0 || (i3 & 8) != 0) {
            i5 |= 0x4;
        }

        int anchorFlags = i5;
        String key = text;
        int i8 = -1;

        // Looks for an existing slot holding the same string, using equals rather than identity.
        for (int i9 = 0; i9 < 40; i9++) {
            if (messages[i9] != null && key.equals(messages[i9])) {
                i8 = i9;
                break;
            }
        }

        i5 = i8;

        // Not cached yet: take the first free slot
        if (i8 == -1) {
            // i3 is reused here as a loop counter, because its flags were already copied into
            // anchorFlags.
            for (i3 = 0; i3 < 40; i3++) {
                if (messages[i3] == null) {
                    i8 = i3;
                    break;
                }
            }

            i3 = i8;

            if (i8 != -1) {
                font.measure(text, null);
                i6 = TextFont.measuredWidth;
                String s2 = text;
                i5    = i3;
                startTicks[i5] = 0;
                elapsedTicks[i5] = 0;
                messages[i5] = s2;
                frames[i5]        = 0;
                // Cached scrolling text stores its frame width in indexBuffer and its text width
                // in frameCounts. It is marked as looping, unlike popup slots.
                indexBuffer[i5] = frameWidth;
                frameCounts[i5] = i6;
                delays[i5] = 0;
                looping[i5] = true;
            }
        }

        startTicks[i5] += TextFormat.frameTime;
        // The clip starts one line above y and is two line heights taller than lineCount, so
        // glyphs above and below the baseline are not cut off.
        lineCount += (rw << 1);

        TextFormat.setClip(TextFormat.graphics, x, y - rw, frameWidth, lineCount, true);
        // frames holds the scroll offset, and a larger value moves the text further left inside
        // the clip.
        font.drawString(graphics, text, x - frames[i5], y, anchorFlags);

        TextFormat.setClip(TextFormat.graphics, 0, 0, TextFormat.screenWidth, TextFormat.screenHeight, true);
    }

    /**
     * Returns the slot whose message equals text, or -1. text must be non-null.
     */
    private static int indexOfSlot(String text)
    {

        int i2 = -1;

        for (int i = 0; i < 40; i++) {
            if (messages[i] != null && text.equals(messages[i])) {
                i2 = i;
                break;
            }
        }

        return i2;
    }

    /**
     * Returns the lowest empty slot among the 40, or -1 when all are taken.
     */
    private static int findFreeSlot()
    {
        int i2 = -1;

        for (int i = 0; i < 40; i++) {
            if (messages[i] == null) {
                i2 = i;
                break;
            }
        }

        return i2;
    }

    /**
     * Slot fields are parallel arrays indexed by slot. h goes into slotX and the limit into
     * frameLimits. Popup slots do not loop.
     */
    private static void initSlot(int i, String message, int h, int i3)
    {
        startTicks[i] = 0;
        elapsedTicks[i]         = 0;
        messages[i]    = message;
        frames[i]           = 0;
        slotX[i]        = h;
        frameLimits[i]  = i3;
        delays[i]         = 0;
        looping[i]      = false;
    }
}
