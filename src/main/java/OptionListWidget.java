/*
 * Shows a list of text items, optionally formatted with itemArgs, for picking one item. In
 * MODE_MULTI it can instead tick checkboxes or pick by index, and each item may carry an icon.
 * layout fills the footer options, runs the base layout, makes rows taller and sizes the width to
 * the longest item. It also stores each item's wrapped rows in itemLines, decides whether to
 * scroll, places the dialog and sets ready so paint may run. handleKey moves or toggles the
 * selection and closes with a Short id, an index string, a string of check states or null; paint
 * draws the items when needsRepaint is set and otherwise only the pulsing highlight.
 */
import javax.microedition.lcdui.Graphics;

final class OptionListWidget extends BaseWidget {
   static final boolean DEBUG = false;
   private static final byte DEFAULT_COLUMNS = 3;
   static final byte MODE_NONE = 0;
   static final byte MODE_MULTI = 1;
   /**
    * Number of footer options: 2 adds the second label and allows cancelling. layout reads it to
    * size optionTexts.
    */
   byte optionCount = 2;
   public int[][] itemIcons;
   Object[][] itemArgs;
   short[] itemIds;
   /**
    * Rows each item takes, including extra rows for a tall icon; filled by countLines.
    */
   private int[] itemLines;
   public boolean checkable;
   private boolean needsRepaint = true;
   byte selectMode;
   public boolean[] checkedStates;
   private boolean ready;
   /**
    * Rows from the top of the drawn list down to the selected item, stored by the last full paint
    * for use by the highlight.
    */
   private int selectedOffset;

   void reset() {
      super.reset();
      this.itemIds = null;
      this.itemArgs = null;
      this.itemLines = null;
      this.optionCount = 2;
      this.ready = false;
      this.needsRepaint = true;
      this.selectedOffset = 0;
      this.checkedStates = null;
      this.checkable = false;
      this.itemIcons = null;
   }

   /**
    * Width of the column to the left of the text in multi mode: checkbox image 5 plus 2 px, and
    * the first item's icon plus 4 px. It is zero in other modes.
    */
   private int checkboxWidth() {
      int width = 0;
      if(this.selectMode == MODE_MULTI) {
         if(this.checkable) {
            width = DataUtil.imageInfo[5][2] + 2;
         }

         if(this.itemIcons != null) {
            width += DataUtil.imageInfo[this.itemIcons[0][0]][2] + 4;
         }
      }

      return width;
   }

   /**
    * Fills itemLines for a text column maxWidth pixels wide and returns the total of those rows.
    */
   private int countLines(int maxWidth) {
      int totalLines = 0;
      // Ceiling division: 100 pixels gives 17 characters.
      int chars = maxWidth / CHAR_WIDTH + DataUtil.ceilExtra(maxWidth, CHAR_WIDTH);
      for (int i = 0; i < itemIds.length; ++i) {
         byte[] data;
         if (itemArgs != null) {
            data = DataUtil.formatText(itemIds[i], itemArgs[i]);
         } else {
            data = DataUtil.loadBytes(itemIds[i]);
         }

         itemLines[i] = DataUtil.countWrappedLines(data, chars);
         // An item of under two lines that has an icon in multi mode gets the icon's height in
         // extra rows, rounded up: a 16 px icon with 11 px rows adds 2.
         if (itemLines[i] < 2 && selectMode == MODE_MULTI && itemIcons != null) {
            short iconHeight = DataUtil.imageInfo[itemIcons[i][0]][3];
            itemLines[i] += iconHeight / BaseWidget.lineHeight + DataUtil.ceilExtra(iconHeight, BaseWidget.lineHeight);
         }

         totalLines += itemLines[i];
      }

      return totalLines;
   }

