public class ShopScreen {

  static boolean enabled = false;
  static boolean dialogOpen = false;
  /**
   * The position of a group in this array, not the group number, indexes currentScript2,
   * currentScript and groupFlags in loadNextOfferSprite; group 5, for example, sits at position 4.
   */
  private static int[] slotOrder =
    { 0, 1, 2, 3, 5, 7, 6, 4 };
  private static short[][][] frameData;
  private static short[] cellBuffer;
  public static Sprite[][] sprites;
  public static int[] clipRect;
  private static int cursor2;
  private static boolean blinkOn;
  public static int[] stateCounters;
  private static int accumulator;
  private static int rowBase;
  private static int currentPage;
  private static int columnBase;
  private static int offsetY;
  private static short[][] currentScript;
  private static short[][] cellData;
  public static short[] currentScript2;
  private static short[] groupFlags;
  public static boolean[] dirtyRows;
  private static int focusIndex;
  private static int menuStep;
  private static boolean hasSelection;
  private static int scrollOffset;
  private static boolean bonusPending;
  private static int cursorIndex2;
  private static int bonusTime;
  private static int itemCount;
  private static int flagIndex;
  private static int[] cellOffsets;
  public static int actionType;
  private static short[] rowCoords;
  private static short[] clickScript;
  public static boolean itemsOpen;
  public static boolean changed;
  private static boolean drawn;
  public static final int[] slotWidths;
  public static final int[] colorTable;
  private static int depth;
  private static int[] activeSlots;
  private static int[] pathStack;
  public static boolean menuLocked;
  static boolean animating;
  private static int[] indexTable;
  private static int bonusPoints;
  private static String[] messages;
  private static boolean backtracking;
  private static int levelIndex;
  public static boolean hideSlots;
  public static String statusText;
  private static int scrollStep;
  private static int[] scrollPos;
  public static final int[][] itemTable;
  private static int progressCounter;
  private static int phase;
    
  public static void showPage(int page, int itemId) {
    progressCounter = 0;
    phase = 0;
    stateCounters[0] = 0;
    stateCounters[1] = 0;
    // A negative page keeps the page that was shown last.
    if(page >= 0)
      currentPage = page;
        
    // Must follow the page choice, because the range is sized by that page's item count.
    setScrollRange(34, 102, 270, 116, cellData[currentPage].length, 1, 3, 90);
        
    focusIndex = -1;
    // Hard mode in modes 50 and 75 starts at a fixed column; the same choice is repeated wherever
    // the page changes.
    if(GameState.mode == 50 && GameState.hardMode)
      columnBase = 4;
    else if(GameState.mode == 75 && GameState.hardMode)
      columnBase = 1;
    else
      columnBase = 0;
            
    if(itemId >= 0) {
      // Only the first currentScript2[currentPage] entries are searched. An id that is not found
      // leaves the view unscrolled and nothing selected.
      for(int i = 0; i < currentScript2[currentPage]; i++) {
        if(cellData[currentPage][i] == itemId) {
          scrollBy(i * scrollStep);
                        
          // In hard mode from mode 48 upward, the fixed start column is kept instead of following
          // the scroll.
          if(GameState.mode < 48 || !GameState.hardMode)
            columnBase = scrollPos[0] / scrollStep;
                        
          hasSelection = true;
          blinkOn = true;
          scrollOffset = i;
                        
          break;
        }
      }
    }
    GameState.board.hover = -1;
    ShopScreen.animating = false;
    GameState.redraw = true;
        
    setCell(Menus.current, 1, 0, 0);
    GameState.setState(7, true);
    GameState.setScreen(24);
        
    GameState.refresh();
  }
    
