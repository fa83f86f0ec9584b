import javax.microedition.lcdui.Graphics;

public final class GameScreens extends SpriteDraw
{
  /**
   * Offset into the price tables, kept between 0 and 3 by the arrow handlers in onTouchPackShop and
   * reset to 0 by resetPackShop.
   */
  private static int tierOffset = 0;

  /**
   * Scratch index shared by drawPackShop, onTouchPackShop and onTouchMarketStalls. Each of them
   * assigns it immediately before reading it, so its value is only meaningful inside the call that
   * set it.
   */
  private static int slot;

  /**
   * Building picker page, 0 or 1. The two arrows in onTouchBuildingPicker move it modulo 2, and
   * refreshModeSprites maps 0 to building index 0 and 1 to building index 3.
   */
  static int mode;

  /**
   * Set by the building picker's main button and cleared by performUpgrade. While it is true,
   * updateUpgradeButtons and onTouchUpgrade accept the upgrade even when the coins fall short, the
   * close and details buttons of layer 42 are hidden, and the close on the upgrade screen plays no
   * sound.
   */
  public static boolean freeUpgradePending;

  /**
   * System time in milliseconds of the last press on the building picker's main button.
   */
  public static long lastActionTime;

  public static final int[] tradesPerTier = {3, 5, 5};

  /**
   * When true, drawLevelUpPopup skips its kind-25 labels and any kind-27 row whose field 16 is 0
   * or 1.
   */
  public static boolean hidden;

  /**
   * Written by updateSlotLayout as the number of finished slots minus 2, so it is -2 when no slot
   * has finished.
   */
  static int pageOffset;

  /**
   * First slotTable row shown on the stall screen; the three visible rows are scrollOffset,
   * scrollOffset + 1 and scrollOffset + 2. Each group of three stall widgets subtracts its own
   * base index to get 0 to 2 and adds this offset.
   */
  public static int scrollOffset;

  /**
   * slotTable row chosen on the stall screen. The deposit picker's confirm button writes the item,
   * amount and time into this row.
   */
  private static int selectedIndex;

  /**
   * Highest unlocked stall row: rows with an index at or below it count as unlocked, so with the
   * starting value 0 only row 0 is open. Each gem purchase in onTouchMarketStalls raises it by
   * one.
   */
  public static int unlockedCount;

  /**
   * Largest scrollOffset the stall screen's forward arrow allows. It is recomputed from
   * unlockedCount on each forward press and held at 7 once it reaches 7.
   */
  private static int scrollLimit;

  /**
   * Gems charged for each stall row unlock, also drawn as the price on locked rows.
   */
  private static int unlockCost;

  /**
   * Amount of the picked item to deposit. The plus and minus buttons keep it between 0 and
   * maxAmount, and picking an item starts it at 1.
   */
  public static int pendingCount;

  /**
   * Held count of the picked item at the moment it was picked; the plus button stops at this
   * value.
   */
  private static int maxAmount;

  /**
   * pageItems slot of the item picked last; the confirm button reads pageItems[pickedIndex].
   */
  private static int pickedIndex;

  /**
   * Coin value of one unit of the picked item, from itemInfo column 28, with item 45 priced as
   * item 42. The picker shows unitValue * pendingCount as the total.
   */
  private static int unitValue;

  /**
   * Current page of the deposit picker; history[stackDepth] holds the start passed to
   * listItemsFrom for that page.
   */
  private static int stackDepth;

  /**
   * {start, next} pair returned by listItemsFrom. pageBounds[1] == 0 means no later page exists.
   */
  private static int pageBounds[];

  /**
   * Start value of each deposit picker page. Entry 0 keeps its initial 0, meaning list from the
   * first item, while resetStack and the forward arrow store the following page's start at
   * stackDepth + 1.
   */
  private static int history[];

  /**
   * Receives the same item indices as pageItems each time listItemsFrom fills a page.
   */
  private static int slotBuffer[];

  /**
   * Item indices shown in the deposit picker's three rows, written by listItemsFrom. Entries past
   * the number of items shown keep whatever the previous page left there.
   */
  private static int pageItems[];

  /**
   * Ten stall rows of {item index, sale state, amount}. Field 1 is -1 for an empty row, 0 for a
   * row whose coins can be collected, and otherwise the ItemData.toTimestamp value taken when the
   * deposit was made.
   */
  public static int slotTable[][];

  /**
   * Sets the starting values of the stall and picker state. The arrays are sized from
   * ItemData.counts, so ItemData must already be usable when this class is first loaded.
   */
  static
  {
    mode = 0;
    freeUpgradePending = false;
    pageOffset = 0;
    scrollOffset = 0;
    selectedIndex = 0;
    unlockedCount = 0;
    scrollLimit = 0;
    unlockCost = 3;
    pendingCount = 0;
    maxAmount = 0;
    pickedIndex = 0;
    unitValue = 0;
    stackDepth = 0;
    pageBounds = new int[2];
    // One page entry per three items plus two spare, since listItemsFrom shows at most three items
    // per page and the forward arrow writes one entry ahead of stackDepth.
    history = new int[ItemData.counts.length / 3 + 2];
    slotBuffer = new int[history.length];
    pageItems = new int[history.length];
    // Ten rows of three ints; the fields are {item, sale state, amount}, as read by
    // drawMarketStalls and onTouchMarketStalls.
    slotTable = new int[10][3];
    // Every row starts empty (-1); a row of zeros reads as sold out.
    for (int i = 0; i < slotTable.length; i++)
    {
      slotTable[i][1] = -1;
    }
  }

