import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** A free game started from the main menu, and the keys of a player's turn. */
final class FreeGame {

    static void start() throws Exception {
        TestGame.start();
        TestGame.press(-5);
    }

    /** A board key; one idle frame first, as the board ignores keys until its redraw is done. */
    static void key(int key) {
        TestGame.press(0);
        TestGame.press(key);
    }

    /** End turn from the in-game menu, then the computer sides' turn until control comes back. */
    static void endTurn() {
        // KEY_NUM0 opens the in-game menu, and fire on its first row ends the turn.
        key(Canvas.KEY_NUM0);
        TestGame.press(0);
        TestGame.press(-5);
        // Waits for the computer sides' turn to finish.
        TestGame.finishTurn(5000);
        TestGame.press(0);
    }

    /** Fire on every dialog until none is open; returns "style:title|" for each. */
    static String answerAll() {
        StringBuffer titles = new StringBuffer();
        // At most 30 dialogs, so a dialog that keeps reopening fails the assertion below.
        for (int i = 0; i < 30 && Game.dialog != null; i++) {
            titles.append(shown(Game.dialog.style, Game.dialog.titleText));
            // the in-game menu is left with back, as fire would end the turn
            TestGame.press(Game.dialog.style == 4 ? -7 : -5);
        }
        org.junit.Assert.assertNull(Game.dialog);
        return titles.toString();
    }

    static String shown(int style, Object title) {
        // A title is either text bytes or an Integer text id.
        return style + ":" + new String(title instanceof byte[] ? (byte[]) title : DataUtil.loadBytes(((Integer) title).shortValue())) + '|';
    }

    /** The ids of a side's units (Board.unitsBySide) or cities (Board.citiesBySide). */
    static Vector ids(java.util.Hashtable table, int side) {
        Vector ids = (Vector) table.get(Board.sideNames[side]);
        // A side with no entry yet gives an empty vector, so size() is 0 and not a
        // NullPointerException.
        return ids == null ? new Vector() : ids;
    }

    static City city(int side) {
        return Board.cityById(((Short) ids(Board.citiesBySide, side).firstElement()).shortValue());
    }

    /** A new unit put on the board, as the game places produced units. */
    static Entity place(int side, int x, int y, int type) {
        Entity unit = new Entity((byte) side, (short) x, (short) y, (byte) type, (byte) 1, (short) 0);
        Board.placeUnit(unit, -1);
        return unit;
    }

    /** The keypad key that steps by (dx, dy). */
    static int stepKey(int dx, int dy) {
        // KEY_NUM1..KEY_NUM9 are consecutive codes laid out 3 by 3 around KEY_NUM5. (-1, -1) gives
        // KEY_NUM1 and (1, 1) gives KEY_NUM9.
        return Canvas.KEY_NUM5 + dx + 3 * dy;
    }
}
