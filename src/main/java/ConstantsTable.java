/**
 * Holds fixed numeric values as interface fields, which Java makes implicitly public, static and
 * final, so any implementing or referencing class reads them as compile-time constants. Many
 * values are built from earlier ones, so changing LINE_HEIGHT, CELL_SIZE, PADDING, TWO, SIX or
 * similar shifts every constant derived from it. A byte initializer must stay within -128 to 127
 * and a short within -32768 to 32767, or it stops compiling without a cast.
 */
public interface ConstantsTable {

    byte LINE_HEIGHT = 20;

    byte CELL_SIZE = 8;

    /**
     * The int sum 20 + 1 = 21 is a constant expression within byte range, so it narrows to byte
     * without a cast.
     */
    byte TEXT_TOP = LINE_HEIGHT + 1;

    byte PADDING = 10;

    byte BORDER_WIDTH = 4;

    byte ROW_SPACING = 25;

    short MAX_ITEMS = 15;

    byte MARGIN = 12;

    byte ICON_SIZE = 16;

    byte BAR_HEIGHT = 24;

    /**
     * 20 + 10 = 30.
     */
    byte HEADER_HEIGHT = LINE_HEIGHT + PADDING;

    byte STEP = 2;

    byte SCROLL_STEP = 7;

    byte SCROLL_BAR_WIDTH = 8;

    byte MIN_SPACING = 2;

    byte TEXT_OFFSET = 13;

    byte LABEL_OFFSET = 11;

    int COLOR_GRAY = 0x999999;

    short SHORT_GAP = 3;

    short SHORT_PAD = 8;

    short ZERO_INDEX = 0;

    /**
     * 16 + 1 = 17, widened from byte to short.
     */
    short FIELD_GAP = ICON_SIZE + 1;

    short SMALL_GAP = 5;

    /**
     * 20 + 2 = 22.
     */
    short TITLE_OFFSET = LINE_HEIGHT + 2;

    short UNIT = 1;

    short UNIT_STEP = UNIT;

    short INDICATOR_SIZE = 7;

    short THUMB_SIZE = 7;

    short LIST_OFFSET = 13;

    short INSET = 5;

    short INNER_INSET = 5;

    short BUTTON_OFFSET = 13;

    short CAPTION_OFFSET = 13;

    short GRID_STEP = INDICATOR_SIZE;

    short GRID_UNIT = INDICATOR_SIZE;

    /**
     * Integer arithmetic runs left to right: 8 * 3 = 24, then 24 / 4 = 6. Evaluating 3 / 4 first
     * would truncate to 0.
     */
    byte TILE_SIZE = CELL_SIZE * 3 / 4;

    int FULL_ALPHA = 0xFF;

    short LEFT_PAD = PADDING;

    short LARGE_STEP = 37;

    byte HIGHLIGHT_INDEX = 31;

    boolean FLAG_OFF = false;

    byte RADIUS = 9;

    byte SPACING = 12;

    int COLOR_BROWN = 0x996633;

    int COLOR_RED = 0xFF0000;

    byte CARET_WIDTH = 19;

    /**
     * 20 - 2 = 18.
     */
    byte ITEM_HEIGHT = LINE_HEIGHT - 2;

    int COLOR_BROWN_B = 0x996633;

    int COLOR_MUTED_BROWN = 0x977251;

    int COLOR_WHITE = 0xFFFFFF;

    byte TOOLTIP_DELAY = 15;

    int COLOR_OFF_WHITE = 0xFEFEFE;

    byte ROW_PAD = 16;

    byte COL_PAD = 17;

    int COLOR_GREEN = 0x009900;

    byte NONE = 0;

    byte TWO = 2;

    byte ONE = 1;

    int COLOR_TAN = 0xC49365;

    /**
     * 20 + 3 = 23.
     */
    byte LINE_OFFSET = LINE_HEIGHT + 3;

    byte ZERO = NONE;

    short ONE_SHORT = ONE;

    short ONE_STEP = ONE_SHORT;

    byte THREE = 3;

    byte SEGMENT_LEN = 30;

    /**
     * 2 * 25 = 50.
     */
    byte LONG_DELAY = TWO * 25;

    /**
     * 20000 fits under the short maximum of 32767, so values past that would need an int.
     */
    short TIMEOUT = 20000;

    short SHORT_LIMIT = 100;

    short MEDIUM_LIMIT = 13000;

    short CENTI = 100;

    byte PAIR = 2;

    byte ENABLED = 1;

    byte DISABLED = 0;

    byte FOUR = 4;

    byte TRIPLE = 3;

    byte START = 0;

    byte TWENTY = 20;

    byte TWENTY_ONE = 21;

    byte TEN = 10;

    int COLOR_PALE_OLIVE = 0xCCCC66;

    int BYTE_MASK = 0xFF;

    byte SIX = 6;

    byte DOUBLE = 2;