  /** Advances the staged reveal: first the other pages, then the sprite slots of this page. */
  public static boolean advanceCursor() {
    int first = -1;
    int last = -1;
    switch(currentPage) {
      case 0:
        first = 43;
        last = 62;
        break;
      case 1:
        first = 62;
        last = 74;
        break;
      case 2:
        first = 74;
        last = 79;
        break;
      case 3:
        first = 79;
        last = 83;
        break;
    }
        
    // Nothing advances until tick is positive; true is returned in every case.
    if(GameState.tick > 0L) {
                        
      // Hard mode skips the group stage entirely.
      if(GameState.hardMode)
        phase = currentScript2.length - 1;
            
      if(phase < currentScript2.length - 1) {
                        
        // Builds the list of pages other than the current one in ascending order; with currentPage
        // 1 it holds {0, 2, 3}. phase indexes this list, so at most three groups are released.
        int[] otherPages = { -1, -1, -1 };
        int i = 0;
        for(int j = 0; i < otherPages.length; j++) {
          if(j != currentPage)
            otherPages[i++] = j;
        }
        int groupIndex = otherPages[phase];
        // phase advances only when the group is fully released; otherwise the same group is
        // retried on the next call.
        if(releaseGroup(groupIndex))
          phase++;
      }
            
      // The sprite slots of this page are loaded only after every other group has been released.
      // An unknown page leaves first and last at -1, so nothing is loaded.
      if(progressCounter < last - first && phase == currentScript2.length - 1) {
        int slot = first + progressCounter;
        // A slot that already has a sprite is skipped over.
        if(sprites[slot][0] != null) {
          progressCounter++;
          slot = first + progressCounter;
        }
                        
        if(GameState.mode == 50)
          slot = last - 1;
                        
        if(hasSlot(slot))
          progressCounter++;
                        
        // In hard mode loading stops after five slots by jumping the counter to the end of the
        // range.
        if(GameState.hardMode && progressCounter == 5)
          progressCounter = last - first;
      }
      return true;
    }
    return true;
  }
    
