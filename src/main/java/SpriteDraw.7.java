import javax.microedition.lcdui.Graphics;

public class SpriteDraw {

   /**
    * Draws rows keyed by the type code in row[0], and unknown codes are skipped. Nothing is drawn
    * while rows is null or changed is false.
    */
   private static void drawBasicEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               // Icons with row[5] 0x25 are drawn even after finished; other icons whose row[16]
               // is 4 are hidden once finished is set.
               if(0x25 == rows[i][5])
               {
                  drawIconIfActive(g, layout, x, y, rows[i]);
                  break;
               }
               if((0x04 == rows[i][16])&&(false != finished))
                  break;
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               switch(rows[i][16])
               {
                  case 0x00:
                  case 0x01:
                  case 0x02:
                     // row[16] indexes Data.flags and Data.values directly, and only 0–2 reach
                     // here. A set flag formats text row[24] with the value; an unset flag shows
                     // text 7177.
                     if(true == Data.flags[rows[i][16]])
                     {
                        drawSpriteFrameText(g, layout, x, y, rows[i], 0x29,
                              0, -1, Utils.format(Data.getText(rows[i][24]),
                              new String[] {String.valueOf(Data.values[rows[i][16]])}));
                     }
                     else
                     {
                        drawSpriteFrameText(g, layout, x, y, rows[i], -1, -1, -1,
                              Data.getText(7177));
                     }
                     break;

                  case 0x04:
                     if(false == finished)
                        drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;

                  default:
                     if(false == finished)
                        drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;
               }
            default:
               break;
         }
      }
   }

   /**
    * Like drawBasicEntries, but columns 0 and 1 follow optionA and optionB. While an option is not
    * true its fixed text is shown, and once true the default sprite is drawn.
    */
   private static void drawStatusEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               if(0x25 == rows[i][5])
               {
                  drawIconIfActive(g, layout, x, y, rows[i]);
                  break;
               }
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               switch(rows[i][16])
               {
                  case 0x00:
                     if(true != Data.optionA)
                        drawSpriteFrameText(g, layout, x, y, rows[i], -1, 14, 2, Data.getText(7186));
                     else
                        drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;

                  case 0x01:
                     if(true != Data.optionB)
                        drawSpriteFrameText(g, layout, x, y, rows[i], -1, 13, 2, Data.getText(7188));
                     else
                        drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;

                  case 0x03:
                     drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;

                  default:
                     drawSpriteDefault(g, layout, x, y, rows[i]);
                     break;
               }

            default:
               break;
         }
      }
   }

   /**
    * Draws only when changed and hideSlots are both set and cameraX is non-zero; otherwise the
    * cells below are left as they are.
    */
   private static void drawOverlayEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if (rows == null)
         return;

      if (!changed)
         return;

      if (!hideSlots)
         return;

      if (cameraX == 0)
         return;

      // All five cells are cleared before the loop, so each pass starts with them off and only
      // rows 1 and 4 below can turn some back on; without this a cell set on an earlier pass would
      // stay set.
      setCell(layout, 5, 18, 0);
      setCell(layout, 8, 18, 0);
      setCell(layout, 7, 18, 0);
      setCell(layout, 9, 15, 0);
      setCell(layout, 10, 15, 0);

      rowCount = rows.length;

      for (int i = 0; i < rowCount; ++i)
      {
         switch (rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // Item text depends on row position: row 3 gets msgBuffer, row 6 gets statusText
               // and row 10 the unit count. Reordering the rows moves these texts.
               if( i == 3 )
                  drawItem(g, layout, x, y, rows[i], msgBuffer);
               else if( i == 6 )
                  drawItem(g, layout, x, y, rows[i], statusText);
               else if( i == 10 )
                  drawItem(g, layout, x, y, rows[i], String.valueOf(Units.unitCount));
               else
                  drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               // Which row is shown depends on its position and on cameraX: rows 1 and 2 are
               // skipped when cameraX is 1, and row 4 is drawn only when it is 1, so the two
               // groups never show together.
               if( i == 1 )
               {
                  if( cameraX == 1 )
                     break;

                  // Phase 1 shows lives with cell (5,18) on; otherwise cameraY 6 shows
                  // displayedCount with cell (8,18) on; in every other case both cells are off and
                  // the row's default sprite is drawn.
                  if( Data.stats.phase == 1 )
                  {
                     setCell(layout, 5, 18, 1);
                     setCell(layout, 8, 18, 0);

                     String str = Integer.toString(Game.lives);
                     drawSpriteFrameText(g, layout, x, y, rows[i], -1, -1, -1, str);
                     break;
                  }
                  else if( cameraY == 6 )
                  {
                     setCell(layout, 5, 18, 0);
                     setCell(layout, 8, 18, 1);

                     String str = Integer.toString(displayedCount);
                     drawSpriteFrameText(g, layout, x, y, rows[i], -1, -1, -1, str);
                     break;
                  }
                  else
                  {
                     setCell(layout, 8, 18, 0);
                     setCell(layout, 5, 18, 0);
                  }

                  drawSpriteDefault(g, layout, x, y, rows[i]);
               }
               else if( i == 2 )
               {
                  if( cameraX == 1 )
                     break;

                  drawSpriteDefault(g, layout, x, y, rows[i]);
               }
               else if( i == 4 )
               {
                  if( cameraX != 1 )
                     break;

                  // These cells are turned on only when units exist and rank is 1.
                  if( (Units.unitCount != 0) && (Units.rank == 1) )
                  {
                     setCell(24, 7, 18, 1);
                     setCell(24, 9, 15, 1);
                     setCell(24, 10, 15, 1);
                  }

                  drawSpriteDefault(g, layout, x, y, rows[i]);
               }
               break;

            default:
               break;
         }
      }
   }

   /**
    * Unlike most draw methods here, this one does not check changed, so it draws on every call.
    */
   private static void drawIconEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawFrame(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawBar(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // A non-negative column 13 shows that tile of the current layer; a negative one
               // falls back to the row's own text.
               if(rows[i][13] >= 0)
               {
                  short tmp = Level.tiles[Level.currentLayer][rows[i][13]];
                  drawItem(g, layout, x, y, rows[i], String.valueOf(tmp));
               }
               else
                  drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               // A non-negative row[16] draws a frame from the current layer value. The value -10
               // hides the row, and other negatives draw the icon.
               if(rows[i][16] >= 0)
                  drawSpriteFrame(g, layout, x, y, rows[i], Level.getLayerValue(
                        Level.currentLayer), rows[i][16], -1);
               else if(rows[i][16] != -10)
                  drawIconIfActive(g, layout, x, y, rows[i]);
               break;
         }
      }
   }

   private static void drawScrollEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawFrame(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawBar(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               {
                  short layerId = rows[i][13];
                  // energy shifts every layer index in this method, and only indices below 0x0f
                  // (15) are drawn. For example, row[14] = 3 with energy 10 gives 13 and is drawn;
                  // with energy 12 it gives 15 and is skipped.
                  int layerIdx = rows[i][14] + energy;

                  if(layerId < 0)
                     drawItem(g, layout, x, y, rows[i], null);
                  else if(layerIdx < 0x0f)
                     drawItem(g, layout, x + bonusPoints, y, rows[i], null);
               }
               break;

            case 0x19:
               {
                  short layerId = rows[i][13];
                  int layerIdx = rows[i][14] + energy;

                  // This box is drawn before the row's text, so the text lands on top of it.
                  if((7 == layerId)&&(0 == rows[i][14]))
                     Utils.drawBox(g, 60, 50, 208, 170, true);

                  if(layerIdx < 0x0f)
                  {
                     String str = null;

                     // Columns 0–3 read a tile value at Level.tiles[layerIdx][layerId], and
                     // columns 4–6 read fields 10–12 of the level entry. Any other layerId leaves
                     // str null.
                     if((layerId >= 0)&&(layerId <= 3))
                        str = String.valueOf(Level.tiles[layerIdx][
                              layerId]);
                     else if((layerId >= 4)&&(layerId <= 6))
                     {
                        int bonusLife = Level.levelData.entries[layerIdx][10];
                        int bonusItem = Level.levelData.entries[layerIdx][11];
                        int bonusCash = Level.levelData.entries[layerIdx][12];

                        if(4 == layerId)
                           str = String.valueOf(bonusLife);
                        else if(5 == layerId)
                           str = String.valueOf(bonusItem);
                        else if(6 == layerId)
                           str = String.valueOf(bonusCash);
                     }

                     // Rows with layerId 6 draw no text.
                     if(6 != layerId)
                        drawIfEnabled(g, layout, x + bonusPoints, y,
                           rows[i], str);
                  }

                  // This box is drawn after the row's text, so anything it paints covers that
                  // text.
                  if((3 == layerId)&&(5 == rows[i][14]))
                     Utils.drawBox(g, 0, 0, 320, 240, true);
               }
               break;

            case 0x1b:
               {
                  short element = rows[i][16];
                  int layerIdx = rows[i][17] + energy;
                  short type = rows[i][5];
                  short sub = rows[i][7];
                  switch (type)
                  {
                     case 0x0c:
                        drawIconIfActive(g, layout, x, y, rows[i]);
                        break;

                     case 0x26:
                        switch(sub)
                        {
                           case 0x0a:
                              // With energy 0 the plain icon is drawn, and with any other energy
                              // sprite 0x08 is drawn.
                              if(0 == energy)
                                 drawIconIfActive(g, layout, x, y, rows[i]);
                              else
                                 drawSprite(g, layout, x, y, rows[i], 0x08);
                              break;

                           case 0x0b:
                              // This switches to the plain icon once three more indices would
                              // reach 15. For example, row[17] = 2 with energy 10 gives 12 + 3 =
                              // 15, so the plain icon is drawn.
                              if((layerIdx + 3) >= 0x0f)
                                 drawIconIfActive(g, layout, x, y, rows[i]);
                              else
                                 drawSprite(g, layout, x, y, rows[i], 0x09);
                              break;

                           default:
                              drawIconIfActive(g, layout, x, y, rows[i]);
                              break;
                        }
                        break;

                     default:
                        if(layerIdx < 0x0f)
                        {
                           // Elements 0–3 use frame 0x15 + layerIdx, so layerIdx 2 gives 0x17.
                           // Element 6 draws nothing, and other elements draw the row's icon. All
                           // of these are shifted right by bonusPoints.
                           if((element >= 0)&&(element <= 3))
                              drawSpriteFrame(g, layout, x + bonusPoints,
                                 y, rows[i], 0x15 + layerIdx, element, -1);
                           else if(element != 6)
                              drawIconIfActive(g, layout, x + bonusPoints, y,
                                 rows[i]);
                        }
                  }
               }
         }
      }
   }

   private static void drawBonusEntries(Graphics g, int layout, int x, int y,
         short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      if(false == changed)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x15:
               drawFrame(g, layout, x, y, rows[i]);
               break;

            case 0x16:
               drawBar(g, layout, x, y, rows[i]);
               break;

            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x19:
               if(rows[i][13] == 0)
               {
                  // loopLimit selects the level entry, and fields 10 and 11 are read from it. Only
                  // positive values count, so with both at zero or below this row draws nothing.
                  int bonusLife = Level.levelData.entries[loopLimit][10];
                  int bonusItem = Level.levelData.entries[loopLimit][11];
                  int numBonus = 0;
                  int bonusType[] = new int[3];

                  if(bonusLife > 0)
                     bonusType[numBonus++] = bonusLife;
                  if(bonusItem > 0)
                     bonusType[numBonus++] = bonusItem;

                  // One bonus is drawn at x; two are drawn at x - 25 and x + 25, with the field-10
                  // value always on the left.
                  if(numBonus == 1)
                  {
                     drawIfEnabled(g, layout, x, y, rows[i],
                           "+ " + bonusType[0]);
                  }
                  else if(numBonus == 2)
                  {
                     drawIfEnabled(g, layout, x - 0x19, y, rows[i],
                           "+" + bonusType[0]);
                     drawIfEnabled(g, layout, x + 0x19, y, rows[i],
                           "+" + bonusType[1]);
                  }
               }
               break;

            case 0x1b:
               if((rows[i][5] == 0x26)&&(rows[i][7] == 0x2e))
               {
                  int bonusLife = Level.levelData.entries[loopLimit][10];
                  int bonusItem = Level.levelData.entries[loopLimit][11];
                  int numBonus = 0;
                  int bonusType[] = new int[3];

                  // Sprite 0x31 marks the field-10 bonus and 0x2e the field-11 bonus, and they are
                  // placed left to right in that order.
                  if(bonusLife > 0)
                     bonusType[numBonus++] = 0x31;
                  if(bonusItem > 0)
                     bonusType[numBonus++] = 0x2e;

                  if(numBonus == 1)
                  {
                     drawSprite(g, layout, x, y, rows[i],
                           bonusType[0]);
                  }
                  else if(numBonus == 2)
                  {
                     drawSprite(g, layout, x - 0x19, y, rows[i],
                           bonusType[0]);
                     drawSprite(g, layout, x + 0x19, y, rows[i],
                           bonusType[1]);
                  }
               }
               else if((rows[i][5] == 0x26)&&(rows[i][7] == 0x19))
               {
                  int bonusLife = Level.levelData.entries[loopLimit][10];
                  int bonusItem = Level.levelData.entries[loopLimit][11];
                  int numBonus = 0;
                  int bonusType[] = new int[3];

                  if(bonusLife > 0)
                     bonusType[numBonus++] = 0x30;
                  if(bonusItem > 0)
                     bonusType[numBonus++] = 0x2e;

                  // This branch draws the row's own frame once or twice, depending only on how
                  // many bonuses are positive.
                  if(numBonus == 1)
                  {
                     drawSpriteFrame(g, layout, x, y, rows[i],
                           0x26, 0x19, -1);
                  }
                  else if(numBonus == 2)
                  {
                     drawSpriteFrame(g, layout, x - 0x19, y, rows[i],
                           0x26, 0x19, -1);
                     drawSpriteFrame(g, layout, x + 0x19, y, rows[i],
                           0x26, 0x19, -1);
                  }
               }
               else
                  drawIconIfActive(g, layout, x, y, rows[i]);
               break;

            case 0x1c:
               drawSpriteDefault(g, layout, x, y, rows[i]);

            default:
               break;
         }
      }
   }

   /**
    * Does not check changed, so it draws on every call.
    */
   private static void drawStatEntries(Graphics g, int layout, int x, int y, short[][] rows)
   {
      int rowCount;

      if(rows == null)
         return;

      rowCount = rows.length;

      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               // Item rows are drawn only while levelIndex is below 0x11 (17).
               if(levelIndex < 0x11)
               {
                  // Column 4 shows "1/N" where N = itemTypes.length / 2 + 1; 10 types give "1/6".
                  if(rows[i][13] == 4)
                     drawItem(g, layout, x, y, rows[i], String.valueOf(1) +
                        "/" + String.valueOf(Items.itemTypes.length/2 + 1));
                  else
                     drawItem(g, layout, x, y, rows[i], null);
               }
               break;

            case 0x1b:
               if((0x26 == rows[i][5])&&(0x2b == rows[i][7])&&
                  (false == Game.isComplete()))
                  drawSprite(g, layout, x, y, rows[i], 0x2c);
               else if((0x26 == rows[i][5])&&(0x4c == rows[i][7])&&
                  (false == Game.isComplete()))
                  drawSprite(g, layout, x, y, rows[i], 0x4d);
               else if((0x04 == rows[i][5])&&(0x35 == rows[i][7]))
               {
                  // rowBase + row[16] is looked up through Items.itemIndex. Results at or past the
                  // end of Items.itemTypes draw nothing.
                  int displayIdx = rowBase + rows[i][16];
                  int itemIdx = Items.itemIndex[displayIdx];

                  if(itemIdx < Items.itemTypes.length)
                  {
                     int isGem = 0;

                     // When item stats 2 and 4 are both zero the sprite moves 4 further. For
                     // example, type column 1 = 1 gives 0x35 + 4 + 1 = 0x3a.
                     if((Items.itemStats[itemIdx][2] == 0)&&
                        (Items.itemStats[itemIdx][4] == 0))
                        isGem = 4;

                     int offset = isGem + Items.itemTypes[itemIdx][1];

                     drawSprite(g, layout, x, y, rows[i],
                           0x35 + offset);
                  }
               }
               else
                  drawActionSprite(g, layout, x, y, rows[i]);
               break;

            case 0x1d:
               {
                  int displayIdx = rowBase + rows[i][13];
                  int itemIdx = Items.itemIndex[displayIdx];

                  if(itemIdx < Items.itemTypes.length)
                  {
                     int statVal;
                     int maxVal;

                     // Type column 1 picks which stat pair is used: 0 uses stats 1/0, 1 uses stats
                     // 3/2, and anything else uses stats 5/4, where the second of each pair is the
                     // maximum.
                     if(Items.itemTypes[itemIdx][1] == 0)
                     {
                        statVal = Items.itemStats[itemIdx][1];
                        maxVal = Items.itemStats[itemIdx][0];
                     }
                     else if(Items.itemTypes[itemIdx][1] == 1)
                     {
                        statVal = Items.itemStats[itemIdx][3];
                        maxVal = Items.itemStats[itemIdx][2];
                     }
                     else
                     {
                        statVal = Items.itemStats[itemIdx][5];
                        maxVal = Items.itemStats[itemIdx][4];
                     }

                     int curVal = Items.itemTypes[itemIdx][0];
                     int condition = Items.itemTypes[itemIdx][1];
                     String str = " ";

                     // row[16] picks the text. 0 is the looked-up name, 1 is text 10272 + itemIdx,
                     // 2 is the stat value, 3 is progress and 4 is text 7412. Any other value
                     // shows "/".
                     if(rows[i][16] == 0)
                        str = lookupString(itemIdx);
                     else if(rows[i][16] == 1)
                        str = Data.getText(itemIdx + 10272);
                     else if(rows[i][16] == 2)
                     {
                        if((condition <=2)&&(maxVal != 0))
                           str = " "+String.valueOf(statVal);
                        else
                           str = " ";
                     }
                     else if(rows[i][16] == 3)
                     {
                        // Progress shows "cur / max", such as "3 / 5", until cur reaches max, and
                        // then shows text 7393. A zero max, or a condition above 2, shows text
                        // 7278 instead.
                        if((condition <=2)&&(maxVal != 0))
                        {
                           if(curVal >= maxVal)
                              str = Data.getText(7393);
                           else
                              str = String.valueOf(curVal) + " / " + maxVal;
                        }
                        else
                           str = Data.getText(7278);
                     }
                     else if(rows[i][16] == 4)
                     {
                        if((condition <=2)&&(maxVal != 0))
                           str = Data.getText(7412);
                        else
                           str = " ";
                     }
                     else
                        str = "/";

                     drawItem(g, layout, x, y, rows[i], str);
                  }
               }
               break;
         }
      }
   }

   /**
    * Does not check changed. The slot is found as Data.baseIndex plus a row column, and slotData
    * field 1 holds its kind, 1–4.
    */
   private static void drawDetailEntries(Graphics g, int layout, int x, int y, short[][] rows)
   {
      int rowCount;
      String str;

      if(rows == null)
         return;

      rowCount = rows.length;

      // keeps its value between rows when a row sets no text
      str = " ";
      for(int i = 0; i < rowCount; ++i)
      {
         switch(rows[i][0])
         {
            case 0x17:
               drawBlock(g, layout, x, y, rows[i]);
               break;

            case 0x18:
               drawItem(g, layout, x, y, rows[i], null);
               break;

            case 0x1b:
               {
                  int slotIdx = Data.baseIndex + rows[i][16];
                  int slotType;
                  int spriteOff = 0;
                  short tmpI = rows[i][16];

                  // Rows 4, 7, 9 and 11 are special by position. Row 7 draws only for slot kinds 1
                  // or 3, row 11 only for kind 2, and row 9 only for kind 1. All other rows draw
                  // the action sprite.
                  if(i == 4)
                  {
                     slotType = Data.slotData[slotIdx][0];

                     // For kind 1 the sprite moves by itemInfo field 30 of the slot's type, added
                     // to the base 4.
                     if(Data.slotData[slotIdx][1] == 1)
                        spriteOff = Items.itemInfo[slotType][30];

                     if((tmpI == 1)&&(Data.slotData[1][1] == 0))
                        ;
                     else
                        drawSprite(g, layout, x, y, rows[i], spriteOff + 4);
                  }
                  else if(i == 7)
                  {
                     if((Data.slotData[slotIdx][1] != 1)&&(Data.slotData[slotIdx][1] != 3))
                        ;
                     else
                        drawIconIfActive(g, layout, x, y, rows[i]);
                  }
                  else if(i == 11)
                  {
                     if(Data.slotData[slotIdx][1] == 2)
                        drawIconIfActive(g, layout, x, y, rows[i]);
                  }
                  else if((i == 9)&&(Data.slotData[slotIdx][1] != 1))
                     ;
                  else
                     drawActionSprite(g, layout, x, y, rows[i]);
               }
               break;

            case 0x1d:
               {
                  int slotIdx = Data.baseIndex + rows[i][13];
                  int slotType = Data.slotData[slotIdx][0];

                  // Column 0 gives a heading per slot kind. For kind 3 the heading also depends on
                  // slotType 1–7, and any other slotType gives a blank.
                  if(rows[i][16] == 0)
                  {
                     if(Data.slotData[slotIdx][1] == 1)
                        str = Data.getText(13337);
                     else if(Data.slotData[slotIdx][1] == 2)
                        str = Data.getText(13336);
                     else if(Data.slotData[slotIdx][1] == 3)
                     {
                        String itemTitle = " ";

                        if(slotType == 1) itemTitle = Data.getText(13335);
                        else if(slotType == 2) itemTitle = Data.getText(13332);
                        else if(slotType == 3) itemTitle = Data.getText(13331);
                        else if(slotType == 4) itemTitle = Data.getText(13329);
                        else if(slotType == 5) itemTitle = Data.getText(13330);
                        else if(slotType == 6) itemTitle = Data.getText(13334);
                        else if(slotType == 7) itemTitle = Data.getText(13333);

                        str = itemTitle;
                     }
                     else if(Data.slotData[slotIdx][1] == 4)
                        str = Data.getText(13328);
                  }

                  // Columns 1–3 fill the details per kind. Kind 1 shows name, field 28 and field
                  // 27 of itemInfo; kinds 2 and 3 show slot field 2. A slot kind outside 1–4
                  // resets the text to a blank.
                  if(Data.slotData[slotIdx][1] == 1)
                  {
                     if(rows[i][16] == 1)
                     {
                        str = Data.getText(13322) + " " + Data.getText(slotType);
                     }
                     else if(rows[i][16] == 2)
                     {
                        int itemDef = Items.itemInfo[slotType][28];
                        str = ""+itemDef;
                     }
                     else if(rows[i][16] == 3)
                     {
                        int itemMass = Items.itemInfo[slotType][27];
                        str = ""+itemMass;
                     }
                  }
                  else if(Data.slotData[slotIdx][1] == 2)
                  {
                     if(rows[i][16] == 1)
                        str = Data.getText(13323) + " " +
                           lookupString(slotType);
                     else if(rows[i][16] == 2)
                        str = String.valueOf(Data.slotData[slotIdx][2]);
                     else if(rows[i][16] == 3)
                        str = " ";
                  }
                  else if(Data.slotData[slotIdx][1] == 3)
                  {
                     if(rows[i][16] == 1)
                     {
                        String itemTitle = " ";

                        if(slotType == 1) itemTitle = Data.getText(13327);
                        else if(slotType == 2) itemTitle = Data.getText(13321);
                        else if(slotType == 3) itemTitle = Data.getText(13320);
                        else if(slotType == 4) itemTitle = Data.getText(13318);
                        else if(slotType == 5) itemTitle = Data.getText(13319);
                        else if(slotType == 6) itemTitle = Data.getText(13326);
                        else if(slotType == 7) itemTitle = Data.getText(13325);

                        str = itemTitle;
                     }
                     else if(rows[i][16] == 2)
                     {
                        str = String.valueOf(Data.slotData[slotIdx][2]);
                     }
                     else if(rows[i][16] == 3)
                     {
                        str = " ";
                     }
                  }
                  else if(Data.slotData[slotIdx][1] == 4)
                  {
                     if(rows[i][16] == 1)
                     {
                        str = Data.formatText(Data.getText(13312), slotIdx);
                     }
                     else if(rows[i][16] == 2)
                     {
                        str = " ";
                     }
                     else if(rows[i][16] == 3)
                     {
                        str = " ";
                     }
                  }
                  else
                     str = " ";
               }
               drawItem(g, layout, x, y, rows[i], str);
               break;
         }
      }
   }

   public static int displayedCount = 0;
   /**
    * Holds each value 0–7 exactly once.
    */
   private static int[] DIAL_TABLE = {0,1,2,3,5,7,6,4};
   private static short[] DESPAWN_TABLE;
   private static int currentTime;
   private static int finalTime;
   private static int doubleTime;
   private static int rowBase;
   private static int[] keyVisualData;
   public static boolean finished;
   private static short[] basicInfoData;
   /**
    * Most draw methods return early until this is set.
    */
   public static boolean changed;
   private static int[] rbSwitchTable;
   private static int energy;
   private static int bonusPoints;
   /**
    * Selects the level entry that the bonus rows read.
    */
   private static int loopLimit;
   private static int levelIndex;
   public static boolean hideSlots;
   /**
    * 0 disables the overlay; 1 shows overlay row 4 instead of rows 1 and 2.
    */
   public static int cameraX;
   private static String msgBuffer;
   public static String statusText;
   /**
    * At 6, overlay row 1 shows displayedCount when the phase is not 1.
    */
   public static int cameraY;

}
