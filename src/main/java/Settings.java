import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The options, the free game's choices, the front-end screen number and the backdrop of dialogs
 * shown outside a game.
 */
final class Settings {

    /**
     * 0 city names, 1 sound effects, 2 music, 3 animation, 4 keep the cursor when no unit can move
     * (off opens the turn menu), 5 minimap, 6 autosave every tenth turn. SaveManager keeps them.
     */
    static final boolean[] toggles = {true, true, true, true, false, true, true};
    /** Added to the computer sides' kinds, 0..2. */
    static byte difficulty = 1;
    /** The number of sides of a free game. */
    static byte freeGameSides = 4;
    /** Game's screen number; 4 is the level start. */
    static byte screenState;

    /** Opens the options as a checkable list (style 20); cancelling keeps them as they were. */
    static void openSettings() {
        // The seven labels match the seven toggles row by row.
        Game.openTable((byte) 20, true, null, new short[]{219, 220, 221, 222, 223, 224, 225}, null, null, null, (short) 233, (byte) 2);
        // The list starts with the current options checked, so cancelling leaves them as they
        // were.
        System.arraycopy(toggles, 0, Game.list.checkedStates, 0, toggles.length);
    }

    /** Takes the options from the list's answer, "true;false;...;", and stores them. */
    static void applySettings(BaseWidget event) {
        for (int i = 0; i < toggles.length; i++) {
            // Fields count from 1. Anything but "true" turns an option off.
            toggles[i] = "true".equals(DataUtil.pickField((String) event.result, i + 1));
        }
        SaveManager.saveOptions();
    }

    /**
     * Turns the row picked in the load list into its save slot. The list shows the used ones of
     * records 2 to 5 of the option store, which hold slots 1 to 4.
     */
    static byte slotOfLoadRow(Object result) {
        int row = Integer.parseInt((String) result);
        byte slot = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SaveManager.OPTION_STORE, false);
            // Each used record (first byte not 111) takes one step off row, and slot ends on the
            // one the row picked. If the row is past the used slots, the last used slot is
            // returned; with none used, 0.
            for (int i = 0; i <= 3 && row >= 0; i++) {
                byte[] record = store.getRecord(i + 2);
                if (record != null && record[0] != 111) {
                    slot = (byte) (i + 1);
                    row--;
                }
            }
        } catch (Exception e) {}
        try {
            // store is still null when the open failed; that exception is swallowed too.
            store.closeRecordStore();
        } catch (Exception e) {}
        return slot;
    }

    /** The map of level Board.levelIndex: the first byte of its mission file. */
    static byte levelMap() {
        // If the file cannot be read, the level index itself is used as the map.
        byte map = Board.levelIndex;
        DataInputStream stream = null;
        try {
            stream = DataUtil.openDataStream("/dat/m", Board.levelIndex);
            map = stream.readByte();
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
        return map;
    }

    /** Clears the screen behind a dialog shown outside a game. */
    static void drawBackground(Graphics g) {
        g.setClip(0, 0, Board.screenWidth, Board.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Board.screenWidth, Board.screenHeight);
    }

    /** At the level start: a preview of the level's map, two pixels a cell, centred at the top. */
    static void drawMapPreview(Graphics g) {
        // Subtraction binds before >>. For example, a 176 pixel screen and 40 cells give (176 -
        // 80) / 2 = 48.
        int left = Board.screenWidth - Board.boardWidth * 2 >> 1;
        for (int x = 0; x < Board.boardWidth; x++) {
            for (int y = 0; y < Board.boardHeight; y++) {
                g.setColor(Board.isLand(x, y) ? ConstantsTable.COLOR_GREEN : ConstantsTable.COLOR_SKY_BLUE);
                g.fillRect(left + x * 2, 4 + y * 2, 2, 2);
            }
        }
    }
}
