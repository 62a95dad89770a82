/*
 * Holds the state and frame drawing that every modal dialog shares. Subclasses set titleText and
 * optionTexts and then call layout. layout works out the usable screen area, sets the static
 * lineHeight and footerHeight, and leaves a minimum width counted in characters. Each subclass
 * then turns that width into pixels and places posX, posY, textX and textY. paint draws the whole
 * frame while drawFull is true and afterwards only blanks the text area; drawScrollBar and
 * drawArrows read visibleRows, lineCount and textY, so they need a finished layout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shared layout and frame drawing for modal dialogs; layout sets the static line and footer heights
 * used by every subclass.
 */
public abstract class BaseWidget implements ConstantsTable {
   private static final byte FOOTER_PADDING = 4;
   private static final int LIGHT_COLOR = 16777062;
   static final byte CHAR_WIDTH = 6;
   private static final byte ITEM_PADDING = 4;
   private static final byte MARGIN = 4;
   /**
    * Static, so all dialogs share footerHeight and lineHeight, and the most recent layout sets
    * them for every widget.
    */
   static byte footerHeight;
   public short[] optionTexts;
   static Game game;
   public byte[] titleText;
   int contentTop;
   int lineCount;
   int visibleRows;
   int selectedIndex;
   boolean scrolling;
   public boolean drawFull = true;
   byte paddingBottom;
   public byte style;
   byte paddingLeft;
   byte paddingRight;
   byte paddingTop;
   int height;
   public int[] titleIcons;
   int availableHeight;
   int availableWidth;
   public Object result;
   static byte lineHeight;
   int charsPerLine;
   int textX;
   int textY;
   int width;
   int posX;
   int posY;

   /**
    * Also zeroes the shared lineHeight and footerHeight, so layout must run again before anything
    * that divides or scales by lineHeight.
    */
   void reset() {
      this.availableWidth = 0;
      this.availableHeight = 0;
      footerHeight = 0;
      lineHeight = 0;
      this.paddingLeft = 0;
      this.paddingRight = 0;
      this.paddingTop = 0;
      this.paddingBottom = 0;
      this.posX = 0;
      this.posY = 0;
      this.width = 0;
      this.height = 0;
      this.charsPerLine = 0;
      this.textX = 0;
      this.textY = 0;
      this.lineCount = 0;
      this.visibleRows = 0;
      this.contentTop = 0;
      this.selectedIndex = 0;
      this.scrolling = false;
      this.result = null;
      this.titleIcons = null;
      this.titleText = null;
      this.optionTexts = null;
   }

   final void drawScrollBar(Graphics g, int visibleLines, int firstIndex) {
      g.setColor(0);
      // The track sits 10 px inside the right edge; taking 18 px off the visible rows leaves room
      // for the two 7 px arrow cells, so the arrows and track together fit within those rows.
      int scrollbarLeft = this.posX + this.width - 6 - 3 - 1;
      int scrollBarHeight = this.visibleRows * lineHeight - 18;
      this.drawArrows(g, COLOR_WHITE);
      g.setClip(scrollbarLeft - 6, this.textY, 6 + 7, this.height - this.contentTop);
      DataUtil.drawBox(g, scrollbarLeft, this.textY + 7 + 1, 6,
              scrollBarHeight, false, COLOR_MUTED_BROWN);
      // Slider length and position are whole percentages of the track: 5 of 20 lines shown on a 62
      // px track gives 100*5/20 = 25, then 25*62/100 = 15 px. The floor of 4 keeps the slider
      // visible, and lineCount must be above zero.
      int sliderHeight = Math.max(
              100 * visibleLines / this.lineCount * scrollBarHeight / 100, 4);
      int sliderTop = 100 * firstIndex / this.lineCount * scrollBarHeight / 100;
      // Rounding can push the slider past the end, so it is pulled back to end one pixel above the
      // track bottom.
      if (sliderTop + sliderHeight > scrollBarHeight - 1) {
         sliderTop = scrollBarHeight - sliderHeight - 1;
      }

      DataUtil.drawBox(g, scrollbarLeft, this.textY + 7 + 1 + 1 + sliderTop,
              6, sliderHeight, true, COLOR_MUTED_BROWN);
   }