  /** Handles a touch on the layers of the shop page; with doIt false it only
   *  reports whether a layer was hit. */
  private static boolean processTileClick(int x, int y, int width, short[][] layers, int action, boolean doIt) {
    // These are set before the null check, so even a call without layers marks the screen dirty.
    drawn = false;
    GameState.dirty = true;
        
    if(layers == null)
      return false;
        
    // While hideSlots is set, only the level triggers are handled and every touch is consumed.
    if(true == ShopScreen.hideSlots) {
      switch(checkLevelTriggers(24, y, width, action, doIt)) {
        case 3:
          if(GameState.credits >= 0) {
            GameState.credits = Math.max(0, GameState.credits);
            dirtyRows[menuStep] = true;
            focusIndex = -1;
            GameState.playSound(15);
          }
               
          break;
      }
      return true;
    }
        
    // Any touch clears the highlight that showPage placed on a searched item.
    if(true == hasSelection) {
      hasSelection = false;
      scrollOffset = -1;
    }

    if(3 == action && focusIndex >= 0) {
      focusIndex = -1;
      ShopScreen.changed = true;
    }

    // Layers are tested from last to first, so where layers overlap, the one listed later takes
    // the touch.
    for(int i = layers.length - 1; i >= 0; i--) {
      short[] layer = layers[i];
            
      // Here the layer's position in the array selects the behaviour, unlike the other handlers,
      // which switch on layer[0].
      switch(i) {
        case 1 :
          if(true == checkHit(x, y, width, layer, action, true)) {
            if(!doIt)
              return true;
                        
            resetMenu();
            GameState.playSound(9);
                        
            return true;
          }
          break;
        case 2 :
          // With nothing to scroll back to, a hit is still tested with the flag false and the
          // touch is swallowed.
          if(columnBase > 0) {
            if(true == checkHit(x, y, width, layer, action, true)) {
              if(!doIt)
                return true;
                            
              scrollBy(-scrollStep * 3);
              focusIndex = -1;
              GameState.playSound(8);
              return true;
            }
          } else if(true == checkHit(x, y, width, layer, action, false)) {
            if(!doIt)
              return true;
                        
            return true;
          }
          break;
        case 3 :
          // Forward scrolling is offered only while more than three items lie beyond columnBase,
          // and each press moves three steps.
          if(columnBase + 3 < cellData[currentPage].length) {
            if(true == checkHit(x, y, width, layer, action, true)) {
              if(!doIt)
                return true;
                            
              scrollBy(scrollStep * 3);
              focusIndex = -1;
              GameState.playSound(8);
              return true;
            }
          } else if(true == checkHit(x, y, width, layer, action, false)) {
            if(!doIt)
              return true;
                        
            return true;
          }
          break;
        case 4 :
        case 5 :
        case 6 :
        case 7 :
          if(true == checkHit(x, y, width, layer, action, true)) {
            if(!doIt) {
              return true;
            }
                        
            // layer[16] holds the page this tab opens. Switching pages resets the start column and
            // scroll range in the same way as showPage.
            if(currentPage != layer[16]) {
              currentPage = layer[16];
              if(GameState.mode == 50 && GameState.hardMode)
                columnBase = 4;
              else if(GameState.mode == 75 && GameState.hardMode)
                columnBase = 1;
              else
                columnBase = 0;
              setScrollRange(34, 102, 270, 116, cellData[currentPage].length, 1, 3, 90);
              focusIndex = -1;
              GameState.menuState = 1;
              GameState.savedTick = GameState.tick;
            }
                        
            GameState.playSound(11);
            GameState.setTarget(x, layer[0], layer[17]);
            // Restarts the staged reveal in advanceCursor for the page now shown.
            progressCounter = 0;
            phase = 0;
            return true;
          }
           
          break;
        case 10 :
        case 18 :
        case 26 :
          // The column's item index is the scroll start plus the column's own offset: with
          // columnBase 4 and layer[16] 2 it is 6.
          int index = columnBase + layer[16];
          if(index != focusIndex) {
            if(sprites[layer[5]][layer[6]] == null) {
              sprites[layer[5]][layer[6]] = GameState.loadSprite(layer[0], layer[5], 1);
            }
            // Columns past the end of the page's items do not react.
            if(index < cellData[currentPage].length) {
              int price = Game.priceOf(currentScript[currentPage][index], 6);
              boolean hit = checkHitMode(x, y + offsetY, width, layer, action, true, true);
              // The price is cleared after lookup, so in this mode gold never blocks the purchase.
              if(GameState.hardMode && GameState.mode == 76)
                price = 0;
              if(true == hit) {
                if(!doIt) {
                  return true;
                }
                if(GameState.gold < price && canSpawn(currentScript[currentPage][index])) {
                  GameState.playSound(16);
                  GameState.setScreen(GameState.prevState);
                  GameState.setState(7, true);
                  ShopScreen.statusText = GameState.textOf(7379);
                  setMessageById(1, 7287);
                  return true;
                }
                if(index != focusIndex) {
                  focusIndex = -1;
                }
                // Items that can be spawned are placed at once; all others go through the
                // confirmation dialog via beginMove.
                if(canSpawn(cellData[currentPage][index])) {
                  activateItem(x, layer, cellData[currentPage][index]);
                                        
                  int px = 160 + GameState.pointerX;
                  int py = 120 + GameState.pointerY;
                  int cell = GameState.board.findCell(px, py);
                  if(GameState.board.cellType(cell) == 8) {
                    Game.selectedItem = GameState.board.cells[Game.selectedIndex];
                    GameState.scrollTo(Game.selectedItem.posX - 320, Game.selectedItem.posY - 240);
                  }
                  return true;
                }
                GameState.playSound(16);
                beginMove(currentPage, cellData[currentPage][index]);
                return true;
              }
            }
          }
          break;
        case 13 :
        case 21 :
        case 29 :
          int l = 0;
          // Entries equal to 200 never react to this layer.
          if((l = columnBase + layer[16]) != focusIndex && l < cellData[currentPage].length && 200 != cellData[currentPage][l]) {
            // When coming from state 15, a hit only plays the error sound.
            if(15 != GameState.prevState) {
              if(true == checkHit(x, y + offsetY, width, layer, action, true) && doIt) {
                setCell(x, 10, 11, 0);
                setCell(x, 18, 11, 0);
                setCell(x, 26, 11, 0);
                beginMove(currentPage, cellData[currentPage][l]);
                return true;
              }
            } else if(true == checkHit(x, y + offsetY, width, layer, action, false) && doIt) {
              GameState.playSound(16);
              return true;
            }
          }
          break;
      }
    }
    return false;
  }
    
  static void resetMenu() {
    GameState.board.reset();
    GameState.setScreen(GameState.prevState);
    GameState.setState(24, true);
    GameState.refresh();
  }
    
  private static void activateItem(int x, short[] layer, int itemId) {
    // Without canSpawn and canAfford this does nothing, not even a sound.
    if(true == canSpawn(itemId) && GameState.canAfford(itemId)) {
      switch(GameState.board.kind) {
        case 1 :
          GameState.clearSelection();
          GameState.board.collapse();
          break;
        case 2 :
          GameState.clearSelection();
          GameState.board.expand();
          break;
        case 3 :
        case 4 :
          GameState.board.setMode(0);
          break;
        case 5 :
          GameState.clearSelection();
          GameState.board.reverse();
          break;
      }
      // Item 204 reselects the pending board entry instead of placing a new item.
      if(GameState.board.pending != null &&
          itemId == 204) {
        GameState.board.select(GameState.board.pending);
      } else {
        GameState.board.place(itemId, -1, -1, false);
      }
      // Only a type 27 layer supplies its own target values.
      if(27 == layer[0]) {
        GameState.setTarget(x, layer[0], layer[17]);
      } else {
        GameState.setTarget(x, 27, 27);
      }
      GameState.board.setIndex(GameState.board.focus.index);
                    
      GameState.setScreen(7);
      GameState.setState(24, true);
      GameState.playSound(11);
    }
  }

    
  /**
   * Stores the page and item id for the confirmation dialog; processConfirmClick places bonusTime
   * when it is confirmed.
   */
  private static void beginMove(int fromIndex, int toIndex) {
    setCell(7, 1, 18, 0);
    bonusPending = true;
    cursorIndex2 = fromIndex;
    bonusTime = toIndex;
    setCell(8, 1, 7, 43);
    GameState.setState(8, true);
    GameState.playSound(10);
  }