    byte OFF = 0;

    byte ON = 1;

    byte QUAD = 4;

    byte TRIO = 3;

    byte FIVE = 5;

    byte ORIGIN = 0;

    byte UNIT_ALT = 1;

    byte THREE_B = 3;

    byte TWO_B = 2;

    byte FOUR_B = 4;

    byte TWENTY_TWO = 22;

    byte PAIR_B = 2;

    byte ZERO_B = 0;

    byte ONE_B = 1;

    int COLOR_SKY_BLUE = 0xCCFF;

    byte FIVE_B = 5;

    int COLOR_DARK_BROWN = 0x58331C;

    int ZERO_C = 0;

    int ONE_C = 1;

    int SIX_B = 6;

    int TWO_C = 2;

    int FOUR_C = 4;

    int FIVE_C = 5;

    int THREE_C = 3;

    byte TWENTY_FOUR = 24;

    /**
     * 3 * 3 = 9.
     */
    byte NINE = TRIPLE * TRIPLE;

    byte THREE_D = 3;

    byte TWO_D = 2;

    byte THIRTEEN = 13;

    byte ONE_D = 1;

    /**
     * 1 + 3 = 4.
     */
    byte FOUR_D = ONE_D + THREE_D;

    /**
     * 8 + 3 = 11.
     */
    byte ELEVEN = CELL_SIZE + 3;

    byte ZERO_D = 0;

    /**
     * 2 * 5 = 10.
     */
    byte TEN_B = TWO_D * FIVE_B;

    byte FOURTEEN = 14;

    byte SEVEN_B = 7;

    /**
     * 8 * 2 = 16.
     */
    byte SIXTEEN = CELL_SIZE * TWO_D;

    byte EIGHT = 8;

    /**
     * Multiplication binds first: 2 * 6 = 12, then 12 + 3 = 15.
     */
    byte FIFTEEN = TWO_D * SIX + THREE_D;

    /**
     * 3 * 4 = 12.
     */
    byte TWELVE = THREE * FOUR;

    byte FIVE_D = TRIPLE + TWO;

    /**
     * 4 + 2 = 6.
     */
    byte SIX_C = FOUR + TWO;

    byte FOUR_E = TWO * TWO;

    byte TWO_E = TWO;

    byte ZERO_E = 0;

    byte TWO_F = TWO;

    byte ONE_E = 1;

    byte THREE_E = TWO + ONE;

    /**
     * 6 + 3 = 9.
     */
    byte NINE_B = SIX + THREE;

    /**
     * 2 * 11 = 22, where ELEVEN is itself CELL_SIZE + 3.
     */
    byte TWENTY_TWO_B = TWO * ELEVEN;

    /**
     * Bitwise OR sets the low bit, which SIXTEEN, twice CELL_SIZE, always has clear: 16 | 1 = 17.
     */
    byte SEVENTEEN = SIXTEEN | ONE;

    /**
     * 2 * 5 + 1 = 11.
     */
    byte ELEVEN_B = TWO * FIVE + ONE;

    /**
     * Subtracting 0 + 0 leaves the value at 20.
     */
    byte TWENTY_B = TWENTY - (ZERO + ZERO);

    byte FIVE_E = TRIPLE + TWO;

    byte THREE_F = THREE;

    /**
     * 2 * 6 + 1 = 13.
     */
    byte THIRTEEN_B = TWO * SIX + ONE;

    byte NINETEEN = 19;

    byte TWO_G = 2;

    byte ZERO_F = 0;

    byte TWENTY_C = 20;

    byte TEN_C = 10;

    byte SEVEN_C = 7;

    byte ONE_F = 1;

    byte ONE_G = 1;

    byte SIXTEEN_B = 16;

    byte TWO_H = 2;

    byte THREE_G = 3;

    byte ONE_H = 1;

    byte ZERO_G = 0;

    byte ONE_I = 1;

    byte FOUR_F = 4;

    byte ONE_J = 1;

    byte TWO_I = 2;

    /**
     * 2 * 12 + 1 = 25.
     */
    short TWENTY_FIVE = TWO * TWELVE + ONE;

    byte EIGHT_B = 8;

    byte TWELVE_B = 12;

    byte FOURTEEN_B = 14;

    byte EIGHTEEN = 18;

    byte THREE_H = 3;

    byte TWENTY_ONE_B = 21;

    byte SIX_D = 6;

    byte FIFTEEN_B = 15;

    byte FOURTEEN_C = 14;

    byte THREE_I = 3;

    byte TEN_D = 10;

    byte FOUR_G = 4;

    byte EIGHT_C = 8;

    byte SIX_E = 6;

    byte ONE_K = 1;

    byte FIVE_F = 5;

    byte NINE_C = 9;

    byte SEVEN_D = 7;

    byte ZERO_H = 0;

    byte ELEVEN_C = 11;

    byte TWO_J = 2;
}