   void layout() {
      this.optionTexts = new short[this.optionCount];
      this.optionTexts[0] = 90;
      if(this.optionCount == 2) {
         this.optionTexts[1] = 92;
      }

      super.layout();
      // List rows are 3 px taller than the base line height, and the shared static keeps this
      // value until the next layout.
      BaseWidget.lineHeight = (byte)(BaseWidget.lineHeight + 3);
      this.itemLines = new int[this.itemIds.length];
      // The checkbox and icon column plus 12 px of margins, in whole characters: with no column
      // that is 12 px, or 2 characters.
      int checkboxesWidth = this.checkboxWidth() + 12;
      int minChars = checkboxesWidth / CHAR_WIDTH + DataUtil.ceilExtra(checkboxesWidth, CHAR_WIDTH);
      int minCharsWidth = minChars * CHAR_WIDTH;

      // width is still counted in characters here. Each item needs its bytes plus the fixed
      // column, so a 20-byte item with 2 fixed characters needs 22, which becomes 132 px below.
      this.width += 2;
      byte[] data;
      for (int i = 0; i < this.itemIds.length; ++i) {
         if (this.itemArgs != null) {
            data = DataUtil.formatText(this.itemIds[i], this.itemArgs[i]);
         } else {
            data = DataUtil.loadBytes(this.itemIds[i]);
         }

         this.width = Math.max(this.width, minChars + data.length);
      }

      this.width = Math.min(this.width * CHAR_WIDTH, this.availableWidth);
      this.lineCount = this.countLines(this.width - minCharsWidth);
      int maxRows = this.computeVisibleRows();
      this.height = this.contentTop + BaseWidget.footerHeight;
      // If every line fits, the list shows them all. Otherwise it scrolls, each item is wrapped
      // again 12 px narrower for the scroll bar, and charsPerLine starts at -1 to give up that
      // column.
      if (maxRows >= this.lineCount) {
         maxRows = this.lineCount;
         this.scrolling = false;
         this.height += 2;
         // Starts at 0, also when a list is laid out again.
         this.charsPerLine = 0;
      } else {
         this.scrolling = true;
         this.lineCount = this.countLines(this.width - minCharsWidth - 12);
         this.charsPerLine = -1;
      }

      // From here lineCount counts items rather than text lines, so the scroll bar measures its
      // position in items.
      this.lineCount = this.itemIds.length;
      this.height = this.height + maxRows * BaseWidget.lineHeight;
      if (this.paddingLeft == 0 && this.paddingRight == 0) {
         this.posX = Board.screenWidth - this.width >> 1;
      } else {
         this.posX = this.paddingLeft;
      }

      // Any vertical padding pins the top edge at paddingTop; with none, the dialog is centred
      // vertically.
      if (this.paddingTop == 0 && this.paddingBottom == 0) {
         this.posY = Board.screenHeight - this.height >> 1;
      } else {
         this.posY = this.paddingTop;
      }

      // The height holds whole rows plus at most 2 px, so this comes out equal to maxRows.
      this.visibleRows = (this.height - this.contentTop - BaseWidget.footerHeight) / BaseWidget.lineHeight;
      // Text column width in characters, rounded up, added to the 0 or -1 set above.
      this.charsPerLine += (this.width - minCharsWidth) / CHAR_WIDTH + DataUtil.ceilExtra(this.width - minCharsWidth, CHAR_WIDTH);
      this.textY = this.posY + this.contentTop + 1;
      this.textX = this.posX + 6 + 1;
      Game.dialogType = 2;
      this.needsRepaint = true;
      this.ready = true;
      if (this.selectMode == MODE_MULTI) {
         // In multi mode the text starts after the checkbox and icon column.
         this.textX += this.checkboxWidth();
      }
   }