  /**
   * Draws the pack shop. Kind-29 rows show a name, an amount or a price for the tier (tierOffset +
   * row[13]), taken from the coin or gem tables depending on payWithCoins.
   */
  public static void drawPackShop(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    // A null table draws nothing.
    if (sprites == null)
    {
      return;
    }

    // Rows are drawn in table order, so a later row paints over an earlier one; onTouchPackShop
    // scans in the opposite order so the top row takes the touch.
    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        case 29:
        {
          // Field 13 gives the row's position within the visible tiers, so each of the three rows
          // advances by one as tierOffset pages forward.
          slot = tierOffset + sprites[i][13];

          String str;

          // Field 16 picks what a kind-29 row shows: 0 the tier's name, 1 its amount, 2 its price,
          // and any other value a single space. With field 13 from 0 to 2 and tierOffset from 0 to
          // 3, slot runs from 0 to 5.
          if (sprites[i][16] == 0)
          {
            if (GameState.payWithCoins)
            {
              // Coin tier names are text ids from 8234 and gem tier names from 8240, one per slot:
              // tierOffset 1 with field 13 equal to 2 gives slot 3, text 8237 for coins or 8243
              // for gems.
              str = " " + GameState.getText(slot + 8234);
            }
            else
            {
              str = " " + GameState.getText(slot + 8240);
            }
          }
          else if (sprites[i][16] == 1)
          {
            if (GameState.payWithCoins)
            {
              // Amounts and prices come from the parallel GameState tables, indexed by the same
              // slot as the name.
              str = " " + GameState.coinAmounts[slot];
            }
            else
            {
              str = " " + GameState.gemAmounts[slot];
            }
          }
          else if (sprites[i][16] == 2)
          {
            if (GameState.payWithCoins)
            {
              str = " " + GameState.coinPrices[slot];
            }
            else
            {
              str = " " + GameState.gemPrices[slot];
            }
          }
          else
          {
            // Other values of field 16 draw the row with a blank string.
            str = " ";
          }

          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], str);
          break;
        }

        default:
        break;
      }
    }
  }

  /**
   * Handles the pack shop by widget index rather than by kind: 3 closes, 8, 16 and 24 buy the tier
   * in their row, 28 pages forward and 29 pages back. Any hit sets GameState.touchHandled and
   * returns true, even when execute is false.
   */
  public static boolean onTouchPackShop(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    // Scans from the last widget to the first so the topmost hit wins.
    for (int i = sprites.length - 1; i >= 0; i--)
    {
      final short sprite[] = sprites[i];
      boolean hit = false;

      switch (i)
      {
        // Close: turns off selection mode and the shop, resets the currency flag to gems, and
        // returns to state 24 with the current screen as parent.
        case 3:
        if (SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            GameState.selectionMode = false;
            GameState.payWithCoins = false;
            GameState.shopOpen = false;
            GameState.setParentState(GameState.screenState);
            GameState.setState(24, false);
            GameState.playSound(9);
          }
          hit = true;
        }
        break;

        case 8:
        case 16:
        case 24:
        if (SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          // A probe with execute false reports the hit without buying.
          if (!execute)
          {
            hit = true;
            break;
          }
          // Field 16 of a buy button is its row among the visible tiers: tierOffset 2 with field
          // 16 equal to 1 buys slot 3.
          slot = tierOffset + sprite[16];

          // Amount and price of both currencies are stored for the slot, whichever currency is
          // active.
          GameState.pendingCoinAmount = GameState.coinAmounts[slot];
          GameState.pendingCoinPrice = GameState.coinPrices[slot];
          GameState.pendingGemAmount = GameState.gemAmounts[slot];
          GameState.pendingGemPrice = GameState.gemPrices[slot];

          // An affordable purchase opens popup reason 8 with message 8248 and sound 13. Too few
          // coins opens reason 10 with message 7287, too few gems reason 10 with message 7286,
          // both with sound 16. All four paths use title 7379 and state 24.
          if (GameState.payWithCoins)
          {
            if (GameState.coins >= GameState.coinPrices[slot])
            {
              GameState.setParentState(GameState.screenState);
              GameState.setState(24, false);
              SpriteDraw.popupTitle = GameState.getText(7379);
              SpriteDraw.popupReason = 8;
              GameState.playSound(13);
              SpriteDraw.setMessageById(2, 8248);
            }
            else
            {
              GameState.setParentState(GameState.screenState);
              GameState.setState(24, false);
              SpriteDraw.popupReason = 10;
              SpriteDraw.popupTitle = GameState.getText(7379);
              GameState.playSound(16);
              SpriteDraw.setMessageById(1, 7287);
            }
          }
          else if (GameState.gems >= GameState.gemPrices[slot])
          {
            GameState.setParentState(GameState.screenState);
            GameState.setState(24, false);
            SpriteDraw.popupTitle = GameState.getText(7379);
            SpriteDraw.popupReason = 8;
            GameState.playSound(13);
            SpriteDraw.setMessageById(2, 8248);
          }
          else
          {
            GameState.setParentState(GameState.screenState);
            GameState.setState(24, false);
            SpriteDraw.popupReason = 10;
            SpriteDraw.popupTitle = GameState.getText(7379);
            GameState.playSound(16);
            SpriteDraw.setMessageById(1, 7286);
          }
          // Set on any hit in the buy rows, whether or not the purchase went through.
          hit = true;
        }
        break;

        case 28:
        if (SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (!execute)
          {
            hit = true;
            break;
          }

          // The click sound plays only while the forward arrow shows frame 9, so a press on the
          // greyed arrow at the end is silent.
          if (SpriteDraw.getCell(layer, 28, 7) == 9)
          {
            GameState.playSound(8);
          }

          // The tierOffset runs from 0 to 3. At the top the forward arrow turns grey, and any lower
          // value re-enables both arrows.
          tierOffset++;

          // Clamping keeps slot within the price tables: at tierOffset 3 the last row reads slot
          // 5.
          if (tierOffset > 3)
          {
            tierOffset = 3;
          }

          // From 2 a press gives 3 and greys the forward arrow; from 0 it gives 1 and sets the
          // forward and back arrows to frames 9 and 8.
          if (tierOffset == 3)
          {
            SpriteDraw.setCell(layer, 28, 7, 11);
          }
          else
          {
            SpriteDraw.setCell(layer, 28, 7, 9);
            SpriteDraw.setCell(layer, 29, 7, 8);
          }

          if (GameState.payWithCoins)
          {
            // Each tier row's icon frame follows the tierOffset. Gem icons start one frame higher than
            // coin icons (86 against 80 at tierOffset 0).
            SpriteDraw.setCell(layer, 5, 7, 80 + tierOffset);
            // Coin tier icons at tierOffset 1 are frames 81, 82 and 83.
            SpriteDraw.setCell(layer, 13, 7, 80 + 1 + tierOffset);
            SpriteDraw.setCell(layer, 21, 7, 80 + 2 + tierOffset);
          }
          else
          {
            // Gem tier icons at tierOffset 1 are frames 87, 88 and 89.
            SpriteDraw.setCell(layer, 5, 7, 85 + 1 + tierOffset);
            SpriteDraw.setCell(layer, 13, 7, 85 + 2 + tierOffset);
            SpriteDraw.setCell(layer, 21, 7, 85 + 3 + tierOffset);
          }

          hit = true;
        }
        break;

        case 29:
        if (SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (!execute)
          {
            hit = true;
            break;
          }

          // Mirror of the forward arrow: the sound plays only while the back arrow shows frame 8,
          // and at 0 the arrow takes frame 10.
          if (SpriteDraw.getCell(layer, 29, 7) == 8)
          {
            GameState.playSound(8);
          }

          // Decrements only above 0, so the offset never goes negative.
          if (tierOffset > 0)
          {
            tierOffset--;
          }

          // Reaching 0 greys the back arrow; any higher value shows both arrows active again.
          if (tierOffset == 0)
          {
            SpriteDraw.setCell(layer, 29, 7, 10);
          }
          else
          {
            SpriteDraw.setCell(layer, 29, 7, 8);
            SpriteDraw.setCell(layer, 28, 7, 9);
          }

          // Icon frames follow the new offset with the same formula as the forward arrow.
          if (GameState.payWithCoins)
          {
            SpriteDraw.setCell(layer, 5, 7, 80 + tierOffset);
            SpriteDraw.setCell(layer, 13, 7, 80 + 1 + tierOffset);
            SpriteDraw.setCell(layer, 21, 7, 80 + 2 + tierOffset);
          }
          else
          {
            SpriteDraw.setCell(layer, 5, 7, 85 + 1 + tierOffset);
            SpriteDraw.setCell(layer, 13, 7, 85 + 2 + tierOffset);
            SpriteDraw.setCell(layer, 21, 7, 85 + 3 + tierOffset);
          }
          hit = true;
        }
        break;

        default:
        break;
      }

      // The first widget hit, counted from the end, marks the touch handled and ends the scan.
      if (hit)
      {
        GameState.touchHandled = true;
        return true;
      }
    }

    return false;
  }

  /**
   * Puts the pack shop layer 50 back to tier 0 for the currency in GameState.payWithCoins, so that
   * flag must already hold the currency to show.
   */
  public static void resetPackShop()
  {
    // Stops animation and plays sound 10 before the layout is rewritten.
    SpriteDraw.animating = false;
    GameState.playSound(10);
    tierOffset = 0;
    // At tier 0 the back arrow is greyed with frame 10 and the forward arrow is active with frame
    // 9, matching the arrow handlers in onTouchPackShop.
    SpriteDraw.setCell(50, 29, 7, 10);
    SpriteDraw.setCell(50, 28, 7, 9);

    // Coins and gems swap frames 48 and 49 between the widget columns 6, 14, 22 and 10, 18, 26,
    // and the title in field 11 of widget 2 takes text 8246 for coins or 8247 for gems.
    if (GameState.payWithCoins)
    {
      SpriteDraw.setCell(50, 2, 11, 8246);
      SpriteDraw.setCell(50, 6, 7, 48);
      SpriteDraw.setCell(50, 14, 7, 48);
      SpriteDraw.setCell(50, 22, 7, 48);
      SpriteDraw.setCell(50, 10, 7, 49);
      SpriteDraw.setCell(50, 18, 7, 49);
      SpriteDraw.setCell(50, 26, 7, 49);
      // tierOffset is already 0 here, so these resolve to frames 80, 81 and 82.
      SpriteDraw.setCell(50, 5, 7, 80 + tierOffset);
      // The icon frames use the same formulas as the arrow handlers so the rows match once the
      // player pages.
      SpriteDraw.setCell(50, 13, 7, 80 + 1 + tierOffset);
      SpriteDraw.setCell(50, 21, 7, 80 + 2 + tierOffset);
    }
    else
    {
      // Gem mode: title text 8247, swapped column frames, and icon frames 86, 87 and 88.
      SpriteDraw.setCell(50, 2, 11, 8247);
      SpriteDraw.setCell(50, 6, 7, 49);
      SpriteDraw.setCell(50, 14, 7, 49);
      SpriteDraw.setCell(50, 22, 7, 49);
      SpriteDraw.setCell(50, 10, 7, 48);
      SpriteDraw.setCell(50, 18, 7, 48);
      SpriteDraw.setCell(50, 26, 7, 48);
      SpriteDraw.setCell(50, 5, 7, 85 + 1 + tierOffset);
      SpriteDraw.setCell(50, 13, 7, 85 + 2 + tierOffset);
      SpriteDraw.setCell(50, 21, 7, 85 + 3 + tierOffset);
    }
  }

  /**
   * Draws the level panel. Text rows 2 and 4 show only below level 35 and row 9 from level 35; row
   * 7 shows the experience numbers; icon row 3 lays out the level reward icons; icon row 6 is the
   * experience bar.
   */
  public static void drawLevelPanel(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        if (2 == i)
        {
          // SpriteDraw.counter is passed as the only argument of text 7408.
          final String s = "" + SpriteDraw.counter;

          if (GameState.playerLevel < 35)
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
            TextFormat.format(GameState.getText(7408),
            new String[]
            {s}));
          }
        }
        else if (4 == i)
        {
          if (GameState.playerLevel < 35)
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], GameState.getText(7427));
          }
        }
        else if (9 == i)
        {
          if (GameState.playerLevel >= 35)
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], GameState.getText(7604));
          }
        }
        else if (7 == i)
        {
          // The experience numbers show up to level 99. experienceTable is read at playerLevel, so
          // it needs an entry for every level shown.
          if (GameState.playerLevel <= 99)
          {
            int cu = GameState.experience;
            // Value the experience bar and label compare against at the current level.
            int mx = GameState.experienceTable[GameState.playerLevel];

            // Values above 1000 are shown in thousands by integer division: 2500 of 12000 reads "2
            // / 12", while exactly 1000 stays 1000.
            if (cu > 1000)
            {
              cu = (cu / 1000);
            }

            if (mx > 1000)
            {
              mx = (mx / 1000);
            }

            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "" + cu + " / " + mx);
          }
        }
        else
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        }
        break;

        case 27:
        if (3 == i)
        {
          // Horizontal offsets that centre up to four icons at 30 px spacing. One icon sits at 0.
          // Two sit at -15 and +15. Three sit at -30, 0 and +30. Four sit at -45, -15, +15 and
          // +45, shifted left by the lower anchor.
          int oneIconX = -(SpriteDraw.levelItemCount - 1) * 30;
          // The four-icon layout starts at a fixed -45 and does not depend on the count.
          int fourIconsX = -45;

          // With two icons this is -15; with three, threeIconsX is -30.
          int twoIconsX = -(SpriteDraw.levelItemCount / 2) * 30 + 15;
          int threeIconsX = -(SpriteDraw.levelItemCount / 2) * 30;

          // The clamp comes after the start positions are taken, so a count above 4 still takes
          // the four-icon branch with its fixed -45 start.
          if (SpriteDraw.levelItemCount > 4)
          {
            SpriteDraw.levelItemCount = 4;
          }

          for (int k = 0; k < SpriteDraw.levelItemCount; k++)
          {
            if (SpriteDraw.levelItemCount == 1)
            {
              // Icon k is drawn from sheet GameState.slotSheets[k] with frame levelItemFrames[k],
              // so both arrays need as many entries as icons drawn, up to four.
              SpriteDraw.drawSpriteFrame(g, layer, posX + oneIconX, posY, sprites[i], GameState.slotSheets[k],
              SpriteDraw.levelItemFrames[k], -1);
              oneIconX += 30;
            }
            else if (SpriteDraw.levelItemCount == 2)
            {
              SpriteDraw.drawSpriteFrame(g, layer, posX + twoIconsX, posY, sprites[i], GameState.slotSheets[k],
              SpriteDraw.levelItemFrames[k], -1);
              twoIconsX += 30;
            }
            else if (SpriteDraw.levelItemCount == 3)
            {
              SpriteDraw.drawSpriteFrame(g, layer, posX + threeIconsX, posY, sprites[i], GameState.slotSheets[k],
              SpriteDraw.levelItemFrames[k], -1);
              threeIconsX += 30;
            }
            else
            {
              // In the four-icon layout the row is also raised 12 px.
              SpriteDraw.drawSpriteFrame(g, layer, posX + fourIconsX, posY - 12, sprites[i],
              GameState.slotSheets[k], SpriteDraw.levelItemFrames[k], -1);
              fourIconsX += 30;
            }
          }
        }
        else if (6 == i)
        {
          // The bar appears only with some experience and only up to level 99.
          if (GameState.playerLevel <= 99 && GameState.experience > 0)
          {
            /*
             * ------------------------------------------------------------------
             * draw sprite background
             * ------------------------------------------------------------------
             */
            SpriteDraw.layoutSprite(posX, posY, sprites[i], sprites[i][5], sprites[i][7],
            SpriteDraw.clipRect, true);

            /*
             * ------------------------------------------------------------------
             * clip to the filled portion
             * ------------------------------------------------------------------
             */
            int p = (GameState.experience << 8) / GameState.experienceTable[GameState.playerLevel];
            // p is the fill in 1/256 steps: 300 of 1200 experience gives (300 << 8) / 1200 = 64,
            // so the clip width becomes width * 64 >> 8, a quarter. Math.min keeps the clip at
            // full width when experience reaches the table value.
            SpriteDraw.clipRect[2] = Math.min((SpriteDraw.clipRect[2] * p) >> 8, SpriteDraw.clipRect[2]);

            // The clip limits the next icon draw to the filled part of the bar.
            TextFormat.setClip(TextFormat.graphics, SpriteDraw.clipRect[0], SpriteDraw.clipRect[1],
            SpriteDraw.clipRect[2], SpriteDraw.clipRect[3], true);

            // Draws the full bar image; only the clipped part shows.
            SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);

            /*
             * ------------------------------------------------------------------
             * SET FULL CLIPPING AGAIN
             * ------------------------------------------------------------------
             */
            TextFormat.setClip(g, 0, 0, 320, 240, true);
          }
        }
        else
        {
          SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        }
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Reacts only to widget 1, which returns to state 24 with sound 9. touchHandled is set on a hit
   * even when execute is false.
   */
  public static boolean onTouchLevelPanel(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (j)
      {
        case 1:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch,
        true))
        {
          // Marked handled before the execute check, so probes also consume the touch.
          GameState.touchHandled = true;
          if (!execute)
          {
            return true;
          }
          GameState.playSound(9);
          GameState.setState(24, true);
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
   * Draws the reputation panel: text row 2 shows the next reputation threshold, row 7 reputation
   * against reputationTarget, and icon row 6 a bar filled in proportion.
   */
  public static void drawReputationPanel(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {

    // Shared by rows 2 and 7 within one draw; row 2 comes first in the table and fills it before
    // row 7 overwrites it.
    String str = "";

    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        // Chooses the first threshold the reputation is still below: 90 gives "130", 900 gives
        // "1000", 5200 gives "5500". From 20000 up no branch matches and str keeps its earlier
        // value.
        if (2 == i)
        {
          if (GameState.reputation < 130)
          {
            str = "130";
          }
          else if (GameState.reputation < 260)
          {
            str = "260";
          }
          else if (GameState.reputation < 520)
          {
            str = "520";
          }
          else if (GameState.reputation < 1000)
          {
            str = "1000";
          }
          else
          {
            // From 1000 the thresholds step by 500 up to 6000, then by 1000 up to 10000, then jump
            // to 12000, 15000 and 20000.
            if (GameState.reputation < 1500)
            {
              str = "1500";
            }
            else if (GameState.reputation < 2000)
            {
              str = "2000";
            }
            else if (GameState.reputation < 2500)
            {
              str = "2500";
            }
            else if (GameState.reputation < 3000)
            {
              str = "3000";
            }
            else if (GameState.reputation < 3500)
            {
              str = "3500";
            }
            else if (GameState.reputation < 4000)
            {
              str = "4000";
            }
            else if (GameState.reputation < 4500)
            {
              str = "4500";
            }
            else if (GameState.reputation < 5000)
            {
              str = "5000";
            }
            else if (GameState.reputation < 5500)
            {
              str = "5500";
            }
            else if (GameState.reputation < 6000)
            {
              str = "6000";
            }
            else if (GameState.reputation < 7000)
            {
              str = "7000";
            }
            else if (GameState.reputation < 8000)
            {
              str = "8000";
            }
            else if (GameState.reputation < 9000)
            {
              str = "9000";
            }
            else if (GameState.reputation < 10000)
            {
              str = "10000";
            }
            else if (GameState.reputation < 12000)
            {
              str = "12000";
            }
            else if (GameState.reputation < 15000)
            {
              str = "15000";
            }
            else if (GameState.reputation < 20000)
            {
              str = "20000";
            }
          }

          // The threshold is the single argument of text 7406.
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
          TextFormat.format(GameState.getText(7406),
          new String[]
          {str}));
        }
        else if (7 == i)
        {
          // Raw values, with no scaling to thousands as on the level panel.
          str = "" + GameState.reputation + " / " + GameState.reputationTarget;
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], str);
        }
        else
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        }
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        case 27:
        if (6 == i)
        {
          // The bar is drawn only for positive reputation.
          if (GameState.reputation > 0)
          {
            /*
             * ------------------------------------------------------------------
             * draw sprite background
             * ------------------------------------------------------------------
             */
            int p = 0;

            SpriteDraw.layoutSprite(posX, posY, sprites[i], sprites[i][5], sprites[i][7],
            SpriteDraw.clipRect, true);

            // A target below 1 forces p to 0, which avoids a division by zero and gives a bar of
            // zero width.
            if (GameState.reputationTarget < 1)
            {
              p = 0;
            }
            else
            {
              // Same 1/256 scaling as the experience bar: 50 of 200 gives 64, a quarter width.
              p = (GameState.reputation << 8) / GameState.reputationTarget;
            }
            // Math.min keeps the fill from exceeding the bar when reputation is above the target.
            SpriteDraw.clipRect[2] = Math.min((SpriteDraw.clipRect[2] * p) >> 8, SpriteDraw.clipRect[2]);

            TextFormat.setClip(TextFormat.graphics, SpriteDraw.clipRect[0], SpriteDraw.clipRect[1],
            SpriteDraw.clipRect[2], SpriteDraw.clipRect[3], true);

            SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);

            /*
             * ------------------------------------------------------------------
             * SET FULL CLIPPING AGAIN
             * ------------------------------------------------------------------
             */
            TextFormat.setClip(g, 0, 0, 320, 240, true);
          }
        }
        else
        {
          SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        }
        break;

        default:
        break;
      }
    }

  }

  /**
   * Same single button at index 1 as onTouchLevelPanel, returning to state 24 with sound 9.
   */
  public static boolean onTouchReputationPanel(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (j)
      {
        case 1:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch,
        true))
        {
          // Unlike onTouchLevelPanel, touchHandled is set only when the action executes.
          if (!execute)
          {
            return true;
          }
          GameState.touchHandled = true;
          GameState.playSound(9);
          GameState.setState(24, true);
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
   * Draws the building picker rows by kind, with every text taken from the row data.
   */
  public static void drawBuildingPicker(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {

    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Activates each icon row whose field 7 is negative while field 8 is 0 or more; other rows are
   * left as they are.
   */
  public static void prepareSprites(final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      if (27 == sprites[i][0])
      {
        // Both conditions must hold; a row with field 8 below 0 is never activated here.
        if (sprites[i][7] < 0 && sprites[i][8] >= 0)
        {
          SpriteDraw.activateWidget(sprites[i]);
        }
      }
    }
  }

  /**
   * Widgets 1 and 2 switch the picker mode, and widget 5 jumps to the building for the current
   * mode. A probe with execute false returns true on a hit without acting.
   */
  public static boolean onTouchBuildingPicker(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (j)
      {

        /*
         * --------------------------------------------------------------------
         * next mode
         * --------------------------------------------------------------------
         */
        case 1:
        // Widget 1 steps forward, widget 2 back; with only two modes both toggle between 0 and 1.
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch,
        true))
        {
          if (!execute)
          {
            return true;
          }

          // The + 2 keeps the left side positive so % never returns a negative value: mode 1 gives
          // (1 + 2 + 1) % 2 = 0.
          mode = (mode + 2 + 1) % 2;
          refreshModeSprites();
          GameState.playSound(8);
          return true;
        }
        break;

        /*
         * --------------------------------------------------------------------
         * previous mode
         * --------------------------------------------------------------------
         */
        case 2:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch,
        true))
        {
          if (!execute)
          {
            return true;
          }

          // mode 0 gives (0 + 2 - 1) % 2 = 1, the same as stepping forward.
          mode = (mode + 2 - 1) % 2;
          refreshModeSprites();
          GameState.playSound(8);
          return true;
        }
        break;

        /*
         * --------------------------------------------------------------------
         * button
         * --------------------------------------------------------------------
         */
        case 5:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch,
        true))
        {
          if (!execute)
          {
            return true;
          }
          // Records the press time, opens quest page 0 and arms freeUpgradePending, which lets the
          // upgrade screen accept the upgrade without enough coins.
          lastActionTime = System.currentTimeMillis();
          ItemData.showQuestPage(0);
          freeUpgradePending = true;
          SpriteDraw.animating = false;

          // Mode 0 selects the building at Game.buildingIndices[0], mode 1 the one at index 3;
          // other modes keep Game.current as it is.
          switch (mode)
          {
            case 0:
            Game.current = GameState.world.buildings[Game.buildingIndices[0]];
            break;

            case 1:
            Game.current = GameState.world.buildings[Game.buildingIndices[3]];
            break;

            default:
            break;
          }

          // Every scrollTo in this class targets the building position minus 80 and 120.
          GameState.scrollTo(Game.current.posX - 80,
          Game.current.posY - 120);

          GameState.playSound(11);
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
   * Rewrites layer 52's frames and texts (fields 7 and 11) for the current mode, then moves
   * Game.current and the camera to that mode's building. It must run after each change of mode so
   * the panel and the camera agree.
   */
  public static void refreshModeSprites()
  {
    switch (mode)
    {
      // Mode 0 uses frames 0 and 3 with texts 4181 and 5173; mode 1 uses frames 1 and 2 with texts
      // 4187 and 5174.
      case 0:
      SpriteDraw.setCell(52, 7, 7, 0);
      SpriteDraw.setCell(52, 6, 7, 3);
      SpriteDraw.setCell(52, 4, 11, 4181);
      SpriteDraw.setCell(52, 3, 11, 5173);
      Game.current = GameState.world.buildings[Game.buildingIndices[0]];
      break;

      case 1:
      SpriteDraw.setCell(52, 7, 7, 1);
      SpriteDraw.setCell(52, 6, 7, 2);
      SpriteDraw.setCell(52, 4, 11, 4187);
      SpriteDraw.setCell(52, 3, 11, 5174);
      Game.current = GameState.world.buildings[Game.buildingIndices[3]];
      break;

      default:
      break;
    }

    GameState.scrollTo(Game.current.posX - 80,
    Game.current.posY - 120);
  }

  /**
   * Draws the reputation notice: text row 4 shows "1" and row 2 shows text 7396 followed by " : "
   * and the reputation.
   */
  public static void drawReputationNotice(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        // Row indices decide the text; every other text row draws its own.
        if (4 == i)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "1");
        }
        else if (2 == i)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], GameState.getText(7396)
          + " : " + GameState.reputation);
        }
        else
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        }
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Same activation rule as prepareSprites: icon rows with negative field 7 and non-negative field
   * 8.
   */
  public static void prepareReputationNotice(final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      if (27 == sprites[i][0])
      {
        if (sprites[i][7] < 0 && sprites[i][8] >= 0)
        {
          SpriteDraw.activateWidget(sprites[i]);
        }
      }
    }
  }

  /**
   * A hit on any icon or text-image row claims the touch, but only rows whose field 7 is 99, 76 or
   * 37 close the notice.
   */
  public static boolean onTouchReputationNotice(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      // Switches on the row kind, not on the index as the panel handlers do.
      switch (sprites[j][0])
      {
        case 27:
        case 28:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch, true))
        {
          if (!execute)
          {
            return true;
          }

          final short frame = sprites[j][7];

          // Any other hit row leaves the switch, and the scan goes on to lower rows; if none acts
          // the method returns false.
          if (99 != frame && 76 != frame && 37 != frame)
          {
            break;
          }

          // Records the current screen as parent before the state changes.
          GameState.setParentState(GameState.screenState);
          GameState.playSound(11);

          // With a quest active, row 4 column 11 of ItemData.quests is set to 2 unless row 1
          // column 1 equals 6, and the quest then advances by 2.
          if (GameState.questActive)
          {
            if (ItemData.quests[1][1] != 6)
            {
              ItemData.quests[4][11] = 2;
            }

            ItemData.advanceQuest(2);
          }

          // Returns to the screen saved in GameState.returnScreen.
          GameState.setState(GameState.returnScreen, false);

          // Bit 4 of unlockFlags (mask 0x10) makes this one-time: at 200 reputation notification 4
          // is queued and the bit set, so later closings skip it.
          if (GameState.reputation >= 200
          && !SpriteDraw.isBitSet(GameState.unlockFlags, 4))
          {
            ItemData.addNotification(4, false, 0);
            GameState.unlockFlags |= 0x10;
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
   * Draws the option menu only while SpriteDraw.changed is set; otherwise the call draws nothing.
   */
  public static void drawOptionMenu(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }
    // Checked after the null test; an unchanged frame returns with nothing drawn.
    if (!SpriteDraw.changed)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Blocks and text rows absorb a touch by returning true with no action; icon and text-image rows
   * go to onTouchSpriteAction.
   */
  public static boolean onTouchOptionMenu(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    // A null table is logged and treated as a miss.
    if (sprites == null)
    {
      TextFormat.log("---------- TOUCH HERE ----------");
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        // Hits on blocks and text rows return true whatever execute is, so they act only as touch
        // stoppers.
        case 23:
        if (true == SpriteDraw.isBlockHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 24:
        if (true == SpriteDraw.isTextHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        // Kinds 27 and 28 share the same action routine.
        case 27:
        if (true
        == onTouchSpriteAction(layer, offX, offY, sprites[j], touch, execute))
        {
          return true;
        }
        break;

        case 28:
        if (true
        == onTouchSpriteAction(layer, offX, offY, sprites[j], touch, execute))
        {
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
   * Runs the option menu action chosen by field 16 of one row. Values 0, 1 and 2 change state; any
   * other value absorbs the hit with no action.
   */
  private static boolean onTouchSpriteAction(final int layer, final int offX,
  final int offY,
  final short[] sprite,
  final int touch,
  final boolean execute)
  {

    if (sprite == null)
    {
      return false;
    }

    /*
     * ------------------------------------------------------------------------
     * execute action
     * ------------------------------------------------------------------------
     */
    switch (sprite[16])
    {
      // Value 0: stores the action type, moves to state 21, refreshes and plays sound 11.
      case 0:
      if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
      {
        if (!execute)
        {
          return true;
        }
        // The action type is kept so the next screen can tell which option opened it.
        SpriteDraw.actionType = sprite[16];

        GameState.setState(21, true);
        GameState.refresh();
        GameState.playSound(11);
        return true;
      }
      break;

      // Value 1 moves to state 22. In challenge mode it refreshes and starts a challenge at (0, 0)
      // instead of playing the sound.
      case 1:
      if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
      {
        if (!execute)
        {
          return true;
        }

        SpriteDraw.actionType = sprite[16];
        GameState.setState(22, true);
        // Only the non-challenge path plays sound 11.
        if (GameState.challengeMode)
        {
          GameState.refresh();
          GameState.startChallenge(0, 0);
        }
        else
        {
          GameState.playSound(11);
        }

        return true;
      }
      break;

      // Value 2 moves to state 17 with sound 9.
      case 2:
      if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
      {
        if (!execute)
        {
          return true;
        }
        SpriteDraw.actionType = sprite[16];

        GameState.setState(17, true);
        GameState.refresh();
        GameState.playSound(9);
        return true;
      }
      break;

      // Unknown values still return true on a hit, so the touch does not pass to rows below.
      default:
      if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
      {
        if (!execute)
        {
          return true;
        }
        return true;
      }
      break;
    }

    return false;
  }

  /**
   * Fills the worker slots 4 to 8 of layer 43 for Game.current. The branch does not depend on the
   * loop index, so all five slots take the same branch.
   */
  public static void prepareBuildingInfo()
  {
    final Character current = Game.current;
    int upgrade = current.upgradeLevel;
    int workersLeft = current.workers;

    // Rows 2 and 3 are always shown.
    SpriteDraw.setCell(43, 2, 18, 1);
    SpriteDraw.setCell(43, 3, 15, 1);

    for (int i = 4; i <= 8; i++)
    {
      // Type ids up to 111 below upgrade level 2 show worker icons; anything else hides the five
      // slots.
      if (current.typeId <= 111 && upgrade < 2)
      {
        SpriteDraw.setCell(43, i, 18, 1);
        SpriteDraw.setCell(43, 9, 15, 1);
        SpriteDraw.setCell(43, 10, 15, 1);

        /*
         * ----------------------------------------------------------------------
         * display images
         * ----------------------------------------------------------------------
         */
        SpriteDraw.setCell(43, i, 1, IconTable.workerIcons[upgrade][i - 4]);

        // The first `workers` slots get frame 91 and the rest 90: with 2 workers, slots 4 and 5
        // show 91 and slots 6 to 8 show 90.
        if (workersLeft > 0)
        {
          SpriteDraw.setCell(43, i, 7, 91);
        }
        else
        {
          SpriteDraw.setCell(43, i, 7, 90);
        }

        // Counts down across the loop; once it reaches 0 or less, the remaining slots all take
        // frame 90.
        workersLeft--;

        SpriteDraw.setCell(43, 11, 15, 0);
      }
      else
      {
        // In the hidden case widget 11 is shown instead of widgets 9 and 10.
        SpriteDraw.setCell(43, i, 18, 0);
        SpriteDraw.setCell(43, 11, 15, 1);
        SpriteDraw.setCell(43, 9, 15, 0);
        SpriteDraw.setCell(43, 10, 15, 0);
      }
    }
  }

  /**
   * Widget 12 closes the info screen and ends selection mode. Every other row, and a touch that
   * misses widget 12, goes to the default, which absorbs hits on blocks, text and icons without
   * acting.
   */
  public static boolean onTouchBuildingInfo(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    boolean proceed = false;

    for (int i = sprites.length - 1; i >= 0; i--)
    {
      final short sprite[] = sprites[i];

      switch (i)
      {
        // With no break after it, a miss on widget 12 runs the default checks for that same row.
        case 12:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (!execute)
          {
            return true;
          }

          // Parent first, then state 24, so the panel returns to the screen it came from.
          GameState.setParentState(GameState.screenState);

          GameState.setState(24, false);
          GameState.playSound(9);

          /*
           * ------------------------------------------------------------------
           * terminate selection mode
           * ------------------------------------------------------------------
           */
          GameState.selectionMode = false;
          return true;
        }
        // a miss falls through to the generic handlers

        default:
        /*
         * ------------------------------------------------------------------
         * handle backgrounds
         * ------------------------------------------------------------------
         */
        if (sprite[0] == 23)
        {
          // A block hit returns true whether or not execute is set.
          proceed = SpriteDraw.isBlockHit(layer, offX, offY, sprite, touch);
          if (proceed)
          {
            if (!execute)
            {
              return true;
            }
            return true;
          }
        }

        /*
         * ------------------------------------------------------------------
         * handle text buttons
         * ------------------------------------------------------------------
         */
        else if (sprite[0] == 24)
        {
          proceed = SpriteDraw.isTextHit(layer, offX, offY, sprite, touch);
          if (proceed)
          {
            if (!execute)
            {
              return true;
            }
            return true;
          }
        }

        /*
         * ------------------------------------------------------------------
         * handle animations
         * ------------------------------------------------------------------
         */
        else if (sprite[0] == 27)
        {
          // Icon rows use the fuller hit test; any hit is absorbed without an action.
          proceed = SpriteDraw.checkHitFull(layer, offX, offY, sprite, touch, false, false, true);
          if (proceed)
          {
            if (!execute)
            {
              return true;
            }

            return true;
          }
        }
        break;
      }
      // A hit already returned above, so proceed does not reach here as true.
      if (proceed)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds the info labels of Game.current. Block and icon rows draw and move on with continue;
   * text rows leave the switch with the chosen text and are drawn by the single drawItem at the
   * end of the loop, with null when nothing sets a text.
   */
  public static void drawDynamicLabels(final Graphics g,
  final int layer, final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    // text is reset for each row, so a value never carries over to the next one.
    for (int i = 0; i < sprites.length; i++)
    {
      String text;

      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        continue;

        case 24:
        {
          text = null;
          final Character building = Game.current;
          final int category = Game.current.category;

          /*
           * ------------------------------------------------------------------
           * display basic information
           * ------------------------------------------------------------------
           */
          if (sprites[i][11] == -1)
          {
            // Only text rows whose field 11 is -1 get computed text.
            switch (i)
            {
              case 3:
              // Category 0 shows output with its bonus below upgrade level 2, e.g. "12(+3)", and
              // the bare output from level 2.
              if (category == 0)
              {
                if (Game.current.upgradeLevel < 2)
                {
                  text = "" + building.output + "(+" + building.outputBonus + ")";
                  break;
                }
                if (Game.current.upgradeLevel >= 2)
                {
                  text = "" + building.output;
                }
                break;
              }
              if (category == 1)
              {
                // Item value 27 counts tenths of a percent and each upgrade adds 2: base 15 shows
                // "1.5% (+0.2%)" at level 0, "1.7% (+0.2%)" at level 1 and "1.9%" from level 2.
                int base = Game.getItemValue(building.typeId, 27);
                float percentAtLevel0 = base / 10.0F;
                float percentAtLevel1 = (base + 2) / 10.0F;
                float percentAtLevel2 = (base + 4) / 10.0F;
                if (Game.current.upgradeLevel == 0)
                {
                  text = "" + String.valueOf(percentAtLevel0) + "%" + " (+0.2%)";
                  break;
                }
                if (Game.current.upgradeLevel == 1)
                {
                  text = "" + String.valueOf(percentAtLevel1) + "%" + " (+0.2%)";
                  break;
                }
                text = "" + String.valueOf(percentAtLevel2) + "%";
              }
              break;

              // Rows 9 and 10 show the current and next level, counting from 1: upgrade level 0
              // reads 1 and 2.
              case 9:
              text = GameState.getText(7435)
              + " " + (building.upgradeLevel + 1);
              break;

              case 10:
              text = GameState.getText(7435)
              + " " + (building.upgradeLevel + 2);
              break;

              // Row 11 repeats the current level except for categories 2 and 3, where its text
              // stays null.
              case 11:
              if (category != 2 && category != 3)
              {
                text = GameState.getText(7435) + " "
                + (building.upgradeLevel + 1);
              }
              break;

              default:
              break;
            }
          }

          // Row 13 always shows the building's name, whatever field 11 holds.
          if (i == 13)
          {
            text = SpriteDraw.buildingName(Game.current.typeId);
          }
          break;
        }

        case 27:
        SpriteDraw.drawBuildingInfoElement(g, layer, posX, posY, sprites[i]);
        continue;

        // Kind 29 with field 16 equal to 0 is the name and 1 the description; both leave through
        // break to the shared drawItem.
        case 29:
        if (sprites[i][16] == 0)
        {
          text = SpriteDraw.buildingName(Game.current.typeId);
          break;
        }
        // Field 16 equal to 1 gives the description of the current type.
        if (sprites[i][16] == 1)
        {
          text = SpriteDraw.buildingDescription(Game.current.typeId);
          break;
        }
        // Kind 29 with field 16 == 2 draws itself only during selection when the current building
        // has fewer than two workers.
        if (sprites[i][16] == 2 && GameState.selectionMode
        && Game.current.workers < 2)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
          GameState.getText(7284));
        }
        continue;

        default:
        continue;
      }

      // Reached only through break, so blocks, icons and other kinds are not drawn twice.
      SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
    }
  }

  /**
   * Same activation rule as prepareSprites, but with no null check, so the table must not be null.
   */
  public static void prepareButtons(final short[][] sprites)
  {
    /*
     * ------------------------------------------------------------------------
     * prepare TEXT BUTTONS
     * ------------------------------------------------------------------------
     */
    for (int i = 0; i < sprites.length; i++)
    {
      // Only icon rows are considered.
      if (27 == sprites[i][0])
      {
        if (sprites[i][7] < 0 && sprites[i][8] >= 0)
        {
          SpriteDraw.activateWidget(sprites[i]);
        }
      }
    }
  }

  /**
   * Draws the level-up popup. Text row 7 needs level items, kind-25 labels show the new level, and
   * icon rows with field 16 equal to 0 lay out the level reward icons.
   */
  public static void drawLevelUpPopup(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        // With no level items text row 7 is skipped.
        if (7 == i && 0 == SpriteDraw.levelItemCount)
        {
          break;
        }
        if (5 == i)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "1");
        }
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 25:
        {
          short valueTag;
          // Labels are shown only when not hidden and field 13 is non-zero; 1 and 2 pick between
          // two formats of the level.
          if (!hidden && (valueTag = sprites[i][13]) != 0)
          {
            // Tag 1 passes the level through the pattern "%s0".
            if (1 == valueTag)
            {
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
              TextFormat.format("%s0", new String[]
              {String.valueOf(GameState.playerLevel)}));
              break;
            }
            // Tag 2 puts the level into text 7296; other tags draw nothing.
            if (2 == valueTag)
            {
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
              TextFormat.format(
              GameState.getText(7296),
              new String[]
              {String.valueOf(GameState.playerLevel)}));
            }
          }
          break;
        }

        case 27:
        {
          // Field 16 marks the icon kind: 0 the reward icons, 1 another hideable icon, others
          // plain.
          final short status = sprites[i][16];

          // While hidden, statuses 0 and 1 are skipped and the rest fall through to the plain
          // draw.
          if (hidden)
          {
            if (0 == status || 1 == status)
            {
              break;
            }
          }
          else if (0 == status)
          {
            // Status-0 rows on sheet 38 repeat the row's own icon once per level item at 30 px
            // steps from -(count - 1) * 30: three items draw at -60, -30 and 0.
            if (38 == sprites[i][5])
            {
              int iconX = -(SpriteDraw.levelItemCount - 1) * 30;

              for (int k = 0; k < SpriteDraw.levelItemCount; k++)
              {
                SpriteDraw.drawIconIfActive(g, layer, posX + iconX, posY, sprites[i]);
                iconX += 30;
              }
              break;
            }

            // Other status-0 rows use the same offsets as drawLevelPanel's icon row, but the
            // four-icon layout stays on the same baseline here.
            int oneIconX = -(SpriteDraw.levelItemCount - 1) * 30;
            int fourIconsX = -45;
            int twoIconsX = -(SpriteDraw.levelItemCount / 2) * 30 + 15;
            int threeIconsX = -(SpriteDraw.levelItemCount / 2) * 30;

            // As in drawLevelPanel, the clamp follows the start positions, so a count above 4
            // draws four icons from -45.
            if (SpriteDraw.levelItemCount > 4)
            {
              SpriteDraw.levelItemCount = 4;
            }

            for (int k = 0; k < SpriteDraw.levelItemCount; k++)
            {
              if (SpriteDraw.levelItemCount == 1)
              {
                SpriteDraw.drawSpriteFrame(g, layer, posX + oneIconX, posY, sprites[i], GameState.slotSheets[k],
                SpriteDraw.levelItemFrames[k], -1);
                oneIconX += 30;
              }
              else if (SpriteDraw.levelItemCount == 2)
              {
                SpriteDraw.drawSpriteFrame(g, layer, posX + twoIconsX, posY, sprites[i], GameState.slotSheets[k],
                SpriteDraw.levelItemFrames[k], -1);
                twoIconsX += 30;
              }
              else if (SpriteDraw.levelItemCount == 3)
              {
                SpriteDraw.drawSpriteFrame(g, layer, posX + threeIconsX, posY, sprites[i], GameState.slotSheets[k],
                SpriteDraw.levelItemFrames[k], -1);
                threeIconsX += 30;
              }
              else
              {
                // Icon k uses sheet slotSheets[k] and frame levelItemFrames[k].
                SpriteDraw.drawSpriteFrame(g, layer, posX + fourIconsX, posY, sprites[i], GameState.slotSheets[k],
                SpriteDraw.levelItemFrames[k], -1);
                fourIconsX += 30;
              }
            }
            break;
          }
          // Statuses other than 0, and hidden rows not skipped above, draw plainly.
          SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
          break;
        }

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Closes the level-up popup from an icon or text-image row whose field 7 frame is 99, 76 or 37,
   * and on the first qualifying close starts tutorial 91.
   */
  public static boolean onTouchLevelUpPopup(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        case 27:
        case 28:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch, true))
        {
          if (!execute)
          {
            return true;
          }

          // Same closing frames as onTouchReputationNotice: 99, 76 and 37.
          final short frame = sprites[j][7];

          // A hit on any other frame leaves the switch, and the scan tries lower rows.
          if (99 != frame && 76 != frame && 37 != frame)
          {
            break;
          }

          // Parent is set before the state change so the return screen is recorded.
          GameState.setParentState(GameState.screenState);
          GameState.playSound(11);

          // Total held count of items 0 to 44; it must be positive for the tutorial below to
          // start.
          int sum = 0;
          for (int s = 0; s < 45; s++)
          {
            sum += ItemData.counts[s];
          }

          // Returns to the saved screen first; the tutorial branch may then move on to state 24.
          GameState.setState(GameState.returnScreen, false);

          // From level 6, with items held and bit 3 of unlockFlags clear, the tutorial starts; the
          // bit (mask 8) is set at the end, so it runs once.
          if (GameState.playerLevel >= 6
          && !SpriteDraw.isBitSet(GameState.unlockFlags, 3)
          && sum > 0)
          {
            GameState.setState(24, false);

            // World view mode 2 is closed and reset before the tutorial begins.
            if (GameState.world.viewMode == 2)
            {
              GameState.closeWorldView();
              GameState.world.resetView();
            }

            SpriteDraw.animating = false;
            // Tutorial mode and the index must be set before startTutorial and loadTutorial run.
            GameState.tutorialMode = true;
            GameState.tutorialIndex = 91;
            GameState.startTutorial();

            // The text is read after loadTutorial so tutorialTexts holds the loaded entries.
            GameState.loadTutorial();
            GameState.tutorialText
            = GameState.tutorialTexts[GameState.tutorialIndex];

            GameState.unlockFlags |= 8;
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
   * Draws rows by kind, only while SpriteDraw.changed is set, like drawOptionMenu.
   */
  public static void drawGatedSprites(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }
    if (!SpriteDraw.changed)
    {
      return;
    }
    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        case 28:
        SpriteDraw.drawTextImage(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Handles the challenge prompt: text-image row 2 starts a challenge and row 3 cancels it.
   * Blocks, text rows and other text images absorb hits with no action.
   */
  public static boolean onTouchChallenge(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        // Blocks and text rows return true on a hit whether or not execute is set.
        case 23:
        if (true == SpriteDraw.isBlockHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 24:
        if (true == SpriteDraw.isTextHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        // Only kind 28 rows can act; the switch on j picks the action.
        case 28:
        {
          final short[] sprite = sprites[j];
          boolean hit = false;

          if (sprite != null)
          {
            switch (j)
            {
              // Start: challenge level 3, timer 1000, and both challenge flags set.
              case 2:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  // The hit counts even when execute is false, so a probe also returns true.
                  GameState.challengeLevel = 3;
                  GameState.challengeTimer = 1000;
                  GameState.challengeMode = true;
                  GameState.challengeActive = true;
                  GameState.playSound(11);
                }
                hit = true;
              }
              break;

              // Cancel: clears both challenge flags and returns to state 24 with the current
              // screen as parent.
              case 3:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  GameState.challengeMode = false;
                  GameState.challengeActive = false;
                  GameState.setParentState(GameState.screenState);
                  GameState.setState(24, true);
                }
                hit = true;
              }
              break;

              // Other text images only report whether they were hit.
              default:
              hit = SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true);
              break;
            }
          }

          if (hit)
          {
            return true;
          }
          break;
        }

        default:
        break;
      }
    }

    return false;
  }

  /**
   * Handles the quest notice. Any icon or text-image hit claims the touch, but only the row whose
   * field 8 is 18 acts, resolving the first pending step in this order: intro, reward, intro step
   * 2 waiting, introState 0, otherwise quest page 5.
   */
  public static boolean onTouchQuestNotice(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        case 27:
        case 28:
        if (SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch, true))
        {
          if (!execute)
          {
            return true;
          }

          // Hits on rows with another field 8 return true with no action.
          if (sprites[j][8] == 18)
          {
            // The pending intro goes to the building at index 0, centres the camera there, enters
            // state 41 and clears the flag.
            if (GameState.introPending)
            {
              GameState.setState(24, true);
              Game.current = GameState.world.buildings[Game.buildingIndices[0]];
              GameState.scrollTo(Game.current.posX - 80, Game.current.posY - 120);
              GameState.setState(41, true);
              GameState.setState(41, true);
              GameState.introPending = false;
            }
            else if (GameState.rewardPending)
            {
              // A pending reward returns to state 24 with quest page 0 and clears the flag.
              GameState.setParentState(GameState.screenState);
              GameState.setState(24, true);
              ItemData.showQuestPage(0);
              GameState.rewardPending = false;
            }
            else if (GameState.introStep == 2 && GameState.introWaiting)
            {
              // Intro step 2 while waiting moves to step 4.
              GameState.introWaiting = false;
              GameState.introStep = 4;
              ItemData.showQuestPage(0);
            }
            else if (ItemData.introState == 0)
            {
              // introState 0 is set to -1 so this branch runs once, then state 36 opens.
              ItemData.introState = -1;
              ItemData.showQuestPage(0);
              GameState.setState(36, true);
            }
            else
            {
              // With nothing pending, quest page 5 is shown.
              ItemData.showQuestPage(5);
            }
            GameState.playSound(8);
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
   * Handles the quest exchange screen: area rows can complete the quest when quest ids are shown,
   * widget 3 carries out the exchange, 11 closes, and 12 and 13 step between active quests.
   */
  public static boolean onTouchQuestExchange(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        // Area rows act only when GameState.showQuestIds is set and field 8 is -1; otherwise a hit
        // falls through and the scan continues.
        case 20:
        if (true == SpriteDraw.isAreaHit(layer, offX, offY, sprites[j], touch))
        {
          if (!execute)
          {
            return true;
          }
          // On an area row with execute set, the current quest is completed at once.
          if (GameState.showQuestIds && sprites[j][8] == -1)
          {
            ItemData.completeQuest(ItemData.currentQuest);
            return true;
          }
        }
        break;

        case 27:
        case 28:
        {
          final short[] sprite = sprites[j];
          boolean hit = false;

          if (sprite != null)
          {
            // Kinds 27 and 28 are dispatched by row index.
            switch (j)
            {
              case 3:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  // Task data sits in parallel quest columns offset by currentTask: 15 amount, 18
                  // item (taken modulo 1000) and 24 direction. Direction 1 gives the items to the
                  // player; any other value takes them away. itemTotal moves by the same amount as
                  // counts, so the two stay in step.
                  final int item = ItemData.quests[ItemData.currentQuest][18 + ItemData.currentTask] % 1000;
                  final int amount = ItemData.quests[ItemData.currentQuest][15 + ItemData.currentTask];

                  if (ItemData.quests[ItemData.currentQuest][24 + ItemData.currentTask] == 1)
                  {
                    GameState.itemTotal += amount;
                    ItemData.counts[item] += amount;
                  }
                  else
                  {
                    GameState.itemTotal -= amount;
                    ItemData.counts[item] -= amount;
                  }
                  // Last task and quest are recorded before closeQuest runs.
                  ItemData.lastTask = ItemData.currentTask;
                  ItemData.lastQuest = ItemData.currentQuest;
                  ItemData.closeQuest(false);
                  GameState.refreshQuestState();
                  GameState.playSound(11);
                }
                hit = true;
              }
              break;

              case 11:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  // Close works only while the quest is not complete; the hit is still absorbed
                  // otherwise.
                  if (!GameState.questComplete)
                  {
                    ItemData.closeQuest(false);
                    GameState.refreshQuestState();
                    GameState.playSound(9);
                  }
                }
                hit = true;
              }
              break;

              case 12:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  // Finds the current quest in activeQuests and selects the one before it. If the
                  // quest is not listed nothing is selected, but the state is still refreshed.
                  for (int k = 0; k < ItemData.activeQuests.length; k++)
                  {
                    if (ItemData.activeQuests[k] == ItemData.currentQuest)
                    {
                      ItemData.selectQuestBefore(k);
                      break;
                    }
                  }
                  GameState.refreshQuestState();
                  if (ItemData.questCount > 0)
                  {
                    GameState.playSound(8);
                  }
                }
                hit = true;
              }
              break;

              case 13:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  // Same search as the previous-quest button, selecting the quest after it.
                  for (int k = 0; k < ItemData.activeQuests.length; k++)
                  {
                    if (ItemData.activeQuests[k] == ItemData.currentQuest)
                    {
                      ItemData.selectQuestAfter(k);
                      break;
                    }
                  }
                  GameState.refreshQuestState();
                  if (ItemData.questCount > 0)
                  {
                    GameState.playSound(8);
                  }
                }
                hit = true;
              }
              break;

              default:
              break;
            }
          }

          if (hit)
          {
            return true;
          }
          break;
        }

        default:
        break;
      }
    }

    return false;
  }

  /**
   * Handles the quest detail screen. An open popup takes every touch first; otherwise area rows,
   * the close (2), the gem skip (3), the three option buttons (8, 15, 22) and the reward claim
   * (29) are handled in turn.
   */
  public static boolean onTouchQuestDetail(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    // While a popup is open, every touch goes to it and returns true.
    if (true == SpriteDraw.popupOpen)
    {
      // Popup result 3 completes the quest and spends the gem price in column 31.
      if (3 == SpriteDraw.handlePopupTouch(24, offX, offY, touch, execute))
      {
        ItemData.completeQuest(ItemData.currentQuest);
        GameState.spendGems(ItemData.quests[ItemData.currentQuest][31]);
        ItemData.closeQuest(false);
      }
      return true;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        // Same area-row rule as onTouchQuestExchange.
        case 20:
        if (true == SpriteDraw.isAreaHit(layer, offX, offY, sprites[j], touch))
        {
          if (!execute)
          {
            return true;
          }
          if (GameState.showQuestIds && sprites[j][8] == -1)
          {
            ItemData.completeQuest(ItemData.currentQuest);
            return true;
          }
        }
        break;

        case 27:
        case 28:
        {
          final short[] sprite = sprites[j];
          boolean hit = false;

          if (sprite != null)
          {
            switch (j)
            {
              // Close: shuts the quest and rewrites row 29 of layer 13 (frame 31, field 10 set,
              // text 7278).
              case 2:
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
              {
                if (execute)
                {
                  ItemData.closeQuest(false);
                  GameState.refreshQuestState();
                  SpriteDraw.setCell(13, 29, 7, 31);
                  SpriteDraw.setCell(13, 29, 10, 1);
                  SpriteDraw.setCell(13, 29, 24, 7278);
                  GameState.playSound(9);
                }
                hit = true;
              }
              break;

              case 3:
              // The skip button reacts only while GameState.skipEnabled is set.
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true) && GameState.skipEnabled)
              {
                if (execute)
                {
                  // With too few gems for column 31 the tap is absorbed and nothing happens.
                  if (GameState.gems >= ItemData.quests[ItemData.currentQuest][31])
                  {
                    ItemData.completeQuest(ItemData.currentQuest);
                    GameState.spendGems(ItemData.quests[ItemData.currentQuest][31]);
                    ItemData.closeQuest(false);
                    GameState.playSound(15);
                  }
                }
                hit = true;
              }
              break;

              case 8:
              case 15:
              case 22:
              {
                // Field 16 is the option number. resolveAction turns it into an action code, and
                // column option + 21 holds the option's target.
                final short option = sprite[16];
                final int action = ItemData.resolveAction(ItemData.currentQuest, option);
                final int target = ItemData.quests[ItemData.currentQuest][option + 21];

                // Action -3 turns the option off entirely: such a button is neither hit here nor
                // drawn by drawQuestDetail.
                if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true) && action != -3)
                {
                  GameState.playSound(11);

                  // Tutorial stage 27 is completed by pressing any option.
                  if (GameState.tutorialMode && 27 == GameState.tutorialStage())
                  {
                    GameState.completeTutorialStep(27);
                  }

                  // The option runs only if the quest has more options (column 9) than this option
                  // number, the quest is not complete, and column option + 2 is not 5; a negative
                  // option skips that last test.
                  if (ItemData.quests[ItemData.currentQuest][9] > option && !GameState.questComplete
                  && (option < 0 || ItemData.quests[ItemData.currentQuest][option + 2] != 5))
                  {
                    // A non-negative action is a page: showPage gets action / 100 and the action
                    // itself, e.g. 12 and 1203.
                    if (action >= 0)
                    {
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(true);
                      GameState.playSound(8);
                      SpriteDraw.showPage(action / 100, action);
                      GameState.touchHandled = true;
                      // Layer 1 is drawn at once so the new page appears without waiting for the
                      // next frame.
                      SpriteDraw.drawLayer(TextFormat.graphics, 1, 0, 0);
                    }
                    else if (action == -2)
                    {
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(false);
                      // Action -2: targets 400 to 402 map to building index 0 to 2, and targets
                      // above 402 drop by 3 first, so 405 gives index 2.
                      int index = target;
                      if (target > 402)
                      {
                        index -= 3;
                      }
                      // Index into Game.buildingIndices, then into the world's buildings.
                      Game.current = GameState.world.buildings[Game.buildingIndices[index - 400]];
                      GameState.scrollTo(Game.current.posX - 80, Game.current.posY - 120);
                    }
                    else if (action == -4)
                    {
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(false);
                      int item;
                      // Action -4: target - 1000 is an item. Items 0 to 8 open the workshop with
                      // all nine slots on sheet 21, since item / 9 is 0 there; state 31 follows if
                      // the workshop can open.
                      if ((item = target - 1000) < 9)
                      {
                        Character.pageStart = 0;
                        Game.current = GameState.world.buildings[Game.workshopIndex];
                        for (int k = 0; k < 9; k++)
                        {
                          // Workshop slots 13 to 21 of layer 39 all get the same sheet.
                          SpriteDraw.setCell(39, k + 13, 5, 21 + item / 9);
                        }
                        GameState.scrollTo(Game.current.posX - 80, Game.current.posY - 120);
                        GameState.world.selected = Game.current;
                        SpriteDraw.setCell(39, 3, 11, 4136);
                        // canOpen decides whether the workshop screen itself opens after the
                        // camera moves.
                        if (Game.current.canOpen)
                        {
                          GameState.setState(31, true);
                        }
                      }
                      else
                      {
                        // Items from 9 map to a building in groups of five: item 16 gives (16 - 9)
                        // / 5 = 1.
                        final int building = (item - 9) / 5;
                        Game.current = GameState.world.buildings[Game.buildingIndices[building]];
                        GameState.playSound(10);
                        // pageStart is the first item of the building's five-item page: 9, 14, 19
                        // for types 400 to 402 and 24, 29, 34 for 406 to 408. Other types keep the
                        // previous pageStart.
                        if (Game.current.typeId == 406)
                        {
                          Character.pageStart = 24;
                        }
                        else if (Game.current.typeId == 407)
                        {
                          Character.pageStart = 29;
                        }
                        else if (Game.current.typeId == 408)
                        {
                          Character.pageStart = 34;
                        }
                        else if (Game.current.typeId == 400)
                        {
                          Character.pageStart = 9;
                        }
                        else if (Game.current.typeId == 401)
                        {
                          Character.pageStart = 14;
                        }
                        else if (Game.current.typeId == 402)
                        {
                          Character.pageStart = 19;
                        }
                        GameState.scrollTo(Game.current.posX - 80, Game.current.posY - 120);
                        GameState.world.selected = Game.current;
                        for (int k = 0; k < 5; k++)
                        {
                          // Each page item k uses sheet (pageStart + k) / 9 + 21 and frame
                          // (pageStart + k) % 9: pageStart 14 gives sheet 22 frames 5 to 8, then
                          // sheet 23 frame 0.
                          final int frame = (Character.pageStart + k) % 9;
                          SpriteDraw.setCell(57, k + 13, 5, (Character.pageStart + k) / 9 + 21);
                          SpriteDraw.setCell(57, k + 13, 7, frame);
                        }
                        if (Game.current.canOpen)
                        {
                          GameState.setState(45, true);
                        }
                      }
                    }
                    else if (action == -5)
                    {
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(false);
                      Game.openView(1);
                    }
                    else if (action == -6)
                    {
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(false);
                      // Action -6: with markers visible the camera moves toward the selected
                      // marker, centred on its label width and 50 px above it; otherwise view 0
                      // opens.
                      if (Markers.visible)
                      {
                        final int width = Markers.markers[Markers.selected].label.font
                        .stringWidth(Markers.markers[Markers.selected].label.getText());
                        // Camera, shake and half the label width are subtracted so the target is
                        // relative to the current view.
                        GameState.scrollToward(Markers.markers[Markers.selected].posX - GameState.cameraX
                        - GameState.shakeX - (width >> 1),
                        Markers.markers[Markers.selected].posY - GameState.cameraY - GameState.shakeY - 50);
                      }
                      else
                      {
                        Game.openView(0);
                      }
                    }
                    else if (action == -7)
                    {
                      SpriteDraw.animating = false;
                      // Action -7: placement is cancelled first, then the building found for the
                      // target opens its menu in interaction mode 2.
                      GameState.cancelPlacement();
                      final Character building = ItemData.findBuilding(target);
                      Game.interactionMode = 2;
                      Game.current = building;
                      ItemData.closeQuest(false);
                      building.openMenu();
                    }
                    else
                    {
                      // Any other action closes the quest and opens view 0.
                      SpriteDraw.animating = false;
                      ItemData.closeQuest(false);
                      Game.openView(0);
                    }
                    hit = true;
                  }
                }
                break;
              }

              case 29:
              // Reward claim: reacts only once the quest is complete.
              if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true) && GameState.questComplete)
              {
                if (execute)
                {
                  // One reward row for the current quest, then the quest is finished and the
                  // completion count raised.
                  GameState.grantRewards(new int[][] {{ItemData.currentQuest, 1, 0, 0, 0, 0, 0}});
                  ItemData.finishQuest();
                  GameState.questsCompleted++;
                  GameState.playSound(11);
                  if (GameState.questActive)
                  {
                    GameState.questActive = false;
                  }
                }
                hit = true;
              }
              break;

              // Other icons and text images only report a hit.
              default:
              hit = SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true);
              break;
            }
          }

          if (hit)
          {
            return true;
          }
          break;
        }

        default:
        break;
      }
    }

    return false;
  }

  /**
   * Sets up layer 56 for the current exchange task. The icon shows the task's item and button 3
   * takes frame 61 with field 10 set to 1 when the task gives items or enough are held, otherwise
   * frame 62 with field 10 at 0.
   */
  public static void updateExchangeButtons()
  {
    int enabled = 0;
    int item;
    // Item ids are stored with 1000 added: 1016 gives item 16, sheet 16 / 9 + 21 = 22, frame 16 %
    // 9 = 7.
    final int sheet = (item = ItemData.quests[ItemData.currentQuest][18 + ItemData.currentTask] - 1000) / 9 + 21;
    final int frame = item % 9;
    int button = 62;

    SpriteDraw.setCell(56, 5, 5, sheet);
    SpriteDraw.setCell(56, 5, 7, frame);

    // Modulo 1000 removes the same offset, so itemIndex matches item above.
    final int itemIndex = ItemData.quests[ItemData.currentQuest][18 + ItemData.currentTask] % 1000;
    final int direction = ItemData.quests[ItemData.currentQuest][24 + ItemData.currentTask];
    final int amount = ItemData.quests[ItemData.currentQuest][15 + ItemData.currentTask] % 1000;

    // A giving task (direction 1) is always allowed; a taking task needs the held count to reach
    // the amount.
    if (direction == 1)
    {
      enabled = 1;
      button = 61;
    }
    else if (ItemData.counts[itemIndex] >= amount)
    {
      enabled = 1;
      button = 61;
    }

    // Field 10 and the frame of button 3 are both written from the result.
    SpriteDraw.setCell(56, 3, 10, enabled);
    SpriteDraw.setCell(56, 3, 7, button);
  }

  /**
   * Draws three layers with one method: 56 the exchange task, 55 the intro notice, 13 the quest
   * detail. Quest columns used include 9 the option count, 27 and 28 the reward amounts, 30 the
   * frame of widget 5, 31 the skip price, 32 and 34 + task texts, and 33 the reward kind.
   */
  public static void drawQuestDetail(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 20:
        // Kind 20 rows show the 1-based quest number while ids are shown, 50 px in from the row's
        // position with anchor 17, TOP | HCENTER in MIDP.
        if (GameState.showQuestIds)
        {
          GameState.fonts[0].drawString(TextFormat.graphics, String.valueOf(ItemData.currentQuest + 1),
          sprites[i][1] + 50, sprites[i][2] + 50, 17);
        }
        break;

        case 24:
        {
          String text = null;
          // Task item, with the stored 1000 offset removed.
          final int item = ItemData.quests[ItemData.currentQuest][18 + ItemData.currentTask] % 1000;

          // The layer: 56 is the exchange task, 55 the intro notice and 13 the
          // quest detail.
          if (layer == 56 && i == 2)
          {
            text = GameState.getText(ItemData.quests[ItemData.currentQuest][34 + ItemData.currentTask]);
          }
          else if (layer == 56 && i == 6)
          {
            // Row 6: a giving task shows the amount; a taking task shows held/needed, e.g. "3/5".
            if (ItemData.quests[ItemData.currentQuest][24 + ItemData.currentTask] == 1)
            {
              text = "" + ItemData.quests[ItemData.currentQuest][15 + ItemData.currentTask];
            }
            else
            {
              text = ItemData.counts[item] + "/"
              + ItemData.quests[ItemData.currentQuest][15 + ItemData.currentTask];
            }
          }
          else if (layer == 56 && i == 4)
          {
            // Row 4: text 7605 for a giving task, 7607 when enough are held and 7606 otherwise.
            if (ItemData.quests[ItemData.currentQuest][24 + ItemData.currentTask] == 1)
            {
              text = GameState.getText(7605);
            }
            else if (ItemData.counts[item] >= ItemData.quests[ItemData.currentQuest][15 + ItemData.currentTask])
            {
              text = GameState.getText(7607);
            }
            else
            {
              text = GameState.getText(7606);
            }
          }

          // Layer 55 text follows this order: intro pending, intro step 2 waiting, introState 0,
          // reward pending, then quest text from column 32.
          if (layer == 55)
          {
            // Column 33 picks the reward text: 0, 2 and 3 have their own, any other value uses
            // 12342.
            final int kind = ItemData.quests[ItemData.currentQuest][33];
            if (GameState.introPending)
            {
              text = GameState.getText(5176);
            }
            else if (GameState.introStep == 2 && GameState.introWaiting)
            {
              text = GameState.getText(5177);
            }
            else if (ItemData.introState == 0)
            {
              text = GameState.getText(5178);
            }
            else if (GameState.rewardPending)
            {
              if (kind == 0)
              {
                text = GameState.getText(12340);
              }
              else if (kind == 2)
              {
                text = GameState.getText(12343);
              }
              else if (kind == 3)
              {
                text = GameState.getText(12341);
              }
              else
              {
                text = GameState.getText(12342);
              }
            }
            else
            {
              text = GameState.getText(ItemData.quests[ItemData.currentQuest][32]);
            }
          }

          // Rows not matched above draw with null text.
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
          break;
        }

        case 25:
        // Only reward labels with field 13 equal to -1 on layer 13 are handled.
        if (layer == 13 && sprites[i][13] == -1)
        {
          final int first = ItemData.quests[ItemData.currentQuest][27];
          final int second = ItemData.quests[ItemData.currentQuest][28];
          int count = 0;
          final int[] values = new int[3];

          // Shows up to two non-zero rewards. One is centred; two are split 20 px left and right.
          // Quest fields 27 and 28 hold the two amounts.
          if (first > 0)
          {
            values[0] = first;
            count++;
          }
          // count is 0, 1 or 2, so values never needs its third entry.
          if (second > 0)
          {
            values[count] = second;
            count++;
          }

          // A single reward stays centred.
          if (count == 1)
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
            " " + TextFormat.formatNumber(values[0], GameState.thousandsSeparator));
            break;
          }
          if (count == 2)
          {
            // The first reward draws 20 px right of the second.
            SpriteDraw.drawItem(g, layer, posX + 20, posY, sprites[i],
            " " + TextFormat.formatNumber(values[0], GameState.thousandsSeparator));
            SpriteDraw.drawItem(g, layer, posX - 20, posY, sprites[i],
            " " + TextFormat.formatNumber(values[1], GameState.thousandsSeparator));
          }
        }
        break;

        case 26:
        {
          final short[] sprite = sprites[i];
          if (sprite != null)
          {
            // Kind 26 takes its text from questText using fields 7 and 12.
            final String text = ItemData.questText(sprite[7], sprite[12]);
            // hasPending is cleared before the text is drawn.
            SpriteDraw.hasPending = false;
            SpriteDraw.drawText(g, text, layer, posX, posY, sprite);
          }
          break;
        }

        case 27:
        {
          final short[] sprite = sprites[i];

          // Layer 55: widget 5 uses the frame in column 30, other icons draw plainly with
          // animation off.
          if (layer == 55)
          {
            if (i == 5)
            {
              int frame = ItemData.quests[ItemData.currentQuest][30];
              // During intro steps 2 and 3, or while introState is 0, frame 0 is used instead.
              if (GameState.introStep > 1 && GameState.introStep < 4 || ItemData.introState == 0)
              {
                frame = 0;
              }
              SpriteDraw.drawSprite(g, layer, posX, posY, sprite, frame);
              break;
            }
            SpriteDraw.animating = false;
            SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprite);
            break;
          }

          // Layer 13 hides option rows beyond the quest's option count and draws each row group
          // differently.
          if (layer == 13)
          {
            final short option = sprite[16];
            final int optionCount = ItemData.quests[ItemData.currentQuest][9];

            // A negative option always passes; an option number at or above column 9 is not drawn.
            if (option >= 0 && ItemData.quests[ItemData.currentQuest][9] <= option)
            {
              break;
            }

            // Row 31, the close's X, shows with the close.
            if (i == 2)
            {
              // The close and row 31 show only while the quest is incomplete and no tutorial runs;
              // field 10 of row 2 and field 15 of row 31 follow that.
              if (!GameState.questComplete && !GameState.tutorialMode)
              {
                SpriteDraw.setCell(layer, i, 10, 1);
                SpriteDraw.setCell(layer, 31, 15, 1);
                SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprite);
                break;
              }
              SpriteDraw.setCell(layer, i, 10, 0);
              SpriteDraw.setCell(layer, 31, 15, 0);
              break;
            }

            // Widget 5 uses the quest's frame from column 30.
            if (i == 5)
            {
              SpriteDraw.drawSprite(g, layer, posX, posY, sprite, ItemData.quests[ItemData.currentQuest][30]);
              break;
            }

            // Rows 12, 19 and 26 are the option status icons; rows 11, 18 and 25 the option icons;
            // rows 6, 13 and 20 the option backgrounds; row 34 the reward icons; all other icons
            // draw plainly.
            if (i != 12 && i != 19 && i != 26)
            {
              if (i != 11 && i != 18 && i != 25)
              {
                if (i != 6 && i != 13 && i != 20)
                {
                  // Reward icons: frame 49 stands for the first amount and 46 for the second.
                  if (i == 34)
                  {
                    final int first = ItemData.quests[ItemData.currentQuest][27];
                    final int second = ItemData.quests[ItemData.currentQuest][28];
                    int count = 0;
                    final int[] frames = new int[3];

                    if (first > 0)
                    {
                      frames[0] = 49;
                      count++;
                    }
                    if (second > 0)
                    {
                      frames[count] = 46;
                      count++;
                    }

                    if (count == 1)
                    {
                      SpriteDraw.drawSprite(g, layer, posX, posY, sprite, frames[0]);
                      break;
                    }
                    if (count == 2)
                    {
                      // Two icons sit 22 px either side, the first on the right as with the reward
                      // labels.
                      SpriteDraw.drawSprite(g, layer, posX + 22, posY, sprite, frames[0]);
                      SpriteDraw.drawSprite(g, layer, posX - 22, posY, sprite, frames[1]);
                    }
                    break;
                  }

                  if (i != 6 && i != 13 && i != 20)
                  {
                    SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprite);
                  }
                  break;
                }

                // Background frame depends on how many options the quest has: 62 for one, 63 for
                // two, -1 for three; backgrounds past the count are not drawn.
                if (optionCount == 1 && i == 6)
                {
                  SpriteDraw.drawSprite(g, layer, posX, posY, sprite, 62);
                  break;
                }
                if (optionCount == 2 && (i == 6 || i == 13))
                {
                  SpriteDraw.drawSprite(g, layer, posX, posY, sprite, 63);
                  break;
                }
                if (optionCount == 3 && (i == 6 || i == 13 || i == 20))
                {
                  SpriteDraw.drawSprite(g, layer, posX, posY, sprite, -1);
                }
                break;
              }

              // optionIcons and optionFrames are indexed by the option number; an icon of -1 draws
              // nothing.
              final int icon = ItemData.optionIcons[option];
              final int iconFrame = ItemData.optionFrames[option];
              if (icon != -1)
              {
                SpriteDraw.drawSpriteFrame(g, layer, posX, posY, sprite, icon, iconFrame, -1);
              }
              break;
            }

            // Status icons show when the option's type column is 5 or any quest is active.
            if (option >= 0 && ItemData.quests[ItemData.currentQuest][option + 2] == 5 || GameState.questActive)
            {
              SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprite);
            }
            break;
          }

          // Layer 56 draws its icons plainly.
          if (layer == 56)
          {
            SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprite);
          }
          break;
        }

        case 28:
        {
          final short[] sprite = sprites[i];
          short option;

          // Text images use the same option-count gate as the icons.
          if ((option = sprite[16]) >= 0 && ItemData.quests[ItemData.currentQuest][9] <= option)
          {
            break;
          }

          // Skip button: shown only while skipping is enabled and the quest is incomplete.
          if (i == 3)
          {
            if (GameState.skipEnabled && !GameState.questComplete)
            {
              // A priced skip (column 31 above 0) where column 1 is not 5 uses the row's own
              // frame; otherwise frame 38.
              if (ItemData.quests[ItemData.currentQuest][31] > 0 && ItemData.quests[ItemData.currentQuest][1] != 5)
              {
                SpriteDraw.drawTextImage(g, layer, posX, posY, sprite);
                break;
              }
              SpriteDraw.drawTextImageWithFrame(g, layer, posX, posY, sprite, 38);
            }
            break;
          }

          // Row 4 always draws; row 29 only once the quest is complete.
          if (i != 8 && i != 15 && i != 22)
          {
            if (i == 4)
            {
              SpriteDraw.drawTextImage(g, layer, posX, posY, sprite);
              break;
            }
            if (i == 29 && GameState.questComplete)
            {
              SpriteDraw.drawTextImage(g, layer, posX, posY, sprite);
            }
            break;
          }

          // Option buttons draw under the same rules onTouchQuestDetail uses to accept them: quest
          // incomplete, type column not 5, and action not -3.
          final int action = ItemData.resolveAction(ItemData.currentQuest, option);
          if (!GameState.questComplete
          && (option < 0 || ItemData.quests[ItemData.currentQuest][option + 2] != 5) && action != -3)
          {
            SpriteDraw.drawTextImage(g, layer, posX, posY, sprite);
          }
          break;
        }

        default:
        break;
      }
    }
  }

  /**
   * Draws the production panel of the selected building. Text rows 35 to 63 show gem prices, rows
   * from 64 timers, and icon rows 13 to 21 the item page with lock overlays.
   */
  public static void drawProductionSlots(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        // Each block row first copies row 64's position into row 0.
        sprites[0][1] = sprites[64][1];
        sprites[0][2] = sprites[64][2];
        // The block is drawn only while Game.current's slot 0 holds an item.
        if (Game.current.slotItems[0] >= 0)
        {
          SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        }
        break;

        case 24:
        {
          // Timer and price rows read the world's selected building, while titles use
          // Game.current.
          final Character selected = GameState.world.selected;

          // Row 4 is the close's X, shown with the close (row 1).
          if (i == 4)
          {
            if (sprites[1][18] == 1)
            {
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
            }
            break;
          }

          // A text row with field 11 at 0 or more shows the building title by type id; unknown
          // types use text 4136.
          if (sprites[i][11] >= 0)
          {
            String text;
            if (Game.current.typeId == 400)
            {
              text = GameState.getText(4181);
            }
            else if (Game.current.typeId == 403)
            {
              text = GameState.getText(4184);
            }
            else if (Game.current.typeId == 406)
            {
              text = GameState.getText(4187);
            }
            else if (Game.current.typeId == 401)
            {
              text = GameState.getText(4182);
            }
            else if (Game.current.typeId == 404)
            {
              text = GameState.getText(4185);
            }
            else if (Game.current.typeId == 407)
            {
              text = GameState.getText(4188);
            }
            else if (Game.current.typeId == 402)
            {
              text = GameState.getText(4183);
            }
            else if (Game.current.typeId == 405)
            {
              text = GameState.getText(4186);
            }
            else if (Game.current.typeId == 408)
            {
              text = GameState.getText(4189);
            }
            else
            {
              text = GameState.getText(4136);
            }
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
            break;
          }

          // Rows 35 to 63 map to slot (i - 35) - (i - 35) / 2: row 35 is slot 0, rows 36 and 37
          // slot 1, rows 38 and 39 slot 2.
          if (i >= 35 && i < 64)
          {
            final int done = selected.progress[i - 35 - (i - 35) / 2];
            final int total = selected.durations[i - 35 - (i - 35) / 2];
            // The default text is the slot's gem price, formatted with the thousands separator.
            String text = TextFormat.formatNumber(Character.slotGemPrices[i - 35 - (i - 35) / 2],
            GameState.thousandsSeparator);

            // With under 30000 ms left on a slot that cannot be bought, the price is blanked,
            // speed-up row 46 + slot is hidden, and row 52 + slot is shown once progress has
            // started.
            if (total - done < 30000 && !Game.current.isSlotPurchasable(i - 35 - (i - 35) / 2))
            {
              SpriteDraw.setCell(layer, 46 + (i - 35) - (i - 35) / 2, 18, 0);
              text = " ";
              if (done > 0)
              {
                SpriteDraw.setCell(layer, 52 + (i - 35) - (i - 35) / 2, 18, 1);
              }
            }

            // Slot 0 of layer 57 gets the same 30000 ms rule for buildings other than type 204,
            // checked again on every price row.
            final int firstDone = selected.progress[0];
            int firstTotal;
            if ((firstTotal = selected.durations[0]) - firstDone < 30000 && selected.typeId != 204)
            {
              SpriteDraw.setCell(57, 46, 18, 0);
              if (firstDone > 0)
              {
                SpriteDraw.setCell(57, 52, 18, 1);
              }
            }
            else if (firstTotal - firstDone >= 30000 && selected.typeId != 204 && selected.slotItems[0] > -1)
            {
              SpriteDraw.setCell(57, 46, 18, 1);
              SpriteDraw.setCell(57, 52, 18, 0);
            }
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
            break;
          }

          final int[] done = selected.progress;
          int[] total;
          // remaining is durations + 300 - (progress - 200), i.e. the time left plus 500 ms: 60000
          // with 20000 done shows 40500 ms.
          final int remaining = (total = selected.durations)[i - 64] + 300 - (done[i - 64] - 200);
          selected.updateTimers();
          TextFormat.formatNumber((total[i - 64] - done[i - 64]) / 1000, GameState.thousandsSeparator);
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], SpriteDraw.formatTime(remaining).toString());
          break;
        }

        case 27:
        // Outside tutorial, row 1 hides while the info popup is open and shows otherwise; in
        // tutorial it is left as it is.
        if (SpriteDraw.infoPopupOpen && !GameState.tutorialMode)
        {
          SpriteDraw.setCell(layer, 1, 18, 0);
        }
        else if (!GameState.tutorialMode)
        {
          SpriteDraw.setCell(layer, 1, 18, 1);
        }

        // The sheet-38 icon with frame 43 goes through drawSprite while no boost is active, and
        // through drawIconIfActive otherwise.
        if (38 == sprites[i][5] && 43 == sprites[i][7] && !Game.isBoostActive())
        {
          SpriteDraw.drawSprite(g, layer, posX, posY, sprites[i], 43);
        }
        else
        {
          SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        }

        // Rows 13 to 21 show items pageStart + (i - 13). A locked item gets the cursor overlay
        // with field 9 set to 1 and field 14 to 0; an unlocked one gets 0 and 2.
        if (i >= 13 && i <= 21 && !SpriteDraw.isItemUnlocked(i - 13 + Character.pageStart))
        {
          SpriteDraw.drawCursor(g, layer, posX, posY, sprites[i]);
          SpriteDraw.setCell(layer, i, 9, 1);
          if (i >= 13 && i <= 21)
          {
            SpriteDraw.setCell(layer, i, 14, 0);
          }
          break;
        }

        // Rows outside 13 to 21 also have field 9 cleared here.
        SpriteDraw.setCell(layer, i, 9, 0);
        if (i >= 13 && i <= 21)
        {
          SpriteDraw.setCell(layer, i, 14, 2);
        }
        break;

        default:
        break;
      }
    }
  }

  /**
   * Handles a tap on an item in a production panel. An allowed, makeable item goes into the first
   * free of Game.current's six slots and its ingredients are paid; otherwise the info popup opens.
   */
  public static void selectItem(final int item)
  {
    // A locked item's tap shows its info, with the level it needs, instead of queueing it.
    SpriteDraw.itemLocked = !SpriteDraw.isItemUnlocked(item);
    /*
     * ----------------------------------------------------------------------
     * check if the item is available
     * ----------------------------------------------------------------------
     */
    if (true == SpriteDraw.isItemUnlocked(item) && !GameState.tutorialMode
    || GameState.tutorialMode && item == 0 && GameState.tutorialSelections < 1)
    {
      // The outer test lets a locked item 0 in only during tutorial; such a tap does nothing.
      if (SpriteDraw.itemLocked && GameState.tutorialMode)
      {
        return;
      }

      if (SpriteDraw.itemLocked && !GameState.tutorialMode)
      {
        SpriteDraw.cursorIndex = item;
        SpriteDraw.setupInfoPopup(0);

        if (!GameState.compactView && GameState.world.viewMode != 2)
        {
          SpriteDraw.infoPopupOpen = true;
        }
        SpriteDraw.updateButtons();
      }

      // Selecting an item completes tutorial stage 18.
      if (GameState.tutorialMode && 18 == GameState.tutorialStage())
      {
        GameState.completeTutorialStep(18);
      }

      // An item is queued when no info popup is open and it can be made, or always in tutorial.
      if (!SpriteDraw.infoPopupOpen && (GameState.canMake(item) || GameState.tutorialMode))
      {
        int hasQueue = 0;

        // A type-204 slot with an item but no progress counts as waiting, as does any set queue
        // entry on other buildings; the building then takes state 9, otherwise 7.
        if (Game.current.typeId == 204)
        {
          for (int i = 0; i < 6; i++)
          {
            if (Game.current.slotItems[i] > -1 && Game.current.progress[i] == 0)
            {
              hasQueue = 1;
            }
          }
        }
        else
        {
          for (int i = 0; i < Game.current.queue.length; i++)
          {
            if (Game.current.queue[i] > -1)
            {
              hasQueue = 1;
            }
          }
        }

        if (hasQueue != 0)
        {
          Game.current.setState(9);
        }
        else
        {
          Game.current.setState(7);
        }

        final Character building = Game.current;
        int layer;
        if (building.typeId == 204)
        {
          layer = 39;
        }
        else
        {
          layer = 57;
        }

        /*
         * ----------------------------------------------------------------
         * put the item into the first free slot
         * ----------------------------------------------------------------
         */
        int k = 0;
        // Scans the six slots for the first -1. With all six full nothing is placed, and the code
        // still goes on to play sound 11.
        while (k < 6)
        {
          if (building.slotItems[k] != -1)
          {
            k++;
            continue;
          }
          building.slotItems[k] = item;
          // Start time uses game time, as do the market timestamps.
          building.startTimes[k] = GameState.gameTime;
          if (!GameState.tutorialMode)
          {
            // Production time depends on the item; in tutorial every item takes 3000 ms.
            building.durations[k] = Character.productionTime(item);
          }
          else
          {
            building.durations[k] = 3000;
          }
          // Progress starts at 0; updateSlotLayout reads a zero progress as not yet started.
          building.progress[k] = 0;
          // the slot takes the ingredients that canMake found held
          Character.pay(item, -1);
          // The speed-up widget stays hidden below 30 seconds, the same 30000 ms bound
          // drawProductionSlots uses.
          final int seconds = building.durations[k] / 1000;

          // Type 204 has per-slot widgets offset by k; other buildings keep the item icon at row k
          // + 28 but use single timer widgets at the base index.
          if (Game.current.typeId == 204)
          {
            SpriteDraw.setCell(layer, k + 28, 5, 21 + item / 9);
            SpriteDraw.setCell(layer, k + 28, 7, item % 9);
            SpriteDraw.setCell(layer, k + 28, 18, 1);
            SpriteDraw.setCell(layer, k + 58, 18, 0);
            SpriteDraw.setCell(layer, k + 64, 15, 1);
            SpriteDraw.setCell(layer, k + 64, 11, -1);
            if (seconds < 30)
            {
              SpriteDraw.setCell(layer, k + 46, 18, 0);
            }
            else
            {
              SpriteDraw.setCell(layer, k + 46, 18, 1);
            }
            SpriteDraw.setCell(layer, k + 52, 18, 0);
            // Rows 34 + 2k and 35 + 2k are slot k's progress pair: slot 2 uses 38 and 39.
            SpriteDraw.setCell(layer, 34 + (k << 1), 18, 1);
            SpriteDraw.setCell(layer, 35 + (k << 1), 15, 1);
          }
          else
          {
            // Same icon rows as type 204, then the single-slot timer widgets.
            SpriteDraw.setCell(layer, k + 28, 5, 21 + item / 9);
            SpriteDraw.setCell(layer, k + 28, 7, item % 9);
            SpriteDraw.setCell(layer, k + 28, 18, 1);
            SpriteDraw.setCell(layer, 58, 18, 0);
            SpriteDraw.setCell(layer, 64, 15, 1);
            SpriteDraw.setCell(layer, 64, 11, -1);
            if (seconds < 30)
            {
              SpriteDraw.setCell(layer, 46, 18, 0);
            }
            else
            {
              SpriteDraw.setCell(layer, 46, 18, 1);
            }
            SpriteDraw.setCell(layer, 52, 18, 0);
            SpriteDraw.setCell(layer, 34, 18, 1);
            SpriteDraw.setCell(layer, 35, 15, 1);
          }
          break;
        }

        // Plays once after the slot scan, whether or not a slot was free.
        GameState.playSound(11);
      }
      else
      {
        // An unmakeable item opens info popup 0 for it, with sound 13.
        SpriteDraw.cursorIndex = item;
        SpriteDraw.setupInfoPopup(0);

        // The popup stays closed in compact view and in world view mode 2.
        if (!GameState.compactView && GameState.world.viewMode != 2)
        {
          SpriteDraw.infoPopupOpen = true;
        }

        SpriteDraw.updateButtons();
        GameState.playSound(13);
      }

      // Tutorial selections count only when no popup opened.
      if (GameState.tutorialMode && !SpriteDraw.infoPopupOpen)
      {
        GameState.tutorialSelections++;
      }

      // After the first tutorial selection item 0 is locked again; outside tutorial item 0 is
      // always unlocked.
      if (GameState.tutorialMode && 1 == GameState.tutorialSelections)
      {
        SpriteDraw.itemUnlocked[0] = false;
      }
      else if (!GameState.tutorialMode)
      {
        SpriteDraw.itemUnlocked[0] = true;
      }
    }
    else if (SpriteDraw.itemLocked && !GameState.tutorialMode)
    {
      // A locked item outside tutorial opens info popup 1, which shows the level it needs.
      GameState.playSound(13);

      SpriteDraw.cursorIndex = item;
      // cursorIndex tells the popup which item to describe.
      SpriteDraw.setupInfoPopup(1);

      if (!GameState.compactView && GameState.world.viewMode != 2)
      {
        SpriteDraw.infoPopupOpen = true;
      }

      SpriteDraw.updateButtons();
    }
  }

  /**
   * Rebuilds the slot panel of the current building: layer 39 for type 204, layer 57 for others.
   * It hides tutorial-blocked controls, unlocks items whose required level (itemInfo[i][3]) is
   * reached and collects finished slots.
   */
  public static void updateSlotLayout()
  {
    // Layer 39 is used for type 204, layer 57 for every other building.
    int layer;
    if (Game.current.typeId == 204)
    {
      layer = 39;
    }
    else
    {
      layer = 57;
    }

    // Controls 1, 24, 30, 38 and 39 of layer 39 hide in tutorial and show otherwise, whichever
    // building is current.
    SpriteDraw.setCell(39, 1, 18, GameState.tutorialMode ? 0 : 1);
    SpriteDraw.setCell(39, 38, 18, GameState.tutorialMode ? 0 : 1);
    SpriteDraw.setCell(39, 24, 18, GameState.tutorialMode ? 0 : 1);
    SpriteDraw.setCell(39, 30, 18, GameState.tutorialMode ? 0 : 1);
    SpriteDraw.setCell(39, 39, 15, GameState.tutorialMode ? 0 : 1);

    // Unlocks each of items 0 to 55 whose required level is reached; nothing here locks an item
    // again.
    for (int i = 0; i < 56; i++)
    {
      final int required = ItemData.itemInfo[i][3];
      if (!SpriteDraw.itemUnlocked[i] && GameState.playerLevel >= required)
      {
        SpriteDraw.itemUnlocked[i] = true;
      }
    }

    // Reset before the slot loop counts finished slots anew.
    Character.finishedCount = 0;

    int i = 0;
    // Collects finished slots and stops at the first slot that can be bought. Finished slots after
    // that one are not collected in this call.
    while (i < 6)
    {
      // Each finished slot is counted and collected.
      if (Game.current.isSlotFinished(i))
      {
        Character.finishedCount++;
        SpriteDraw.collectSlot(i);
      }

      // Slots that cannot be bought are skipped.
      if (!Game.current.isSlotPurchasable(i))
      {
        i++;
        continue;
      }

      // Outside tutorial the buyable slot shows its buy button (frame 67) and speed-up row 46 + i,
      // and the next slot's progress element gets field 10 set.
      if (!GameState.tutorialMode)
      {
        SpriteDraw.setCell(layer, i + 22, 7, 67);
        SpriteDraw.setCell(layer, i + 22, 18, 1);
        // + binds tighter than <<, so this is 34 + (i + 1) * 2, the next slot's progress
        // element.
        SpriteDraw.setCell(layer, 34 + (i + 1 << 1), 10, 1);
        SpriteDraw.setCell(layer, i + 58, 18, 0);
        SpriteDraw.setCell(layer, i + 52, 18, 0);
        SpriteDraw.setCell(layer, i + 46, 18, 1);
        // Progress pair of the buyable slot is shown.
        SpriteDraw.setCell(layer, 34 + (i << 1), 18, 1);
        SpriteDraw.setCell(layer, 35 + (i << 1), 15, 1);

        // All slots after the buyable one have their controls hidden.
        for (int j = i + 1; j < 6; j++)
        {
          SpriteDraw.setCell(layer, j + 52, 18, 0);
          SpriteDraw.setCell(layer, j + 46, 18, 0);
          SpriteDraw.setCell(layer, 34 + (j << 1), 18, 0);
          SpriteDraw.setCell(layer, 35 + (j << 1), 15, 0);
          SpriteDraw.setCell(layer, j + 22, 18, 0);
          SpriteDraw.setCell(layer, j + 58, 18, 0);
        }
      }

      // In tutorial the layer-39 controls of slots 2 to 5 are hidden; each group is 34 + 2k, 46 +
      // k, 58 + k, 22 + k, 28 + k and 35 + 2k for k = 2 to 5.
      if (GameState.tutorialMode)
      {
        SpriteDraw.setCell(39, 38, 18, 0);
        SpriteDraw.setCell(39, 48, 18, 0);
        SpriteDraw.setCell(39, 60, 18, 0);
        SpriteDraw.setCell(39, 24, 18, 0);
        SpriteDraw.setCell(39, 30, 18, 0);
        SpriteDraw.setCell(39, 39, 15, 0);

        SpriteDraw.setCell(39, 40, 18, 0);
        SpriteDraw.setCell(39, 49, 18, 0);
        SpriteDraw.setCell(39, 61, 18, 0);
        SpriteDraw.setCell(39, 25, 18, 0);
        SpriteDraw.setCell(39, 31, 18, 0);
        SpriteDraw.setCell(39, 41, 15, 0);

        SpriteDraw.setCell(39, 42, 18, 0);
        SpriteDraw.setCell(39, 50, 18, 0);
        SpriteDraw.setCell(39, 62, 18, 0);
        SpriteDraw.setCell(39, 26, 18, 0);
        SpriteDraw.setCell(39, 32, 18, 0);
        SpriteDraw.setCell(39, 43, 15, 0);

        SpriteDraw.setCell(39, 44, 18, 0);
        SpriteDraw.setCell(39, 51, 18, 0);
        SpriteDraw.setCell(39, 63, 18, 0);
        SpriteDraw.setCell(39, 27, 18, 0);
        SpriteDraw.setCell(39, 33, 18, 0);
        SpriteDraw.setCell(39, 45, 15, 0);
      }
      // Only the first buyable slot is handled.
      break;
    }

    // Example: two finished slots give 0.
    pageOffset = Character.finishedCount - 2;

    // Refreshes the collect button after the count is known.
    Character.updateCollectButton();

    // Refreshes all six slot widgets from the building's slot arrays.
    for (int k = 0; k < 6; k++)
    {
      int hasItem = 0;
      int total = Game.current.durations[k];
      int elapsed = Game.current.progress[k];
      int started = Game.current.progress[k] > 0 ? 1 : 0;

      // On layer 57 every k reads slot 0's timing.
      if (layer == 57)
      {
        total = Game.current.durations[0];
        elapsed = Game.current.progress[0];
        started = Game.current.progress[0] > 0 ? 1 : 0;
      }

      // The speed-up shows when more than 30000 ms remain.
      final int speedUpShown = total - elapsed > 30000 ? 1 : 0;

      // Type 204 writes per-slot widgets on layer 39, offset by k.
      if (Game.current.typeId == 204)
      {
        if (Game.current.slotItems[k] >= 0)
        {
          SpriteDraw.setCell(39, k + 28, 5, 21 + Game.current.slotItems[k] / 9);
          SpriteDraw.setCell(39, k + 28, 7, Game.current.slotItems[k] % 9);

          // Frame 68 marks a slot not yet started and 61 a started one.
          if (started == 0)
          {
            SpriteDraw.setCell(39, k + 22, 7, 68);
          }
          else
          {
            SpriteDraw.setCell(39, k + 22, 7, 61);
          }

          // Field 11 of the timer row is set to -1.
          SpriteDraw.setCell(39, k + 64, 11, -1);
          SpriteDraw.setCell(39, k + 22, 18, 1);
          SpriteDraw.setCell(39, k + 58, 18, 0);

          // With storage not over capacity and the slot not started, the speed-up stays hidden;
          // otherwise it follows speedUpShown.
          if (GameState.storageCapacity >= GameState.itemTotal && started == 0)
          {
            SpriteDraw.setCell(39, k + 46, 18, 0);
          }
          else
          {
            SpriteDraw.setCell(39, k + 46, 18, speedUpShown);
          }

          SpriteDraw.setCell(39, k + 52, 18, 0);
          // The progress pair shows only once the slot has started.
          SpriteDraw.setCell(39, 34 + (k << 1), 18, started);
          SpriteDraw.setCell(39, 35 + (k << 1), 15, started);

          hasItem = 1;
        }

        // The slot row shows only when it holds an item.
        SpriteDraw.setCell(39, k + 28, 18, hasItem);

        // The timer row 64 + k follows the same storage rule.
        if (GameState.storageCapacity >= GameState.itemTotal && started == 0)
        {
          SpriteDraw.setCell(39, k + 64, 15, 0);
        }
        else
        {
          SpriteDraw.setCell(39, k + 64, 15, hasItem);
        }
      }
      else
      {
        // Other buildings use the base widgets on layer 57 for every slot with an item.
        if (Game.current.slotItems[k] >= 0)
        {
          SpriteDraw.setCell(57, k + 28, 5, 21 + Game.current.slotItems[k] / 9);
          SpriteDraw.setCell(57, k + 28, 7, Game.current.slotItems[k] % 9);

          // Same frame 68 and 61 rule, on the single widget 22.
          if (started == 0)
          {
            SpriteDraw.setCell(57, 22, 7, 68);
          }
          else
          {
            SpriteDraw.setCell(57, 22, 7, 61);
          }

          SpriteDraw.setCell(57, 64, 11, -1);
          SpriteDraw.setCell(57, 22, 18, 1);
          SpriteDraw.setCell(57, 58, 18, 0);

          if (GameState.storageCapacity >= GameState.itemTotal && started == 0)
          {
            SpriteDraw.setCell(57, 46, 18, 0);
          }
          else
          {
            SpriteDraw.setCell(57, 46, 18, speedUpShown);
          }

          SpriteDraw.setCell(57, 52, 18, 0);
          SpriteDraw.setCell(57, 34, 18, started);
          SpriteDraw.setCell(57, 35, 15, started);

          hasItem = 1;
        }

        // The icon row is still set per slot.
        SpriteDraw.setCell(57, k + 28, 18, hasItem);

        // The timer row follows the storage rule; outside it only k == 0 updates row 64.
        if (GameState.storageCapacity >= GameState.itemTotal && started == 0)
        {
          SpriteDraw.setCell(57, k + 64, 15, 0);
        }
        else if (k == 0)
        {
          // Only slot 0 drives the shared timer row.
          SpriteDraw.setCell(57, 64, 15, hasItem);
        }
      }
    }
  }

  /**
   * Hides rows 52 to 57 of layer 39, one for each of the six slots.
   */
  public static void clearSlotFlags()
  {
    for (int i = 0; i < 6; i++)
    {
      SpriteDraw.setCell(39, i + 52, 18, 0);
    }
  }

  /**
   * Draws the three visible stall rows, slotTable[scrollOffset] to slotTable[scrollOffset + 2].
   * Widget groups of three map to rows by their base: 9 to 11 item icons, 12 to 14 blocks, 15 to
   * 17 timers, 18 to 20 state icons, 21 to 23 values, 24 to 26 amounts, 27 to 29 state labels, 30
   * to 32 unlock prices.
   */
  public static void drawMarketStalls(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    // One timestamp is taken per draw, so all timers use the same current time.
    final int now = ItemData.toTimestamp(GameState.gameTime);

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        // Only blocks 12 to 14 are ever drawn, and only for rows whose field 1 is 0.
        if (i != 12 && i != 13 && i != 14 || slotTable[i - 12 + scrollOffset][1] != 0)
        {
          break;
        }
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        {
          String val;

          // The close's X (5) hides with the close at the market lesson's step 35.
          if (i == 5 && GameState.tutorialMode && 35 == GameState.tutorialStage())
          {
            // Text 5 is hidden at tutorial stage 35.
            break;
          }

          /*
           * --------------------------------------------------------------------
           * evaluate appropriate display
           * --------------------------------------------------------------------
           */
          if (i == 21 || i == 22 || i == 23)
          {
            // Value is amount times the unit price from itemInfo column 28, with item 45 priced as
            // item 42: 5 units at 12 give "60".
            final int count = slotTable[i - 21 + scrollOffset][2];
            int unitPrice = ItemData.itemInfo[slotTable[i - 21 + scrollOffset][0]][28];

            if (slotTable[i - 21 + scrollOffset][0] == 45)
            {
              unitPrice = ItemData.itemInfo[42][28];
            }

            // A zero value is still shown for a row whose field 1 is 0; other rows with zero value
            // draw no text.
            if (count * unitPrice > 0)
            {
              val = "" + count * unitPrice;
            }
            else if (slotTable[i - 21 + scrollOffset][1] == 0)
            {
              val = "" + count * unitPrice;
            }
            else
            {
              val = null;
            }
          }
          else if (i == 15 || i == 16 || i == 17)
          {
            // Each deposit takes 60000 timestamp units: a row deposited 15000 ago shows
            // formatTime(45000), and field 1 at 0 shows text 7432.
            final int elapsed = now - slotTable[i - 15 + scrollOffset][1];
            // Empty rows (-1) show no timer.
            if (slotTable[i - 15 + scrollOffset][1] > -1)
            {
              if (slotTable[i - 15 + scrollOffset][1] == 0)
              {
                val = GameState.getText(7432);
              }
              else
              {
                val = SpriteDraw.formatTime(60000 - elapsed).toString();
              }
            }
            else
            {
              val = null;
            }
          }
          else if (i == 24 || i == 25 || i == 26)
          {
            // Amount shows when positive, or at zero for a row whose field 1 is 0.
            if (slotTable[i - 24 + scrollOffset][2] > 0)
            {
              val = "" + slotTable[i - 24 + scrollOffset][2];
            }
            else if (slotTable[i - 24 + scrollOffset][1] == 0)
            {
              val = "" + slotTable[i - 24 + scrollOffset][2];
            }
            else
            {
              val = null;
            }
          }
          else if (i == 27 || i == 28 || i == 29)
          {
            // Empty rows read text 7430 when unlocked (index at or below unlockedCount) and text
            // 7431 when locked.
            if (slotTable[i - 27 + scrollOffset][1] <= -1)
            {
              if (scrollOffset + (i - 27) <= unlockedCount)
              {
                val = GameState.getText(7430);
              }
              else
              {
                val = GameState.getText(7431);
              }
            }
            else
            {
              val = null;
            }
          }
          else if (i == 30 || i == 31 || i == 32)
          {
            // The unlock price shows only on empty, locked rows.
            if (slotTable[i - 30 + scrollOffset][1] <= -1
            && scrollOffset + (i - 30) > unlockedCount)
            {
              val = "" + unlockCost;
            }
            else
            {
              val = null;
            }
          }
          else if (i == 1)
          {
            // Row 1 shows the screen title, text 7401.
            val = GameState.getText(7401);
          }
          else
          {
            val = null;
          }

          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], val);
          break;
        }

        case 27:
        // Icons 18 to 20 show a row's state: frame 98 in use, 96 empty and unlocked, 97 locked.
        if (i != 9 && i != 10 && i != 11)
        {
          if (18 == i || 19 == i || 20 == i)
          {
            if (slotTable[i - 18 + scrollOffset][1] > -1)
            {
              SpriteDraw.drawSprite(g, layer, posX, posY, sprites[i], 98);
              break;
            }
            if (scrollOffset + (i - 18) <= unlockedCount)
            {
              SpriteDraw.drawSprite(g, layer, posX, posY, sprites[i], 96);
              break;
            }
            SpriteDraw.drawSprite(g, layer, posX, posY, sprites[i], 97);
            break;
          }

          // The close icon 2 is hidden at tutorial stage 35.
          if (GameState.tutorialMode && 35 == GameState.tutorialStage() && 2 == i)
          {
            break;
          }
        }
        else if (slotTable[i - 9 + scrollOffset][1] <= -1)
        {
          // Item icons 9 to 11 hide for empty rows.
          break;
        }
        // All other icons draw plainly.
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Handles the stall screen: 2 closes, 3 and 4 scroll, and 6 to 8 act on their row (collect, open
   * the deposit picker, or buy the unlock). Blocks and text rows absorb touches.
   */
  public static boolean onTouchMarketStalls(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      switch (sprites[j][0])
      {
        // Blocks and text rows return true on a hit with no action.
        case 23:
        if (true == SpriteDraw.isBlockHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 24:
        if (true == SpriteDraw.isTextHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 27:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch, true))
        {
          // Field 16 is the row within the page, so slot is the slotTable row.
          slot = scrollOffset + sprites[j][16];

          if (!execute)
          {
            return true;
          }

          switch (j)
          {
            // In tutorial the close works only at stage 37, which it completes; at other stages
            // the tap is absorbed.
            case 2:
            if (GameState.tutorialMode)
            {
              if (37 != GameState.tutorialStage())
              {
                return true;
              }
              GameState.completeTutorialStep(37);
            }

            GameState.setParentState(GameState.screenState);
            GameState.setState(24, true);
            GameState.playSound(9);

            // Closing resets the scroll so the screen reopens at the top.
            scrollOffset = 0;
            break;

            case 3: // PREVIOUS SCREEN
            // Back steps one row; at 0 the press is silent.
            if (scrollOffset > 0)
            {
              GameState.playSound(8);
              scrollOffset--;
            }

            // At the top with no further page the forward arrow greys (11); with later pages the
            // back arrow greys (10) and the forward one shows active (9). Elsewhere both show
            // active.
            if (scrollOffset == 0)
            {
              if (scrollLimit == 0)
              {
                SpriteDraw.setCell(54, 4, 7, 11);
              }
              else
              {
                SpriteDraw.setCell(54, 3, 7, 10);
                SpriteDraw.setCell(54, 4, 7, 9);
              }
            }
            else
            {
              SpriteDraw.setCell(54, 3, 7, 8);
              SpriteDraw.setCell(54, 4, 7, 9);
            }

            // Item icons are refreshed for the new rows.
            updateStallIcons();
            break;

            case 4: // NEXT SCREEN
            // The limit is capped at 7 so three visible rows stay inside the ten-row table, and
            // kept at 0 or more while fewer than two rows are unlocked.
            if (scrollLimit < 7)
            {
              // unlockedCount 4 gives a limit of 3, whose page shows unlocked rows 3 and 4 and
              // locked row 5.
              scrollLimit = Math.max(0, unlockedCount - 1);
            }
            else
            {
              scrollLimit = 7;
            }

            // Forward steps one row while under the limit; otherwise the offset is held at the
            // limit.
            if (scrollOffset < scrollLimit)
            {
              scrollOffset++;
              GameState.playSound(8);
            }
            else
            {
              scrollOffset = scrollLimit;
            }
            // At the limit the forward arrow greys, or only the back arrow when the limit is 0.
            if (scrollOffset == scrollLimit)
            {
              if (scrollLimit == 0)
              {
                SpriteDraw.setCell(54, 3, 7, 10);
              }
              else
              {
                SpriteDraw.setCell(54, 4, 7, 11);
                SpriteDraw.setCell(54, 3, 7, 8);
              }
            }
            else
            {
              SpriteDraw.setCell(54, 4, 7, 9);
              SpriteDraw.setCell(54, 3, 7, 8);
            }
            updateStallIcons();
            break;

            // Row buttons 6 to 8 act on slotTable[slot].
            case 6:
            case 7:
            case 8:
            {
              // In tutorial only the first row button (6) works, and not at stage 37; other taps
              // return false and do not claim the touch.
              if (GameState.tutorialMode && (j != 6 || 37 == GameState.tutorialStage()))
              {
                return false;
              }

              selectedIndex = slot;

              // An occupied row either pays out or reports that it is still selling.
              if (slotTable[selectedIndex][1] > -1)
              {
                /*
                 * ------------------------------------------------------------------
                 * slot is occupied already
                 * ------------------------------------------------------------------
                 */
                if (slotTable[selectedIndex][1] == 0)
                {
                  // A finished row pays its value: 5 units at 12 coins give 60. The row is then
                  // reset to empty.
                  int price = ItemData.itemInfo[slotTable[selectedIndex][0]][28]
                  * slotTable[selectedIndex][2];

                  if (slotTable[selectedIndex][0] == 45)
                  {
                    price = ItemData.itemInfo[42][28] * slotTable[selectedIndex][2];
                  }

                  // Coins are added directly to GameState.coins.
                  GameState.coins += price;

                  slotTable[selectedIndex][0] = 0;
                  slotTable[selectedIndex][1] = -1;
                  slotTable[selectedIndex][2] = 0;

                  GameState.playSound(6);
                }
                else
                {
                  // A row still selling opens popup reason 9 with message 7433.
                  GameState.playSound(16);
                  SpriteDraw.popupReason = 9;
                  GameState.setParentState(GameState.screenState);
                  GameState.setState(24, true);
                  SpriteDraw.popupTitle = GameState.getText(7379);
                  SpriteDraw.setMessageById(1, 7433);
                }

                // Both occupied cases end here without opening the picker.
                return true;
              }

              // An empty row starts a new deposit at 0, with the picker's plus, minus and confirm
              // reset.
              pendingCount = 0;

              /*
               * ------------------------------------------------------------------
               * set interface buttons
               * ------------------------------------------------------------------
               */
              SpriteDraw.setCell(53, 26, 7, 94);
              // Frames 94, 93 and 54 on rows 26, 25 and 16, with field 10 cleared on each.
              SpriteDraw.setCell(53, 25, 7, 93);
              SpriteDraw.setCell(53, 16, 7, 54);

              SpriteDraw.setCell(53, 26, 10, 0);
              SpriteDraw.setCell(53, 25, 10, 0);
              SpriteDraw.setCell(53, 16, 10, 0);

              // Row 18, the picked-item icon, is hidden until an item is picked.
              SpriteDraw.setCell(53, 18, 18, 0);
              SpriteDraw.setCell(53, 16, 18, 1);
              SpriteDraw.setCell(53, 27, 15, 1);

              /*
               * ------------------------------------------------------------------
               * slot is already unlocked
               * ------------------------------------------------------------------
               */
              if (selectedIndex <= unlockedCount)
              {
                // Only items 0 to 44 count; the picker needs at least one.
                int sum = 0;
                for (int i = 0; i < 45; i++)
                {
                  sum += ItemData.counts[i];
                }

                if (sum > 0)
                {
                  GameState.playSound(11);

                  // The picker restarts at its first page each time it opens.
                  resetStack();

                  SpriteDraw.setCell(53, 23, 7, 10);
                  SpriteDraw.setCell(53, 22, 7, 9);
                  // State 42 shows the picker, with the back page arrow greyed (10) and forward
                  // active (9).
                  GameState.setState(42, true);

                  // Opening the picker completes tutorial stage 35.
                  if (GameState.tutorialMode && 35 == GameState.tutorialStage())
                  {
                    GameState.completeTutorialStep(35);
                  }
                  break;
                }

                // Without items, popup reason 5 with message 7410 opens and the selection is reset
                // to row 0.
                GameState.playSound(16);

                GameState.setParentState(GameState.screenState);
                GameState.setState(24, false);

                SpriteDraw.popupReason = 5;
                SpriteDraw.popupTitle = GameState.getText(7379);

                SpriteDraw.setMessageById(1, 7410);

                selectedIndex = 0;
                break;
              }

              /*
               * ----------------------------------------------------------------
               * slot is locked
               * ----------------------------------------------------------------
               */
              if (GameState.gems < unlockCost)
              {
                // Too few gems opens reason 5 with message 7286.
                GameState.playSound(16);

                GameState.setParentState(GameState.screenState);
                GameState.setState(24, false);

                SpriteDraw.popupReason = 5;
                SpriteDraw.popupTitle = GameState.getText(7379);

                SpriteDraw.setMessageById(1, 7286);
                break;
              }

              // Paying unlocks the next row, unlockedCount + 1, whichever locked row was tapped.
              unlockedCount++;
              GameState.gems -= unlockCost;

              // Below offset 7 the forward arrow is shown active again, since the new row may lie
              // beyond the current page.
              if (scrollOffset < 7)
              {
                SpriteDraw.setCell(54, 4, 7, 9);
              }
              GameState.playSound(15);
              break;
            }

            default:
            break;
          }
          // Any icon hit returns true once its action has run.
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
   * Draws the deposit picker: row 29 the total value and row 28 the amount. Other text rows with
   * field 11 equal to -1 show the held count of the item stored in field 13 by listItemsFrom.
   */
  public static void drawDepositPicker(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        // Total is unitValue * pendingCount: 3 units at 12 show "36".
        if (29 == i)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "" + unitValue * pendingCount);
        }
        else if (28 == i)
        {
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "" + pendingCount);
        }
        else
        {
          if (sprites[i][11] == -1)
          {
            // Field 13 of rows 12 to 14 holds the listed item's index.
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "" + ItemData.counts[sprites[i][13]]);
          }
          else
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
          }
        }
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Handles the deposit picker: 3 closes, 4 to 11 pick a listed item, 16 confirms, 22 and 23 page
   * forward and back, 25 and 26 change the amount.
   */
  public static boolean onTouchDepositPicker(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    if (sprites == null)
    {
      return false;
    }

    // Picker slot of the item picked in this call, used for the plus button's check.
    int picked = 0;

    for (int j = sprites.length - 1; j >= 0; j--)
    {
      final short[] sprite = sprites[j];
      switch (sprites[j][0])
      {
        // Blocks and text rows absorb hits.
        case 23:
        if (true == SpriteDraw.isBlockHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 24:
        if (true == SpriteDraw.isTextHit(layer, offX, offY, sprites[j], touch))
        {
          return true;
        }
        break;

        case 27:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprites[j], touch, true))
        {
          if (!execute)
          {
            return true;
          }

          switch (j)
          {
            // In tutorial the close works only at stage 36, which it completes.
            case 3:
            if (GameState.tutorialMode)
            {
              if (36 != GameState.tutorialStage())
              {
                return true;
              }
              GameState.completeTutorialStep(36);
            }
            // Returns to the saved screen.
            GameState.playSound(9);
            GameState.setState(GameState.returnScreen, true);
            break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            // At tutorial stage 36 picks are refused and the touch is not claimed.
            if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
            {
              if (GameState.tutorialMode && 36 == GameState.tutorialStage())
              {
                return false;
              }

              for (int k = 0; k < 3; k++)
              {
                if (!execute)
                {
                  return true;
                }

                // Rows 4 to 11 map to picker slots 0 to 7, but listItemsFrom fills only the first
                // three entries of pageItems.
                final int pick = j - 4;
                for (int pass = 0; pass < 3; pass++)
                {
                  maxAmount = ItemData.counts[pageItems[pick]];
                  SpriteDraw.setCell(53, 18, 18, 1);
                  SpriteDraw.setCell(53, 26, 10, 1);
                  SpriteDraw.setCell(53, 25, 10, 1);
                  SpriteDraw.setCell(53, 16, 18, 1);
                  SpriteDraw.setCell(53, 27, 15, 1);
                  SpriteDraw.setCell(53, 18, 5, 21 + pageItems[pick] / 9);
                  SpriteDraw.setCell(53, 18, 7, pageItems[pick] % 9);
                  pickedIndex = pick;
                  unitValue = ItemData.itemInfo[pageItems[pick]][28];
                  if (pageItems[pick] == 45)
                  {
                    unitValue = ItemData.itemInfo[42][28];
                  }
                }

                // row is the selected stall's position on the visible page, so stall icon 9 + row
                // shows the picked item.
                final int row = selectedIndex - scrollOffset;
                maxAmount = ItemData.counts[pageItems[pick]];
                pickedIndex = pick;
                unitValue = ItemData.itemInfo[pageItems[pick]][28];
                if (pageItems[pick] == 45)
                {
                  unitValue = ItemData.itemInfo[42][28];
                }
                // The stall icon uses sheet item / 9 + 21 and frame item % 9.
                SpriteDraw.setCell(54, row + 9, 5, 21 + pageItems[pick] / 9);
                SpriteDraw.setCell(54, row + 9, 7, pageItems[pick] % 9);
                picked = j - 4;
                // A pick starts the amount at 1.
                pendingCount = 1;
                GameState.playSound(11);
                GameState.playSound(11);
              }

              // Confirm (16) and minus (26) take frames 31 and 78 with field 10 set while the
              // amount is positive, and frames 54 and 94 otherwise.
              if (pendingCount < 1)
              {
                SpriteDraw.setCell(53, 16, 7, 54);
                SpriteDraw.setCell(53, 26, 7, 94);
                SpriteDraw.setCell(53, 16, 10, 0);
                SpriteDraw.setCell(53, 26, 10, 0);
              }
              else
              {
                SpriteDraw.setCell(53, 16, 7, 31);
                SpriteDraw.setCell(53, 26, 7, 78);
                SpriteDraw.setCell(53, 16, 10, 1);
                SpriteDraw.setCell(53, 26, 10, 1);
              }

              // Plus is usable only when more than one unit is held.
              if (pendingCount > 0 && ItemData.counts[pageItems[picked]] > 1)
              {
                SpriteDraw.setCell(53, 25, 7, 77);
                SpriteDraw.setCell(53, 25, 10, 1);
                break;
              }
              SpriteDraw.setCell(53, 25, 7, 93);
              SpriteDraw.setCell(53, 25, 10, 0);
            }
            break;

            // Confirm: rejects amounts above the held count, then moves the items from the
            // inventory into the selected row.
            case 16:
            {
              if (!execute)
              {
                return true;
              }
              // Held count is checked again at confirm time.
              if (pendingCount > ItemData.counts[pageItems[pickedIndex]])
              {
                return true;
              }
              final int pick = pickedIndex;
              // itemTotal drops with counts so the two stay in step.
              GameState.itemTotal -= pendingCount;
              ItemData.counts[pageItems[pick]] -= pendingCount;
              // The row is stamped with the current timestamp, which starts its 60000-unit sale
              // timer in drawMarketStalls.
              slotTable[selectedIndex][2] = pendingCount;
              slotTable[selectedIndex][1] = ItemData.toTimestamp(GameState.gameTime);
              slotTable[selectedIndex][0] = pageItems[pick];
              // Stall arrows are reset: back greys at offset 0, and forward greys when scrollLimit
              // is 0.
              if (scrollOffset == 0)
              {
                SpriteDraw.setCell(54, 3, 7, 10);
              }
              if (scrollLimit == 0)
              {
                SpriteDraw.setCell(54, 4, 7, 11);
              }
              else
              {
                SpriteDraw.setCell(54, 4, 7, 9);
              }
              GameState.playSound(11);
              // Returns to the stall screen.
              GameState.setState(46, true);
              break;
            }

            case 22:
            // Forward moves only when a next start exists and some item follows it.
            if (stackDepth < history.length && pageBounds[1] != 0 && !hasNoItemsAfter(pageBounds[1]))
            {
              // The page start was stored at stackDepth + 1 by the previous listing.
              stackDepth++;
              pageBounds = listItemsFrom(history[stackDepth]);
              // Records where the page after this one starts.
              history[stackDepth + 1] = pageBounds[1];
              SpriteDraw.setCell(layer, 23, 7, 8);
              // The forward arrow greys when nothing follows the new page, and the back arrow
              // shows active (8).
              if (hasNoItemsAfter(pageBounds[1]))
              {
                SpriteDraw.setCell(layer, 22, 7, 11);
              }
              GameState.playSound(8);
            }
            else
            {
              // A refused forward press greys the arrow.
              SpriteDraw.setCell(layer, 22, 7, 11);
            }
            // On a later page that ran off the end, forward is greyed.
            if (pageBounds[0] != 0 && pageBounds[1] == 0)
            {
              SpriteDraw.setCell(layer, 22, 7, 11);
            }
            break;

            case 23:
            // Back re-lists the previous page from its stored start; forward shows active again.
            if (stackDepth > 0)
            {
              pageBounds = listItemsFrom(history[stackDepth - 1]);
              stackDepth--;
              SpriteDraw.setCell(layer, 22, 7, 9);
              GameState.playSound(8);
            }
            // The back arrow greys on the first page (start 0).
            if (pageBounds[0] == 0)
            {
              SpriteDraw.setCell(layer, 23, 7, 10);
            }
            if (pageBounds[0] == 0 && pageBounds[1] != 0)
            {
              SpriteDraw.setCell(layer, 23, 7, 10);
            }
            break;

            // Plus: works while the picked-item icon (row 18) is visible and below maxAmount.
            case 25:
            if (pendingCount < maxAmount && SpriteDraw.getCell(53, 18, 18) != 0)
            {
              GameState.playSound(11);
              // At maxAmount the plus button takes frame 93 with field 10 cleared.
              if (++pendingCount < maxAmount)
              {
                SpriteDraw.setCell(53, 25, 7, 77);
                SpriteDraw.setCell(53, 25, 10, 1);
              }
              else
              {
                SpriteDraw.setCell(53, 25, 7, 93);
                SpriteDraw.setCell(53, 25, 10, 0);
              }
              SpriteDraw.setCell(53, 16, 7, 31);
              SpriteDraw.setCell(53, 26, 7, 78);
              SpriteDraw.setCell(53, 16, 10, 1);
              SpriteDraw.setCell(53, 26, 10, 1);
            }
            break;

            // Minus: works while the amount is positive and an item is picked; reaching 0 resets
            // confirm and minus.
            case 26:
            if (pendingCount > 0 && SpriteDraw.getCell(53, 18, 18) != 0)
            {
              GameState.playSound(11);
              if (--pendingCount < 1)
              {
                SpriteDraw.setCell(53, 16, 7, 54);
                SpriteDraw.setCell(53, 26, 7, 94);
                SpriteDraw.setCell(53, 16, 10, 0);
                SpriteDraw.setCell(53, 26, 10, 0);
              }
              else
              {
                SpriteDraw.setCell(53, 16, 7, 31);
                SpriteDraw.setCell(53, 26, 7, 78);
                SpriteDraw.setCell(53, 16, 10, 1);
                SpriteDraw.setCell(53, 26, 10, 1);
              }
              // After a minus press plus is always usable again.
              SpriteDraw.setCell(53, 25, 7, 77);
              SpriteDraw.setCell(53, 25, 10, 1);
            }
            break;

            default:
            break;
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
   * True when items index + 1 to 44 are all zero; index 44 or higher always gives true.
   */
  private static boolean hasNoItemsAfter(int index)
  {
    // The given index itself is not checked.
    index++;
    for (; index < 45; index++)
    {
      if (ItemData.counts[index] != 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the picker to its first page and records the second page's start.
   */
  private static void resetStack()
  {
    // history[0] is 0, so the first page lists from item 0.
    stackDepth = 0;
    pageBounds = listItemsFrom(history[stackDepth]);
    history[stackDepth + 1] = pageBounds[1];
  }

  /**
   * Prepares the deposit picker and shows it in state 46. Paging arrows appear only when more than
   * three items fill the list.
   */
  public static void openDepositScreen()
  {
    resetStack();

    // More than three filled items need paging: both arrows are shown, forward with frame 9 and
    // back with frame 10.
    if (SpriteDraw.countFilledNonSpecial() > 3)
    {
      SpriteDraw.setCell(53, 23, 10, 1);
      SpriteDraw.setCell(53, 22, 10, 1);
      SpriteDraw.setCell(53, 22, 18, 1);
      SpriteDraw.setCell(53, 23, 18, 1);
      SpriteDraw.setCell(53, 22, 7, 9);
      SpriteDraw.setCell(53, 23, 7, 10);
    }
    else
    {
      SpriteDraw.setCell(53, 23, 10, 0);
      SpriteDraw.setCell(53, 22, 10, 0);
      SpriteDraw.setCell(53, 23, 18, 0);
      SpriteDraw.setCell(53, 22, 18, 0);
    }

    // Stall back arrow greys, and plus, minus and confirm get field 9 set with field 10 cleared.
    SpriteDraw.setCell(54, 3, 7, 10);
    SpriteDraw.setCell(53, 26, 9, 1);
    SpriteDraw.setCell(53, 25, 9, 1);
    SpriteDraw.setCell(53, 16, 9, 1);
    SpriteDraw.setCell(53, 26, 10, 0);
    SpriteDraw.setCell(53, 25, 10, 0);
    SpriteDraw.setCell(53, 16, 10, 0);
    SpriteDraw.setCell(53, 18, 18, 0);
    SpriteDraw.setCell(53, 16, 18, 1);
    SpriteDraw.setCell(53, 27, 15, 1);
    // Stall icons are refreshed before the state change.
    updateStallIcons();
    GameState.setState(46, true);
  }

  /**
   * Sets stall icons 9 to 11 of layer 54 for the visible rows that are occupied; other rows keep
   * their old frames, and drawMarketStalls skips drawing them.
   */
  private static void updateStallIcons()
  {
    for (int i = 0; i < 3; i++)
    {
      // A row needs both a sale state and an item of 0 or more.
      if (slotTable[i + scrollOffset][1] > -1 && slotTable[i + scrollOffset][0] > -1)
      {
        // Item 16 gives sheet 22, frame 7.
        final int sheet = slotTable[i + scrollOffset][0] / 9 + 21;
        final int frame = slotTable[i + scrollOffset][0] % 9;
        SpriteDraw.setCell(54, i + 9, 5, sheet);
        SpriteDraw.setCell(54, i + 9, 7, frame);
      }
    }
  }

  // lists up to three stocked items after the given one; returns {start, next item or 0}
  private static int[] listItemsFrom(final int start)
  {
    // shown counts the items listed so far, up to three.
    int shown = 0;
    int index = 0;
    final int[] result = new int[2];

    // Start 0 lists from item 0; any other start lists from the item after it, since start is the
    // last item shown on the previous page.
    if (start > 0)
    {
      index = start + 1;
    }

    // Locks the menu while the rows are rewritten.
    SpriteDraw.menuLocked = true;

    // All three slots are switched on first, then any slot not filled below is switched off again.
    for (int i = 0; i < 3; i++)
    {
      // Rows 4 to 6 and 8 to 10 get field 18 and rows 12 to 14 field 15.
      SpriteDraw.setCell(53, i + 4, 18, 1);
      SpriteDraw.setCell(53, i + 8, 18, 1);
      SpriteDraw.setCell(53, i + 12, 15, 1);
    }

    // Scans items up to 44 and stops once three are shown.
    while (index < 45)
    {
      // Items 42, 43 and 44 are never listed.
      if (index == 42 || index == 43 || index == 44)
      {
        index++;
        continue;
      }

      if (ItemData.counts[index] != 0)
      {
        SpriteDraw.setCell(53, shown + 8, 5, 21 + index / 9);
        SpriteDraw.setCell(53, shown + 8, 7, index % 9);
        // Field 13 of row 12 + shown keeps the item index for drawDepositPicker.
        SpriteDraw.setCell(53, shown + 12, 13, index);
        pageItems[shown] = index;
        slotBuffer[shown] = index;
        shown++;
      }

      // On the third item index stays at it, and that value becomes the next page's start.
      if (shown == 3)
      {
        break;
      }
      index++;
    }

    // Unused rows are hidden again.
    for (; shown < 3; shown++)
    {
      SpriteDraw.setCell(53, shown + 4, 18, 0);
      SpriteDraw.setCell(53, shown + 8, 18, 0);
      SpriteDraw.setCell(53, shown + 12, 15, 0);
    }

    // Running off the end leaves result[1] at 0, meaning no later page. With items 1, 3, 7 and 9
    // held, start 0 shows 1, 3, 7 and returns {0, 7}; start 7 shows 9 and returns {7, 0}.
    if (index >= 45)
    {
      result[0] = start;
    }
    else
    {
      result[0] = start;
      result[1] = index;
    }
    return result;
  }

  /**
   * Draws the upgrade screen for Game.current: rows 30 to 34 show the gem cost of missing
   * materials, kind-25 rows show held against needed, and the rest show names, bonuses and
   * requirements by type id.
   */
  public static void drawUpgradeScreen(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    // Last two digits of the type id: 403 gives 3.
    final int type = Game.current.typeId % 100;

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 24:
        {
          // Field 13 is the requirement column in upgradeItems and upgradeAmounts.
          final short req = sprites[i][13];
          // Values above 2 drop by 3, so 403 and 406 both use row 3.
          int row = type;
          if (row > 2)
          {
            row -= 3;
          }
          // Each missing unit costs 100 gems: 5 needed with 2 held costs 300.
          final int cost = (SpriteDraw.upgradeAmounts[row][req]
          - ItemData.counts[SpriteDraw.upgradeItems[row][req]]) * 100;

          // Row 3 shows text 5169.
          if (i == 3)
          {
            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], GameState.getText(5169));
            break;
          }

          // Rows 30 to 34 show the cost; every other text row is handled below.
          if (i != 30 && i != 31 && i != 32 && i != 33 && i != 34)
          {
            // Row 7 is blank for 400, 403 and 406.
            if (i == 7)
            {
              String text;
              if (Game.current.typeId != 400 && Game.current.typeId != 403 && Game.current.typeId != 406)
              {
                text = GameState.getText(7438);
              }
              else
              {
                text = null;
              }
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
              break;
            }

            // Row 8 shows the bonus: "+ 2.0 %" for 401, 404 and 407, "+ 3.0 %" for 402, 405 and
            // 408, blank for the rest.
            if (i == 8)
            {
              String text;
              if (Game.current.typeId != 401 && Game.current.typeId != 404 && Game.current.typeId != 407)
              {
                if (Game.current.typeId != 402 && Game.current.typeId != 405 && Game.current.typeId != 408)
                {
                  text = null;
                }
                else
                {
                  text = "+ 3.0 %";
                }
              }
              else
              {
                text = "+ 2.0 %";
              }
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
              break;
            }

            // Row 6 names a building still needed when its state in buildingStates[4] is 0.
            if (i == 6)
            {
              final String pattern = GameState.getText(7436);
              // 401 needs the building in column 0, 402 column 1, 407 column 3 and 408 column 4.
              if (Game.current.typeId == 401 && GameState.buildingStates[4][0] == 0)
              {
                SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
                TextFormat.format(pattern, new String[] {GameState.getText(4181)}));
                break;
              }
              if (Game.current.typeId == 402 && GameState.buildingStates[4][1] == 0)
              {
                SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
                TextFormat.format(pattern, new String[] {GameState.getText(4182)}));
                break;
              }
              if (Game.current.typeId == 407 && GameState.buildingStates[4][3] == 0)
              {
                SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
                TextFormat.format(pattern, new String[] {GameState.getText(4187)}));
                break;
              }
              if (Game.current.typeId == 408 && GameState.buildingStates[4][4] == 0)
              {
                SpriteDraw.drawItem(g, layer, posX, posY, sprites[i],
                TextFormat.format(pattern, new String[] {GameState.getText(4188)}));
                break;
              }
              SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
              break;
            }

            SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
            break;
          }

          // Rows 30 to 34 reach here.
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], "" + cost);
          break;
        }

        // Kind 25 shows held/needed for its requirement, e.g. "2 / 5".
        case 25:
        {
          // Values above 5 drop by 3, so 406 uses row 3.
          int row = type;
          if (row > 5)
          {
            row -= 3;
          }
          final short req = sprites[i][13];
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], ItemData.counts[SpriteDraw.upgradeItems[row][req]] + " / "
          + SpriteDraw.upgradeAmounts[row][req]);
          break;
        }

        case 27:
        // Icon 36 is hidden for 400, 403 and 406.
        if (i == 36)
        {
          if (Game.current.typeId != 400 && Game.current.typeId != 403 && Game.current.typeId != 406)
          {
            SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
          }
          break;
        }
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        // Kind 30 shows the building's name when field 16 is 0 and its description text otherwise.
        case 30:
        {
          String text;
          // Unknown types use the last text of each list.
          if (sprites[i][16] == 0)
          {
            if (Game.current.typeId == 400)
            {
              text = GameState.getText(4181);
            }
            else if (Game.current.typeId == 403)
            {
              text = GameState.getText(4184);
            }
            else if (Game.current.typeId == 406)
            {
              text = GameState.getText(4187);
            }
            else if (Game.current.typeId == 401)
            {
              text = GameState.getText(4182);
            }
            else if (Game.current.typeId == 404)
            {
              text = GameState.getText(4185);
            }
            else if (Game.current.typeId == 407)
            {
              text = GameState.getText(4188);
            }
            else if (Game.current.typeId == 402)
            {
              text = GameState.getText(4183);
            }
            else if (Game.current.typeId == 405)
            {
              text = GameState.getText(4186);
            }
            else
            {
              text = GameState.getText(4189);
            }
          }
          else if (Game.current.typeId == 400)
          {
            // Description texts run from 4290 to 4298 in the same type order as the names.
            text = GameState.getText(4290);
          }
          else if (Game.current.typeId == 403)
          {
            text = GameState.getText(4293);
          }
          else if (Game.current.typeId == 406)
          {
            text = GameState.getText(4296);
          }
          else if (Game.current.typeId == 401)
          {
            text = GameState.getText(4291);
          }
          else if (Game.current.typeId == 404)
          {
            text = GameState.getText(4294);
          }
          else if (Game.current.typeId == 407)
          {
            text = GameState.getText(4297);
          }
          else if (Game.current.typeId == 402)
          {
            text = GameState.getText(4292);
          }
          else if (Game.current.typeId == 405)
          {
            text = GameState.getText(4295);
          }
          else
          {
            text = GameState.getText(4298);
          }
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
          break;
        }

        default:
        break;
      }
    }
  }

  /**
   * Handles the upgrade screen: 1 closes, 2 upgrades, 20 to 24 buy missing materials with gems, 35
   * opens the details. Other icons absorb hits.
   */
  public static boolean onTouchUpgrade(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    // Scanned from last to first, like the other handlers.
    for (int j = sprites.length - 1; j >= 0; j--)
    {
      final short[] sprite = sprites[j];
      boolean hit = false;

      switch (j)
      {
        // Close returns to state 24.
        case 1:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            GameState.setParentState(GameState.screenState);
            GameState.setState(24, false);
            // No sound while freeUpgradePending is set.
            if (!freeUpgradePending)
            {
              GameState.playSound(9);
            }
          }
          hit = true;
        }
        break;

        // Upgrade runs performUpgrade, which acts only while item 45 is held.
        case 2:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            performUpgrade();
            GameState.playSound(11);
          }
          hit = true;
        }
        break;

        // Buttons 20 to 24 buy requirement 0 to 4.
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (!execute)
          {
            hit = true;
            break;
          }

          final int req = j - 20;
          // 400 to 402 use rows 0 to 2, 403 to 408 rows 0 to 5 after dropping 3.
          int row = Game.current.typeId - 400;
          if (row > 2)
          {
            row -= 3;
          }
          final int item = SpriteDraw.upgradeItems[row][req];
          // Buying fills exactly the missing amount: 5 needed with 2 held buys 3 for 300 gems.
          final int missing = SpriteDraw.upgradeAmounts[row][req] - ItemData.counts[item];
          final int cost = missing * 100;

          // Too few gems opens popup reason 5 with message 7286, as in onTouchMarketStalls.
          if (GameState.gems < cost)
          {
            GameState.playSound(16);
            GameState.setParentState(GameState.screenState);
            GameState.setState(24, false);
            SpriteDraw.popupReason = 5;
            SpriteDraw.popupTitle = GameState.getText(7379);
            SpriteDraw.setMessageById(1, 7286);
            break;
          }

          // counts and itemTotal rise together.
          ItemData.counts[item] += missing;
          GameState.itemTotal += missing;
          GameState.gems -= cost;

          // The bought row's button shows frame 92 with field 10 cleared, and its cost rows hide.
          SpriteDraw.setCell(layer, req + 20, 18, 1);
          SpriteDraw.setCell(layer, req + 20, 10, 0);
          SpriteDraw.setCell(layer, req + 20, 7, 92);
          SpriteDraw.setCell(layer, req + 25, 18, 0);
          SpriteDraw.setCell(layer, req + 30, 15, 0);

          // Types 400, 403 and 406 always allow the upgrade button; others need their building
          // state in buildingStates[4] at 1.
          if (Game.current.typeId != 400 && Game.current.typeId != 403 && Game.current.typeId != 406)
          {
            // Columns 0 and 3 go with 401 and 407.
            if (Game.current.typeId == 401 && GameState.buildingStates[4][0] == 1
            || Game.current.typeId == 407 && GameState.buildingStates[4][3] == 1)
            {
              SpriteDraw.setCell(layer, 2, 10, 1);
              SpriteDraw.setCell(layer, 2, 7, 61);
            }
            else if (Game.current.typeId == 402 && GameState.buildingStates[4][1] == 1
            || Game.current.typeId == 408 && GameState.buildingStates[4][4] == 1)
            {
              SpriteDraw.setCell(layer, 2, 10, 1);
              SpriteDraw.setCell(layer, 2, 7, 61);
            }
            else
            {
              SpriteDraw.setCell(layer, 2, 10, 0);
            }
          }
          else
          {
            // Frame 61 with field 10 set for the types with no prerequisite.
            SpriteDraw.setCell(layer, 2, 10, 1);
            SpriteDraw.setCell(layer, 2, 7, 61);
          }
          // As in updateUpgradeButtons: the coin price must be affordable, or selection mode on.
          if (GameState.coins < Game.getItemValue(Game.current.typeId, 6) && !freeUpgradePending)
          {
            // Frame 62 with field 10 cleared.
            SpriteDraw.setCell(layer, 2, 7, 62);
            SpriteDraw.setCell(layer, 2, 10, 0);
          }

          GameState.playSound(15);
          hit = true;
        }
        break;

        // Details: fills the recipe rows of layer 59 for the building type, then opens state 48.
        case 35:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            // start is the first item of the type's five-item page, -1 for other types.
            int start = -1;
            final int type = Game.current.typeId;

            // Each type sets the field-5 values of rows 13 to 15 and their visibility.
            if (type == 400)
            {
              start = 9;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 14, 18, 1);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 45);
              SpriteDraw.setCell(59, 14, 5, 48);
              SpriteDraw.setCell(59, 15, 5, 62);
            }
            else if (type == 401)
            {
              start = 14;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 50);
              SpriteDraw.setCell(59, 14, 18, 0);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 15, 5, 66);
            }
            else if (type == 402)
            {
              start = 19;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 53);
              SpriteDraw.setCell(59, 14, 18, 0);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 15, 5, 57);
            }
            else if (type == 406)
            {
              start = 24;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 47);
              SpriteDraw.setCell(59, 14, 18, 0);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 15, 5, 65);
            }
            else if (type == 407)
            {
              start = 29;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 49);
              SpriteDraw.setCell(59, 14, 18, 1);
              SpriteDraw.setCell(59, 14, 5, 52);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 15, 5, 70);
            }
            else if (type == 408)
            {
              start = 34;
              SpriteDraw.setCell(59, 13, 18, 1);
              SpriteDraw.setCell(59, 13, 5, 55);
              SpriteDraw.setCell(59, 14, 18, 1);
              SpriteDraw.setCell(59, 14, 5, 72);
              SpriteDraw.setCell(59, 15, 18, 1);
              SpriteDraw.setCell(59, 15, 5, 61);
            }

            // Recipe slots are cleared before new items are added.
            for (int k = 0; k < SpriteDraw.recipeSheets.length; k++)
            {
              SpriteDraw.clearRecipeSlot(k);
            }

            // Field 5 of rows 13 to 15 is read back and passed to addRecipeItem.
            final int[] sheets = new int[3];
            for (int k = 0; k < sheets.length; k++)
            {
              sheets[k] = SpriteDraw.getCell(59, k + 13, 5);
              SpriteDraw.addRecipeItem(sheets[k]);
            }

            // Page items k use sheet (start + k) / 9 + 21 and frame (start + k) % 9: start 9 gives
            // sheet 22, frames 0 to 4.
            for (int k = 0; k < 5; k++)
            {
              final int frame = (start + k) % 9;
              SpriteDraw.setCell(59, k + 8, 5, (start + k) / 9 + 21);
              SpriteDraw.setCell(59, k + 8, 7, frame);
            }

            // The details button copies the state of layer 42's upgrade button, where frame 61
            // goes with field 10 set.
            if (SpriteDraw.getCell(42, 2, 7) == 61)
            {
              // Under freeUpgradePending the button row is hidden.
              if (freeUpgradePending)
              {
                SpriteDraw.setCell(59, 2, 18, 0);
                SpriteDraw.setCell(59, 2, 10, 0);
              }
              else
              {
                SpriteDraw.setCell(59, 2, 18, 1);
                SpriteDraw.setCell(59, 2, 10, 1);
              }
              SpriteDraw.setCell(59, 2, 10, 1);
              SpriteDraw.setCell(59, 2, 7, 61);
            }
            else
            {
              // Otherwise it is shown with frame 62 and field 10 cleared.
              SpriteDraw.setCell(59, 2, 18, 1);
              SpriteDraw.setCell(59, 2, 10, 0);
              SpriteDraw.setCell(59, 2, 7, 62);
            }

            GameState.playSound(10);
            // State 48 shows the details.
            GameState.setState(48, true);
          }
          hit = true;
        }
        break;

        // Icon rows absorb hits.
        default:
        hit = sprite[0] == 27
        && SpriteDraw.checkHitFull(layer, offX, offY, sprite, touch, true, false, true);
        break;
      }

      if (hit)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Sets up layer 42's material rows and the upgrade button for Game.current. The button takes
   * frame 61 with field 10 set only when every requirement is met, the coin price is affordable or
   * freeUpgradePending is set, and the building's prerequisite is satisfied.
   */
  public static void updateUpgradeButtons()
  {
    int type;
    // Coin price is item value 6 of the type.
    final int price = Game.getItemValue(type = Game.current.typeId, 6);
    // 400 to 405 use rows 0 to 5; 406 to 408 drop to 3 to 5.
    int row = type - 400;
    if (Game.current.typeId > 405)
    {
      row -= 3;
    }

    // allowed, complete and missing become 1 as the loop checks each requirement.
    int allowed = 0;
    int complete = 0;
    int missing = 0;

    for (int i = 0; i < SpriteDraw.upgradeItems[row].length; i++)
    {
      int present = 0;

      // An item id above 0 marks a requirement slot as used and sets its icon sheet and frame.
      if (SpriteDraw.upgradeItems[row][i] > 0)
      {
        present = 1;
        final int sheet = 21 + SpriteDraw.upgradeItems[row][i] / 9;
        final int frame = SpriteDraw.upgradeItems[row][i] % 9;
        SpriteDraw.setCell(42, i + 10, 5, sheet);
        SpriteDraw.setCell(42, i + 10, 7, frame);
      }
      else
      {
        SpriteDraw.setCell(42, i + 20, 18, 0);
      }

      // Buy buttons appear only with workshop level above 0; a short requirement shows its cost
      // rows with frame 28 and field 10 set.
      if (GameState.workshopLevel > 0)
      {
        SpriteDraw.setCell(42, i + 20, 18, present);
        // Met requirements show frame 92 with field 10 cleared.
        if (ItemData.counts[SpriteDraw.upgradeItems[row][i]] < SpriteDraw.upgradeAmounts[row][i])
        {
          SpriteDraw.setCell(42, i + 25, 18, 1);
          SpriteDraw.setCell(42, i + 30, 15, 1);
          SpriteDraw.setCell(42, i + 20, 10, 1);
          SpriteDraw.setCell(42, i + 20, 7, 28);
        }
        else
        {
          SpriteDraw.setCell(42, i + 25, 18, 0);
          SpriteDraw.setCell(42, i + 30, 15, 0);
          SpriteDraw.setCell(42, i + 20, 10, 0);
          SpriteDraw.setCell(42, i + 20, 7, 92);
        }
      }
      else
      {
        // Without a workshop all buy controls hide.
        SpriteDraw.setCell(42, i + 25, 18, 0);
        SpriteDraw.setCell(42, i + 30, 15, 0);
        SpriteDraw.setCell(42, i + 20, 10, 0);
        SpriteDraw.setCell(42, i + 20, 18, 0);
      }

      SpriteDraw.setCell(42, i + 10, 18, present);
      SpriteDraw.setCell(42, i + 15, 15, present);

      // Only requirements with an amount of 0 or more are checked.
      if (SpriteDraw.upgradeAmounts[row][i] >= 0)
      {
        // complete stays 1 only while every checked requirement has been met; missing, once set,
        // keeps it 0.
        if (ItemData.counts[SpriteDraw.upgradeItems[row][i]] >= SpriteDraw.upgradeAmounts[row][i]
        && missing == 0)
        {
          complete = 1;
        }
        else
        {
          missing = 1;
          complete = 0;
        }

        // Rows 0 and 3 are always allowed; rows 1 and 4 need buildingStates[4][0] and [3] at 1;
        // rows 2 and 5 need [4][1] and [4][4].
        if (row != 0 && row != 3)
        {
          if (row == 1 && GameState.buildingStates[4][0] == 1 || row == 4 && GameState.buildingStates[4][3] == 1)
          {
            allowed = 1;
          }
          else if (row == 2 && GameState.buildingStates[4][1] == 1
          || row == 5 && GameState.buildingStates[4][4] == 1)
          {
            allowed = 1;
          }
          else
          {
            allowed = 0;
          }
        }
        else
        {
          allowed = 1;
        }
      }
    }

    // Frame 61 with field 10 set when all three conditions hold, else frame 62 with field 10
    // cleared.
    if (complete != 0 && (GameState.coins >= price || freeUpgradePending) && allowed != 0)
    {
      SpriteDraw.setCell(42, 2, 7, 61);
      SpriteDraw.setCell(42, 2, 10, 1);
    }
    else
    {
      SpriteDraw.setCell(42, 2, 7, 62);
      SpriteDraw.setCell(42, 2, 10, 0);
    }

    // The close and Details labels (rows 37, 38) hide with their buttons.
    if (freeUpgradePending)
    {
      // Close (1) and details (35) hide while freeUpgradePending is set.
      SpriteDraw.setCell(42, 1, 18, 0);
      SpriteDraw.setCell(42, 35, 18, 0);
      SpriteDraw.setCell(42, 37, 15, 0);
      SpriteDraw.setCell(42, 38, 15, 0);
      return;
    }
    // Otherwise all four are shown.
    SpriteDraw.setCell(42, 1, 18, 1);
    SpriteDraw.setCell(42, 35, 18, 1);
    SpriteDraw.setCell(42, 37, 15, 1);
    SpriteDraw.setCell(42, 38, 15, 1);
  }

  /**
   * Upgrades Game.current while item 45 is held. It adds a reward for 400, 403 and 406, takes each
   * requirement with an amount of 0 or more for 400 to 402 and 406 to 408, starts the upgrade and
   * opens state 33.
   */
  private static void performUpgrade()
  {
    // Without item 45 nothing happens.
    if (ItemData.counts[45] > 0)
    {
      // Reward ids 40, 115 and 77 go with 400, 403 and 406.
      if (Game.current.typeId == 400)
      {
        ItemData.addReward(40);
      }
      else if (Game.current.typeId == 403)
      {
        ItemData.addReward(115);
      }
      else if (Game.current.typeId == 406)
      {
        ItemData.addReward(77);
      }

      /*
       * --------------------------------------------------------------------
       * consume the required materials
       * --------------------------------------------------------------------
       */
      if (Game.current.typeId == 400)
      {
        // 400 uses row 0; the other branches use rows 1 to 5 for 401, 402, 406, 407 and 408.
        for (int i = 0; i < SpriteDraw.upgradeItems[0].length; i++)
        {
          // Negative amounts mark unused requirement slots.
          if (SpriteDraw.upgradeAmounts[0][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[0][i]] -= SpriteDraw.upgradeAmounts[0][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[0][i];
          }
        }
      }
      else if (Game.current.typeId == 401)
      {
        for (int i = 0; i < SpriteDraw.upgradeItems[1].length; i++)
        {
          if (SpriteDraw.upgradeAmounts[1][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[1][i]] -= SpriteDraw.upgradeAmounts[1][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[1][i];
          }
        }
      }
      else if (Game.current.typeId == 402)
      {
        for (int i = 0; i < SpriteDraw.upgradeItems[2].length; i++)
        {
          if (SpriteDraw.upgradeAmounts[2][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[2][i]] -= SpriteDraw.upgradeAmounts[2][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[2][i];
          }
        }
      }
      else if (Game.current.typeId == 406)
      {
        for (int i = 0; i < SpriteDraw.upgradeItems[3].length; i++)
        {
          if (SpriteDraw.upgradeAmounts[3][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[3][i]] -= SpriteDraw.upgradeAmounts[3][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[3][i];
          }
        }
      }
      else if (Game.current.typeId == 407)
      {
        for (int i = 0; i < SpriteDraw.upgradeItems[4].length; i++)
        {
          if (SpriteDraw.upgradeAmounts[4][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[4][i]] -= SpriteDraw.upgradeAmounts[4][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[4][i];
          }
        }
      }
      else if (Game.current.typeId == 408)
      {
        for (int i = 0; i < SpriteDraw.upgradeItems[5].length; i++)
        {
          if (SpriteDraw.upgradeAmounts[5][i] >= 0)
          {
            ItemData.counts[SpriteDraw.upgradeItems[5][i]] -= SpriteDraw.upgradeAmounts[5][i];
            GameState.itemTotal -= SpriteDraw.upgradeAmounts[5][i];
          }
        }
      }

      // State 2 and the upgrading flag are set before startUpgrade and refresh.
      Game.current.setState(2);
      Game.current.upgrading = true;
      Game.current.startUpgrade();
      Game.current.refresh();
      // Parent first, then state 33.
      GameState.setParentState(GameState.screenState);
      GameState.setState(33, true);
      // A free upgrade is used up here.
      freeUpgradePending = false;

      // lastUpgraded maps 406 to 408 to 403 to 405.
      if (Game.current.typeId > 405)
      {
        GameState.lastUpgraded = Game.current.typeId - 3;
        return;
      }
      GameState.lastUpgraded = Game.current.typeId;
    }
  }

  /**
   * Draws the upgrade details: text row 5 shows the building's name by type id, and other rows
   * draw plainly.
   */
  public static void drawUpgradeDetails(final Graphics g,
  final int layer,
  final int posX,
  final int posY,
  final short[][] sprites)
  {
    if (sprites == null)
    {
      return;
    }

    // Full type id, unlike drawUpgradeScreen which uses the last two digits.
    final int type = Game.current.typeId;

    for (int i = 0; i < sprites.length; i++)
    {
      switch (sprites[i][0])
      {
        case 23:
        SpriteDraw.drawBlock(g, layer, posX, posY, sprites[i]);
        break;

        case 24:
        // Names use texts 4181 to 4189 in the same order as the other screens.
        if (i == 5)
        {
          String text;
          if (type == 400)
          {
            text = GameState.getText(4181);
          }
          else if (type == 403)
          {
            text = GameState.getText(4184);
          }
          else if (type == 406)
          {
            text = GameState.getText(4187);
          }
          else if (type == 401)
          {
            text = GameState.getText(4182);
          }
          else if (type == 404)
          {
            text = GameState.getText(4185);
          }
          else if (type == 407)
          {
            text = GameState.getText(4188);
          }
          else if (type == 402)
          {
            text = GameState.getText(4183);
          }
          else if (type == 405)
          {
            text = GameState.getText(4186);
          }
          else
          {
            text = GameState.getText(4189);
          }
          SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], text);
          break;
        }
        // Other text rows draw their own text.
        SpriteDraw.drawItem(g, layer, posX, posY, sprites[i], null);
        break;

        case 27:
        SpriteDraw.drawIconIfActive(g, layer, posX, posY, sprites[i]);
        break;

        default:
        break;
      }
    }
  }

  /**
   * Handles the upgrade details: 2 runs performUpgrade, 16 returns to state 34, and other icons
   * absorb hits.
   */
  public static boolean onTouchUpgradeDetails(final int layer, final int offX,
  final int offY,
  final short[][] sprites,
  final int touch,
  final boolean execute)
  {
    // Scanned from last to first.
    for (int j = sprites.length - 1; j >= 0; j--)
    {
      final short[] sprite = sprites[j];
      boolean hit = false;

      switch (j)
      {
        // Upgrade, as on the upgrade screen.
        case 2:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            performUpgrade();
            GameState.playSound(11);
          }
          hit = true;
        }
        break;

        // Returns to state 34.
        case 16:
        if (true == SpriteDraw.checkHit(layer, offX, offY, sprite, touch, true))
        {
          if (execute)
          {
            GameState.setState(34, true);
            GameState.playSound(9);
          }
          hit = true;
        }
        break;

        // Icon rows absorb hits.
        default:
        hit = sprite[0] == 27
        && SpriteDraw.checkHitFull(layer, offX, offY, sprite, touch, true, false, true);
        break;
      }

      if (hit)
      {
        return true;
      }
    }

    return false;
  }
}