   /**
    * Fills a 6x7 cell at each end of the track and labels the cells by Game.keyHintMode: 2 shows
    * the digits 3 and 9, 6 shows 2 and 8, and any other mode draws glyphs plus hand-drawn
    * arrowheads in the given colour. Modes above 10 are first reset to 1.
    */
   final void drawArrows(Graphics g, int color) {
      int arrowLeft = this.posX + this.width - 6 - 3 - 1;
      int trackHeight = this.visibleRows * lineHeight - 18;
      int arrowBottom = this.textY + 7 + 3 + trackHeight;
      g.setClip(arrowLeft, this.textY, lineHeight, this.height);
      g.setColor(COLOR_MUTED_BROWN);
      g.fillRect(arrowLeft, this.textY, 6, 6 + 1);
      g.fillRect(arrowLeft, arrowBottom, 6, 6 + 1);
      if(Game.keyHintMode > 10) {
         Game.keyHintMode = 1;
      }

      if(Game.keyHintMode == 2) {
         DataUtil.drawText(g, "3", arrowLeft, this.textY);
         DataUtil.drawText(g, "9", arrowLeft, arrowBottom);
      } else if(Game.keyHintMode == 6) {
         DataUtil.drawText(g, "2", arrowLeft, this.textY);
         DataUtil.drawText(g, "8", arrowLeft, arrowBottom);
      } else {
         DataUtil.drawText(g, "^", arrowLeft, this.textY);
         DataUtil.drawText(g, "_", arrowLeft, arrowBottom);
         g.setClip(arrowLeft, this.textY, lineHeight, this.height);
         g.setColor(color);
         // Each arrowhead is a 6 px stem at x+2 with bars of 3 and 5 px, the narrow bar at the
         // pointed end.
         g.drawLine(arrowLeft + 2, this.textY, arrowLeft + 2, this.textY + 5);
         g.drawLine(arrowLeft + 1, this.textY + 1, arrowLeft + 3,
                 this.textY + 1);
         g.drawLine(arrowLeft, this.textY + 2, arrowLeft + 4, this.textY + 2);
         g.drawLine(arrowLeft + 2, arrowBottom, arrowLeft + 2, arrowBottom + 5);
         g.drawLine(arrowLeft, arrowBottom + 3, arrowLeft + 4, arrowBottom
                 + 3);
         g.drawLine(arrowLeft + 1, arrowBottom + 4, arrowLeft + 3,
                 arrowBottom + 4);
      }

   }

   /**
    * Counts the rows between contentTop and the footer, counting a part row as a full one: 200 px
    * of height, contentTop 16 and footerHeight 15 leave 167 px, which is 20 rows of 8 plus a part,
    * so 21.
    */
   final int computeVisibleRows() {
      int listHeight = this.availableHeight - this.contentTop
              - footerHeight - 2;
      return listHeight / lineHeight
              + DataUtil.ceilExtra(listHeight, lineHeight);
   }

   /**
    * optionTexts and titleText must both be set before this runs, since both are read here.
    */
   void layout() {
      this.drawFull = true;
      this.availableWidth = Board.screenWidth - MARGIN
              - ITEM_PADDING;
      this.availableHeight = Board.screenHeight - 6;
      if(Game.screenMode == 0) {
         this.availableWidth += MARGIN;
      }

      this.availableWidth = this.availableWidth - this.paddingLeft
              - this.paddingRight;
      this.availableHeight = this.availableHeight - this.paddingTop
              - this.paddingBottom;
      lineHeight = 8;
      footerHeight = 13 + FOOTER_PADDING - 2;
      Game.fullRepaint = false;
      // With lineHeight 8 the content starts 16 px down, plus the first title icon's height
      // (imageInfo column 3) and 2 px when icons are set.
      contentTop = 8 + lineHeight;
      if(this.titleIcons != null) {
         this.contentTop += DataUtil.imageInfo[this.titleIcons[0]][3] + 2;
      }

      // Finds the longest option label in bytes and then adds two characters of spacing to it.
      int length = DataUtil.loadBytes(this.optionTexts[0]).length;

      for(int i = 1; i < this.optionTexts.length; ++i) {
         length = Math.max(DataUtil.loadBytes(this.optionTexts[i]).length, length);
      }

      length += 2;
      // Only 2*imageInfo[8][2] is divided by CHAR_WIDTH. Two labels of at most 4 bytes and an
      // image 12 px wide give 6*2 + 2 + 4 = 18 characters; a 10-byte title needs 16, so width is
      // 18.
      this.width = Math.max(length * this.optionTexts.length + this.optionTexts.length + 2
                      * DataUtil.imageInfo[8][2] / CHAR_WIDTH,
              this.titleText.length + 6);
   }