  /** Handles a touch on the confirmation dialog that follows a chosen item. */
  private static boolean processConfirmClick(int x, int y, int width, short[][] layers, int action, boolean doIt) {
    if(layers == null)
      return false;

    if(true == ShopScreen.hideSlots) {
      switch(checkLevelTriggers(24, y, width, action, doIt)) {
        case 2:
          GameState.confirmPending = true;
          GameState.pendingState = GameState.parentState;
          break;
      }
      return true;
    }

    for(int i = layers.length - 1; i >= 0; i--) {
      switch(layers[i][0]) {
        case 20 :
          if(true == checkTap(x, y, width, layers[i], action)) {
            if(!doIt)
              return true;

            GameState.setState(GameState.parentState, false);
            GameState.playSound(9);
            return true;
          }
          break;
        case 23 :
          if(true == checkScrollUpHit(x, y, width, layers[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 24 :
          if(true == checkScrollDownHit(x, y, width, layers[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 27 :
          // Only the type 27 layer at index 2 closes the dialog; other type 27 layers just swallow
          // the touch.
          if(i == 2) {
            if(true == checkHit(x, y, width, layers[i], action, true)) {
              if(!doIt)
                return true;

              GameState.setState(GameState.parentState, false);
              setCell(7, 1, 18, 1);
              GameState.playSound(9);
              return true;
            }
          } else if(true == checkHit(x, y, width, layers[i], action, false)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 28 :
          if(4 == layers[i][7] && true == checkHit(x, y + offsetY, width, layers[i], action, true)) {
            if(!doIt)
              return true;

            if(true == bonusPending) {
              // The price is looked up at columnBase + levelIndex on the current page and is
              // cleared in hard mode 77.
              int price = Game.priceOf(currentScript[currentPage][columnBase + levelIndex], 6);
              if(GameState.hardMode && GameState.mode == 77)
                price = 0;
              if(GameState.gold < price) {
                GameState.setScreen(GameState.prevState);
                GameState.setState(GameState.parentState, false);
                ShopScreen.statusText = GameState.textOf(7379);
                setMessageById(1, 7287);
                // False is returned here even though the touch was handled.
                return false;
              }
              GameState.setState(GameState.parentState, false);
              activateItem(x, layers[i], bonusTime);
            } else {
              GameState.setScreen(GameState.parentState);
              GameState.setState(24, true);
              GameState.board.addItem(bonusTime, -1, -1, Game.itemFlags[flagIndex] == 1);
              GameState.playSound(11);
            }
            return true;
          }
          break;
      }
    }
    return false;
  }

  /** Handles a touch on the upgrade menu and its tree of pages. */
  private static boolean processUpgradeClick(int x, int y, int width, short[][] layers, int action, boolean doIt) {
    if(layers == null)
      return false;

    for(int i = layers.length - 1; i >= 0; i--) {
      switch(layers[i][0]) {
        case 23 :
          if(true == checkScrollUpHit(x, y, width, layers[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 24 :
          if(true == checkScrollDownHit(x, y, width, layers[i], action)) {
            if(!doIt)
              return true;

            return true;
          }
          break;
        case 27 :
          if(true == checkHit(x, y, width, layers[i], action, true)) {
            if(!doIt)
              return true;

            // Integer division makes tier step by one for every 10 upgrade levels: level 40 gives
            // tier 2 and level 45 still gives tier 2. Each upgrade below adds 10, which raises
            // tier by exactly one.
            int tier = (GameState.upgradeLevel - 20) / 10;
            switch(i) {
              case 1 :
                if(!GameState.hardMode) {
                  if(!menuLocked) {
                    setCell(x, 19, 10, 1);
                    setCell(x, 1, 7, 6);
                    if(upgradeCount() == 0)
                      setCell(x, 39, 15, 1);
                    setCell(x, 22, 7, 10);
                    setCell(x, 21, 7, 9);
                    if(upgradeCount() > 8) {
                      setCell(x, 21, 18, 1);
                      setCell(x, 22, 18, 1);
                    } else {
                      setCell(x, 21, 18, 0);
                      setCell(x, 22, 18, 0);
                    }
                    openTree();
                    GameState.playSound(9);
                    break;
                  }
                  GameState.setState(GameState.parentState, false);
                  GameState.playSound(9);
                }
                break;
              case 19 :
                if(menuLocked) {
                  setCell(x, 39, 15, 0);
                  setCell(x, 21, 18, 0);
                  setCell(x, 22, 18, 0);
                  setCell(x, 1, 7, 5);
                  closeTree();
                  GameState.playSound(11);
                  break;
                }
                if(GameState.hardMode) {
                  GameState.triggerEvent(33);
                  setCell(11, 1, 18, 1);
                }
                // Tier 1 is free. Higher tiers need at least tier units of each of items 39, 40
                // and 41, and consume that many of each, keeping itemTotal in step with the
                // counts.
                if(tier == 1 || Inventory.counts[39] >= tier && Inventory.counts[40] >= tier && Inventory.counts[41] >= tier) {
                  GameState.upgradeLevel += 10;
                  if(tier > 1) {
                    Inventory.counts[39] -= tier;
                    GameState.itemTotal -= tier;
                    Inventory.counts[40] -= tier;
                    GameState.itemTotal -= tier;
                    Inventory.counts[41] -= tier;
                    GameState.itemTotal -= tier;
                  }
                  GameState.setState(GameState.parentState, true);
                  setCell(11, 2, 11, 7282);
                  setCell(11, 20, 11, 7285);
                }
                // These cells are set whether or not the upgrade went through.
                setCell(11, 33, 15, 1);
                setCell(11, 34, 15, 1);
                setCell(11, 35, 15, 1);
                setCell(11, 36, 18, 1);
                setCell(11, 37, 18, 1);
                setCell(11, 38, 18, 1);
                setCell(11, 30, 7, 28);
                setCell(11, 31, 7, 28);
                setCell(11, 32, 7, 28);
                GameState.playSound(11);
                break;
              case 21 : {
                // go one level deeper unless the current node is already the open end of the path
                boolean advance = depth == 0;
                if(!advance && !backtracking && activeSlots[0] != pathStack[0]) {
                  // Descending a level is skipped only when the path already holds this node's
                  // second entry followed by a 0, meaning that entry is the open end; at depth 0
                  // the path always advances.
                  boolean found = false;
                  for(int n = 0; n < pathStack.length; n++) {
                    if(activeSlots[1] == pathStack[n] && n < pathStack.length - 1 && pathStack[n + 1] == 0) {
                      found = true;
                      break;
                    }
                  }
                  advance = !found;
                }
                if(advance)
                  depth++;

                activeSlots = nodeAt(pathStack[depth]);
                pathStack[depth + 1] = activeSlots[1];
                setCell(x, 22, 7, 8);

                // look for any owned entry after this node
                boolean more = false;
                // Any nonzero count in Inventory.counts beyond this node's second entry counts as
                // further content, so the first one found ends the scan.
                if(depth < pathStack.length && activeSlots[1] != 0) {
                  for(int n = activeSlots[1] + 1; n < Inventory.counts.length; n++) {
                    if(Inventory.counts[n] != 0) {
                      more = true;
                      break;
                    }
                  }
                }
                // backtracking records that depth was pushed one level past the node just opened,
                // so the back button (case 22) first undoes that extra step before moving up.
                if(more) {
                  depth++;
                  backtracking = true;
                } else {
                  backtracking = false;
                  setCell(x, 21, 7, 11);
                }
                GameState.playSound(8);
                break;
              }
              case 22 :
                if(depth > 0) {
                  if(backtracking) {
                    depth--;
                    backtracking = false;
                  }
                  // Steps back to the parent node recorded one level up in pathStack.
                  activeSlots = nodeAt(pathStack[depth - 1]);
                  depth--;
                  setCell(x, 21, 7, 9);
                }
                if(activeSlots[0] == 0)
                  setCell(x, 22, 7, 10);
                GameState.playSound(8);
                break;
              case 30 : {
                int missing = tier - Inventory.counts[39];
                // Buying the shortfall costs 15 credits per unit: at tier 3 with one unit owned,
                // two are bought for 30.
                int cost = missing * 15;
                // When credits fall short, nothing is changed, the error flag is raised and false
                // is returned.
                if(GameState.credits - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 33, 15, 0);
                setCell(11, 30, 7, 92);
                setCell(11, 30, 10, 0);
                setCell(11, 36, 18, 0);
                Inventory.counts[39] += missing;
                GameState.itemTotal += missing;
                GameState.credits -= cost;
                GameState.playSound(15);
                // The upgrade button is enabled as soon as all three items reach the tier.
                if(tier == 1 || Inventory.counts[39] >= tier && Inventory.counts[40] >= tier && Inventory.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, 10, 1);
                }
                break;
              }
              case 31 : {
                int cost = (tier - Inventory.counts[40]) * 15;
                if(GameState.credits - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 34, 15, 0);
                setCell(11, 31, 7, 92);
                setCell(11, 31, 10, 0);
                setCell(11, 37, 18, 0);
                // Unlike case 30, the sound plays here before the counts are updated.
                GameState.playSound(15);
                int missing = tier - Inventory.counts[40];
                Inventory.counts[40] += missing;
                GameState.itemTotal += missing;
                GameState.credits -= cost;
                if(tier == 1 || Inventory.counts[39] >= tier && Inventory.counts[40] >= tier && Inventory.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, 10, 1);
                }
                break;
              }
              case 32 : {
                int cost = (tier - Inventory.counts[41]) * 15;
                if(GameState.credits - cost < 0) {
                  GameState.playSound(16);
                  GameState.insufficientFunds = true;
                  return false;
                }
                setCell(11, 35, 15, 0);
                setCell(11, 32, 7, 92);
                setCell(11, 32, 10, 0);
                setCell(11, 38, 18, 0);
                GameState.playSound(15);
                int missing = tier - Inventory.counts[41];
                Inventory.counts[41] += missing;
                GameState.itemTotal += missing;
                GameState.credits -= cost;
                if(tier == 1 || Inventory.counts[39] >= tier && Inventory.counts[40] >= tier && Inventory.counts[41] >= tier) {
                  setCell(11, 19, 7, 61);
                  setCell(11, 19, 10, 1);
                }
                break;
              }
            }
            return true;
          }
          break;
        case 28 : {
          short[] layer = layers[i];
          if(layer != null) {
            switch(layer[7]) {
              case 34 :
                if(true == checkHit(x, y, width, layer, action, true)) {
                  if(!doIt)
                    return true;

                  GameState.board.setMode(4);
                  GameState.setState(GameState.parentState, false);
                  GameState.playSound(8);
                  return true;
                }
                break;
              case 35 :
                if(true == checkHit(x, y, width, layer, action, true)) {
                  if(!doIt)
                    return true;

                  ShopScreen.itemsOpen = true;
                  // The offer list is read fresh each time the items view opens.
                  itemCount = Game.offerCount();
                  cellOffsets = Game.offerIds();
                  flagIndex = -1;
                  if(GameState.mode == 50 && GameState.hardMode)
                    columnBase = 4;
                  else if(GameState.mode == 75 && GameState.hardMode)
                    columnBase = 1;
                  else
                    columnBase = 0;
                  setScrollRange(35, 13, 252, 217, itemCount, 2, 6, 90);
                  focusIndex = -1;
                  GameState.setState(14, true);
                  GameState.playSound(8);
                  return true;
                }
                break;
              default :
                if(true == checkHit(x, y, width, layer, action, true))
                  return true;
                break;
            }
          }
          break;
        }
      }
    }
    return false;
  }

  /** Loads the sprite of the first offered item whose slot has none yet. */
  public static boolean loadNextOfferSprite() {
    for(int n = 0; n < itemCount; n++) {
      int itemId = cellOffsets[n];
      // Item ids encode their group in the hundreds, so 204 belongs to group 2.
      int group = itemId / 100;
      int slot = -1;
      search:
      for(int g = 0; g < slotOrder.length; g++) {
        if(group == slotOrder[g]) {
          for(int m = 0; m < currentScript2[g]; m++) {
            if(itemId == currentScript[g][m]) {
              slot = groupFlags[g] + m;
              break search;
            }
          }
        }
      }
      // At most one sprite is loaded per call, so this has to be called repeatedly until it
      // returns false.
      int row = 78 + slot;
      if(null == sprites[row][0]) {
        loadOfferSprite(row);
        return true;
      }
    }
    return false;
  }
}