   void handleKey(int keyCode) {
      int action = BaseWidget.game.toAction(keyCode);
      // Branch order matters. In multi mode, action 10, or select when nothing is checkable,
      // toggles the checkbox or returns the index. Action 0 or select returns the checked states
      // or the index, and cancel with two options returns null. All other actions, including
      // movement in multi mode, reach the last branch, where single mode returns the item id.
      if (this.selectMode == MODE_MULTI && (action == 10 || action == Game.selectAction && !this.checkable)) {
         if (this.checkable) {
            this.checkedStates[this.selectedIndex] = !this.checkedStates[this.selectedIndex];
            this.needsRepaint = true;
         } else {
            this.result = String.valueOf(this.selectedIndex);
            Game.closeDialog();
         }

      } else if (this.selectMode == MODE_MULTI && (action == 0 || action == Game.selectAction)) {
         if (this.checkable) {
            StringBuffer result = new StringBuffer();

            for(int i = 0; i < this.checkedStates.length; ++i) {
               // Three items give a string such as true;false;true;.
               result.append(this.checkedStates[i]).append(';');
            }

            this.result = result.toString();
         } else {
            this.result = String.valueOf(this.selectedIndex);
         }

         Game.closeDialog();
      } else if (this.selectMode == MODE_MULTI && (action == 1 || action == Game.cancelAction)
              && this.optionCount > 1) {
         this.result = null;
         Game.closeDialog();
      } else {
         Game.keyHintMode = 1;
         if ((action == 1 || action == Game.cancelAction) && this.optionCount > 1) {
            this.result = null;
            Game.closeDialog();
         } else if (action == 0 || action == 10 || action == Game.selectAction) {
            this.result = new Short(this.itemIds[this.selectedIndex]);
            Game.closeDialog();
         } else if (action == 3) {
            // Moving past either end of the list wraps around to the other end.
            ++this.selectedIndex;
            if (this.selectedIndex >= this.itemIds.length) {
               this.selectedIndex = 0;
            }

            this.needsRepaint = true;
         } else if (action == 2) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = this.itemIds.length - 1;
            }

            this.needsRepaint = true;
         } else if (action == 7) {
            // Paging moves visibleRows - 1 items, and going past an end jumps to the far end
            // rather than stopping: 5 rows from item 2 gives -2, so the last item is selected.
            this.selectedIndex -= this.visibleRows - 1;
            if (this.selectedIndex < 0) {
               this.selectedIndex = this.itemIds.length - 1;
            }

            this.needsRepaint = true;
         } else if (action == 9) {
            this.selectedIndex += this.visibleRows - 1;
            if (this.selectedIndex >= this.itemIds.length) {
               this.selectedIndex = 0;
            }

            this.needsRepaint = true;
         }

      }
   }

   protected void paint(Graphics g) {
      // Nothing is drawn until layout has set ready.
      if (this.ready) {
         Game.painting = true;
         short iconOffset;
         byte[] itemText;
         if (this.needsRepaint) {
            super.paint(g);
            this.drawFull = false;
            int startingIndex = 0;
            int endingIndex = this.itemIds.length;
            if (this.scrolling) {
               // Picks the first drawn item so that the selected one ends within the visible rows.
               // With 2 rows per item, 5 rows visible and item 3 selected, 8 rows lead up to it;
               // skipping items 0 and 1 leaves 4, so drawing starts at item 2.
               int linesToSelected = 0;

               for (int i = 0; i <= this.selectedIndex; ++i) {
                  linesToSelected += this.itemLines[i];
               }

               // first item so that the selected one is still visible
               int skipped = 0;
               if (linesToSelected > this.visibleRows) {
                  for (int i = 0; i <= this.selectedIndex; ++i) {
                     if (linesToSelected - skipped <= this.visibleRows) {
                        startingIndex = i;
                        break;
                     }

                     skipped += this.itemLines[i];
                  }
               }

               // Stops before the first item that would overflow the rows, so an item that would
               // show only in part is left out.
               int shown = 0;
               for (int i = startingIndex; i < this.itemIds.length; ++i) {
                  shown += this.itemLines[i];
                  if (shown > this.visibleRows) {
                     endingIndex = i;
                     break;
                  }
               }

               // Both arguments are counts of items, matching lineCount.
               this.drawScrollBar(g, endingIndex - startingIndex, startingIndex);
               g.setClip(this.posX, this.posY, this.width, this.height);
            }

            int lineY = this.textY;
            // Recounted from the first drawn item, so the highlight lines up with what was
            // actually drawn.
            this.selectedOffset = 0;

            for (int i = startingIndex; i < endingIndex; ++i) {
               if (this.selectMode == MODE_MULTI) {
                  if (this.itemIcons != null) {
                     // The icon goes to the right of the checkbox when there is one.
                     iconOffset = 0;
                     if (this.checkable) {
                        iconOffset += DataUtil.imageInfo[5][2] + 3;
                     }

                     DataUtil.drawSprite(g, this.itemIcons[i][0], this.itemIcons[i][1], this.posX
                             + 6 + iconOffset, lineY);
                  }

                  if (this.checkable) {
                     // Draws frame 10 of image 5 for a checked item and frame 9 for an unchecked
                     // one.
                     DataUtil.drawSprite(g, 5, this.checkedStates[i] ? 10 : 9, this.posX
                             + 6, lineY + 1);
                  }
               }

               if (i < this.selectedIndex) {
                  this.selectedOffset += this.itemLines[i];
               }

               if (this.itemArgs == null) {
                  itemText = DataUtil.loadBytes(this.itemIds[i]);
               } else {
                  itemText = DataUtil.formatText(this.itemIds[i], this.itemArgs[i]);
               }

               // One-line items are drawn as they are; longer ones wrap to charsPerLine across
               // their rows.
               if (this.itemLines[i] == 1) {
                  DataUtil.drawText(g, itemText, this.textX, lineY);
               } else {
                  DataUtil.drawTextBlock(g, itemText, 0, this.textX, lineY,
                          this.charsPerLine, this.itemLines[i], BaseWidget.lineHeight);
               }

               lineY += BaseWidget.lineHeight * this.itemLines[i];
            }

            this.needsRepaint = false;
            System.gc();
         } else {
            // grey level pulsing with the blink counter
            int color = 65793 * ((Math.abs(24 - Game.blinkCounter) << 1) * 220 / 48);
            int selectionWidth;
            // When scrolling, the highlight reaches the scroll column; otherwise it spans the text
            // column plus 3 px.
            if (this.scrolling) {
               selectionWidth = this.posX + this.width - 6
                       - 3 - this.textX;
               this.drawArrows(g, color);
            } else {
               selectionWidth = this.charsPerLine * CHAR_WIDTH + 3;
            }

            g.setClip(this.posX, this.posY, this.width, this.height);
            // Covers the selected item's rows, starting selectedOffset rows below the top of the
            // list.
            DataUtil.drawHighlightBox(g, this.textX - 2,
                    this.textY + BaseWidget.lineHeight * this.selectedOffset - 2,
                    selectionWidth,
                    BaseWidget.lineHeight * this.itemLines[this.selectedIndex],
                    true, -1, color, color);
         }

         Game.painting = false;
      }
   }

}