   abstract void handleKey(int keyCode);

   void paint(Graphics g) {
      if(this.drawFull) {
         if(Game.screenMode == 0) {
            Settings.drawBackground(g);
            if(Settings.screenState == 4) {
               Settings.drawMapPreview(g);
            }
         }

         g.setColor(0);
         // With lineHeight 8 the frame starts 6 px below posY, so the 13 px title box drawn at
         // posY straddles the frame's top edge.
         int dialogTop = this.posY + 4 + (lineHeight >> 1) - 2;
         int dialogHeight = this.height - (dialogTop - this.posY);
         g.setClip(this.posX, this.posY, this.width + 4, this.height
                 + 4);
         g.setStrokeStyle(1);

         // drop shadow
         for(int shadow = 1; shadow < 5; ++shadow) {
            g.drawRect(this.posX + 4 + shadow, dialogTop + 4 + shadow, this.width - (shadow << 1),
                    dialogHeight - (shadow << 1));
         }

         ShapeDrawer.drawFrame(g, this.posX - 1, dialogTop - 1, this.width + 2,
                 dialogHeight + 2, COLOR_MUTED_BROWN);
         int titleX = this.posX + (this.width - this.titleText.length
                 * CHAR_WIDTH >> 1);
         DataUtil.drawBox(g, titleX - 3, this.posY, this.titleText.length * CHAR_WIDTH + 6, 13,
                 true, LIGHT_COLOR);
         DataUtil.drawBox(g, titleX - 2, this.posY + 1, this.titleText.length
                 * CHAR_WIDTH + 4, 11, false, LIGHT_COLOR);
         DataUtil.drawText(g, this.titleText, titleX, this.posY + 4 - 1);
         if(this.titleIcons != null) {
            int iconX = this.posX + (this.width - DataUtil.imageInfo[this.titleIcons[0]][2] >> 1);
            int iconY = this.posY + 8 + lineHeight - 2;
            // With three entries, frame titleIcons[2] is drawn first and frame titleIcons[1] is
            // drawn over it at the same spot.
            if(this.titleIcons.length == 3) {
               DataUtil.drawSprite(g, this.titleIcons[0], this.titleIcons[2], iconX, iconY);
            }

            DataUtil.drawSprite(g, this.titleIcons[0], this.titleIcons[1], iconX, iconY);
         }

         // The footer is a two-line separator 3 px above the labels. The first option sits on the
         // left after text 93, and a second option, if present, is right-aligned after text 94.
         int footerY = this.posY + this.height - 7 - 4;
         g.setClip(this.posX + 2, footerY - 3, this.width - 4, 2);
         g.setColor(COLOR_TAN);
         g.drawLine(this.posX + 2, footerY - 3, this.posX
                 + this.width - 4, footerY - 3);
         g.setColor(COLOR_DARK_BROWN);
         g.drawLine(this.posX + 2, footerY - 2, this.posX
                 + this.width - 4, footerY - 2);
         DataUtil.drawText(g, DataUtil.concat(DataUtil.loadBytes((short) 93), DataUtil.loadBytes(this.optionTexts[0])),
                 this.posX + DataUtil.imageInfo[8][2] - 4, footerY);
         if(this.optionTexts.length > 1) {
            byte[] rightLabel = DataUtil.concat(
                    DataUtil.loadBytes((short) 94), DataUtil.loadBytes(this.optionTexts[1]));
            DataUtil.drawText(g, rightLabel, this.posX + this.width
                    - rightLabel.length * CHAR_WIDTH - DataUtil.imageInfo[8][2] + 4, footerY);
         }
      } else {
         // A partial repaint refills only the text rows, from 2 px above textY down to the footer.
         g.setColor(COLOR_MUTED_BROWN);
         g.fillRect(this.posX + 2, this.textY - 2, this.width
                 - 4, this.height - this.contentTop
                 - footerHeight + 2);
      }

      g.setColor(0);
   }

   /**
    * The title is measured everywhere by its byte count times CHAR_WIDTH.
    */
   public final void setTitle(short title) {
      this.titleText = DataUtil.loadBytes(title);
   }
}
