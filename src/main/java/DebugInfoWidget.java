/*
 * Shows a block of text in a dialog sized to fit it, and scrolls when the text cannot fit. setText
 * fills infoBytes, which layout needs. layout grows a near-square box up to the screen limits,
 * wraps the text, chooses whether to scroll and places the dialog; for style 24 it also adds a
 * panel of per-side bars. handleKey closes with an option's text id as a string or scrolls; when
 * the title is text 133 it also counts a key sequence that unlocks one debug action. paint redraws
 * fully only after layout or a key press, and otherwise just animates the scroll arrows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class DebugInfoWidget extends BaseWidget {
   private static final byte MAX_LEVEL = 100;
   /**
    * Seven action-8 inputs in a row arm one debug action. cheatIndex is static, so progress
    * carries across dialogs, and reset leaves it untouched.
    */
   private static final byte[] cheatSequence = new byte[] {8, 8, 8, 8, 8, 8, 8};
   private static byte cheatIndex;
   /**
    * Row height for each side in the style-24 panel; layout may shrink it to fit, and reset
    * restores it to 10.
    */
   private static int rowHeight = 10;
   private byte[] infoBytes;
   private boolean needsRepaint;

   void reset() {
      super.reset();
      this.infoBytes = null;
      rowHeight = 10;
   }

   protected void layout() {
      this.needsRepaint = false;
      super.layout();
      // The number of characters that fit with 6 px of margin on each side.
      int maxWidthChars = (this.availableWidth - 12) / CHAR_WIDTH;
      int maxRows = this.computeVisibleRows();

      this.charsPerLine = this.width;
      // Text longer than the largest possible box skips the growing loop and takes the full width
      // at once.
      if(this.infoBytes.length <= maxWidthChars * maxRows) {
         this.visibleRows = 1;
         // grow the text box until the info fits or the limits are reached
         while(true) {
            if(this.charsPerLine > maxWidthChars) {
               this.charsPerLine = maxWidthChars;
            }

            if(this.visibleRows > maxRows) {
               this.visibleRows = maxRows;
            }

            if(this.infoBytes.length <= this.charsPerLine * this.visibleRows
                    || this.charsPerLine == maxWidthChars && this.visibleRows == maxRows) {
               break;
            }

            // Width and height grow together, keeping the box near square: 30 bytes from 4 columns
            // goes 4x1, 5x2, 6x3, 7x4, 8x5.
            ++this.charsPerLine;
            ++this.visibleRows;
         }
      } else {
         this.charsPerLine = maxWidthChars;
      }

      // When the wrapped text needs more rows than fit, the box scrolls: one character of width
      // goes to the scroll bar and the text is wrapped again.
      this.lineCount = DataUtil.countWrappedLines(this.infoBytes, this.charsPerLine);
      if(this.lineCount > maxRows) {
         this.visibleRows = maxRows;
         --this.charsPerLine;
         this.lineCount = DataUtil.countWrappedLines(this.infoBytes, this.charsPerLine);
         this.scrolling = true;
      } else {
         this.visibleRows = this.lineCount;
         this.scrolling = false;
      }

      // Two spare characters of width, or three when the scroll bar takes a column, capped at the
      // usable width.
      int padding = this.scrolling ? 3 : 2;
      this.width = Math.min((this.charsPerLine + padding) * CHAR_WIDTH, this.availableWidth);
      this.height = this.contentTop + BaseWidget.footerHeight + this.visibleRows * BaseWidget.lineHeight;
      // With no side padding the dialog is centred horizontally; otherwise it starts at
      // paddingLeft. A paddingTop above 1 pins the top edge; otherwise the dialog is centred
      // vertically.
      if((this.paddingLeft | this.paddingRight) == 0) {
         this.posX = Board.screenWidth - this.width >> 1;
      } else {
         this.posX = this.paddingLeft;
      }

      if(this.paddingTop > 1) {
         this.posY = this.paddingTop;
      } else {
         this.posY = Board.screenHeight - this.height >> 1;
      }

      this.textX = this.posX + 6;
      this.textY = this.posY + this.contentTop;
      this.needsRepaint = true;
      if(this.style == 24) {
         // The side panel needs rowHeight per active side plus 10 px. If that doesn't fit, rows
         // shrink: availableHeight 200, height 120 and 10 sides would need 230, so rowHeight
         // becomes (200-120-10)/10 = 7 and the dialog takes the full 200. The width is then capped
         // at 112 px and the dialog recentred.
         int panelHeight = rowHeight * Board.activeSides.size() + 6 + 4;
         if(panelHeight + this.height > this.availableHeight) {
            rowHeight = (this.availableHeight - this.height - 6 - 4) / Board.activeSides.size();
            this.height = this.availableHeight;
         } else {
            this.height += panelHeight;
         }

         this.height = Math.min(this.height, this.availableHeight);
         this.posY = Board.screenHeight - this.height >> 1;
         this.width = Math.min(112, this.availableWidth);
         this.posX = Board.screenWidth - this.width >> 1;
         this.textX = this.posX + 6;
         this.textY = this.posY + this.contentTop;
      }
   }

   protected void handleKey(int keyCode) {
      // Every key asks for a repaint and resets the key hints.
      this.needsRepaint = true;
      Game.keyHintMode = 1;
      int action = BaseWidget.game.toAction(keyCode);
      // Cancel closes with the second option only when there are exactly two options; with one
      // option, cancel falls through to the scrolling branch.
      if((action == 1 || action == Game.cancelAction) && this.optionTexts.length == 2) {
         this.result = String.valueOf(this.optionTexts[1]);
         Game.closeDialog();
      } else if(action != 0 && action != 10 && action != Game.selectAction) {
         // Actions 2 and 3 move one line and actions 7 and 9 move a page. The first shown line
         // stays between 0 and lineCount - visibleRows, so 30 lines with 8 visible stop at 22.
         if(this.scrolling) {
            int indexDiff = 0;
            if(action == 2) {
               indexDiff = -1;
            } else if(action == 3) {
               indexDiff = 1;
            } else if(action == 7) {
               indexDiff = -this.visibleRows;
            } else if(action == 9) {
               indexDiff = this.visibleRows;
            }

            if(indexDiff != 0) {
               this.selectedIndex += indexDiff;
               if(this.selectedIndex < 0) {
                  this.selectedIndex = 0;
               }

               if(this.selectedIndex > this.lineCount - this.visibleRows) {
                  this.selectedIndex = this.lineCount - this.visibleRows;
               }
            }
         } else if(this.titleText.equals(DataUtil.loadBytes((short) 133))) {
            // debug cheat codes
            if(cheatIndex >= cheatSequence.length) {
               // Once the sequence is complete, the next action picks the effect and the sequence
               // must be entered again; an action with no effect still uses up the armed sequence.
               cheatIndex = 0;
               if(action == 6) { // reveal the whole board
                  Board.revealArea(0, 0, Board.boardWidth, Board.boardHeight, Board.playerSide);
               } else if(action == 2) { // skip to the next level
                  // Level 0 never advances; later levels skip the continuation stages,
                  // stopping at 23.
                  if(Board.levelIndex > 0) {
                     // Steps past continuation stages but stops at 23, then frees memory before
                     // switching to state 4.
                     Board.levelIndex++;
                     while(Board.isContinuation(Board.levelIndex) && Board.levelIndex < 23) {
                        Board.levelIndex++;
                     }

                     System.gc();
                     Game.changeState((byte) 4);
                  }

               } else if(action == 7) { // spawn a unit at the centre of the view
                  // Takes the centre cell of the view, wrapped onto the board.
                  short curX = Board.wrapCoord(Board.viewX + (Board.viewCols >> 1), Board.boardWidth);
                  short curY = Board.wrapCoord(Board.viewY + (Board.viewRows >> 1), Board.boardHeight);
                  // Only cells carrying flag 2 accept the unit; the unit type depends on whether
                  // the cell is land.
                  if(DataUtil.hasBit(Board.cellFlags[curX][curY], 2)) {
                     Board.placeUnit(new Entity(Board.playerSide, curX, curY, (byte) (Board.isLand(curX,
                                                                                                          curY) ? 19 : 23), (byte) 1, (short) 0), -1);
                  }

               } else if(action == 4) { // get a lot of currency
                  ShapeDrawer.fundsBySide[Board.playerSide] = 100000;
                  Board.unitScores[Board.playerSide] = 100000;
               } else if(action == 5) { // get a lot of research points
                  Board.researchPoints[Board.playerSide] = 10000;
               } else if(action == 8) { // show memory and object counts
                  int unitCount = 0, cityCount = 0;

                  // Totals the cities and units over every active side for the memory
                  // readout.
                  for(int i = 0; i < Board.sideCount; ++i) {
                     String sideName = Board.sideNames[((Byte) Board.activeSides.elementAt(i)).byteValue()];
                     Object units = Board.unitsBySide.get(sideName);
                     if(units != null) {
                        unitCount += ((Vector) units).size();
                     }

                     Object cities = Board.citiesBySide.get(sideName);
                     if(cities != null) {
                        cityCount += ((Vector) cities).size();
                     }
                  }

                  StringBuffer debugText = new StringBuffer();
                  // The readout holds total memory, free memory, the unit count and the city count
                  // with separators. It replaces infoBytes without a new layout, so it appears in
                  // the current box on the next paint.
                  debugText.append(Runtime.getRuntime().totalMemory()).append('%').append(Runtime.getRuntime().freeMemory()).append(
                          '%').append('[').append(unitCount).append('%').append(']').append(cityCount);
                  this.infoBytes = DataUtil.textBytes(debugText.toString());
               }
            } else if(cheatSequence[cheatIndex] == action) {
               // A matching action advances the sequence; any other action restarts it from the
               // beginning.
               ++cheatIndex;
            } else {
               cheatIndex = 0;
            }
         }
      } else {
         // Actions 0 and 10 and the select action close the dialog with the first option's text
         // id.
         this.result = String.valueOf(this.optionTexts[0]);
         Game.closeDialog();
      }

   }

   protected void paint(Graphics g) {
      if(this.needsRepaint) {
         Game.painting = true;
         super.paint(g);
         // The first full paint clears drawFull, so later repaints only refill the text area
         // before the scroll bar and text are drawn again.
         this.drawFull = false;
         if(this.scrolling) {
            this.drawScrollBar(g, this.visibleRows, this.selectedIndex);
         }

         System.gc();
         DataUtil.drawTextBlock(g, this.infoBytes, this.selectedIndex, this.textX, this.textY, this.charsPerLine, this.visibleRows, BaseWidget.lineHeight);
         if(this.style == 24) {
            // The side bars sit 4 px below the last text row and are as wide as the text plus 5
            // px.
            Board.drawSideBars(g, this.textX, this.textY + this.visibleRows * BaseWidget.lineHeight + 4, this.charsPerLine * CHAR_WIDTH + 6 - 1, Board.activeSides.size() * rowHeight + 6);
         }

         this.needsRepaint = false;
         Game.painting = false;
      } else if(this.scrolling) {
         // grey level pulsing with the blink counter
         int color = 65793 * ((Math.abs(24 - Game.blinkCounter) << 1) * 220 / 48);
         this.drawArrows(g, color);
      }

   }

   /**
    * Must be called before layout, which sizes the box from infoBytes.
    */
   public void setText(short textId, Object[] params) {
      this.infoBytes = DataUtil.formatText(textId, params);
   }
}
