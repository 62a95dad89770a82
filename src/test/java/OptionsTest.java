import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest {

    /** The options list from the in-game menu; every row ticked over, then OK or back. */
    static void flipAll(int key) {
        SaveLoadTest.pick(4);
        assertEquals(20, Game.dialog.style);
        // On each row, fire ticks it over and down moves on; seven rows cover options 0 to 6.
        for (int row = 0; row < 7; row++) {
            TestGame.press(-5);
            TestGame.press(-2);
        }
        TestGame.press(key);
    }

    /** The board's bottom-left corner, where the minimap and its white frame are drawn. */
    static int[] corner() throws Exception {
        // The private static buffer is read by reflection.
        Field field = Game.class.getDeclaredField("buffer");
        field.setAccessible(true);
        // A block 52 pixels wide and 36 high, starting 48 pixels above the bottom of the screen.
        int[] pixels = new int[52 * 36];
        // A forced redraw and one frame, so the buffer shows the current options.
        Board.redraw = true;
        TestGame.press(0);
        ((Image) field.get(null)).getRGB(pixels, 0, 52, 0, Board.screenHeight - 48, 52, 36);
        return pixels;
    }

    /** The effects of options 0-6 when all but option 4 are on, or all but option 4 are off. */
    static void check(boolean on) throws Exception {
        assertEquals(on, Board.showLabels);
        assertEquals(on, SoundPlayer.sfxOn);
        assertEquals(on, SoundPlayer.musicOn);
        // animation: a move slides over the tile, or starts at its end
        Entity leader = Board.unitAt(((Short) ((Vector) Board.unitsBySide.get(Board.playerKey)).firstElement()).shortValue());
        int d = 0, x, y;
        // The first direction to an empty land cell; a move onto water or an owned cell would give
        // another result.
        while (!Board.isLand(x = Board.wrapCoord(leader.x + Map.dirOffsets[0][d], Board.boardWidth),
                y = Board.wrapCoord(leader.y + Map.dirOffsets[1][d], Board.boardHeight)) || Board.cellOwners[x][y] != 0) {
            d++;
        }
        // Moves are topped up so the step is not refused for lack of them.
        leader.moves = 9;
        assertEquals(3, Board.moveUnit(leader, Map.dirOffsets[0][d], Map.dirOffsets[1][d], false));
        // With animation the slide starts at 1; without it, it starts one pixel from the end, for
        // example 15 at tile size 16.
        assertEquals(on ? 1 : Board.tileSize - 1, Board.moveStep);
        // option 4 off: the last unit's move opens the menu
        for (int i = 0; i < 30 && Board.moveStep != 0; i++) {
            TestGame.press(0);
        }
        TestGame.press(0);
        assertEquals(on, Game.dialog != null && Game.dialog.style == 4);
        TestGame.press(-7);
        // autosave on the tenth turn, into record 5 of the option store
        Board.turnCounter = 9;
        SaveLoadTest.endTurn();
        RecordStore store = RecordStore.openRecordStore("option", false);
        // In MIDP, getRecord returns null for a record that holds no data, so null means no
        // autosave was written.
        assertEquals(on, store.getRecord(5) != null);
        store.closeRecordStore();
    }

    @Test
    public void theOptionsTakeEffectAndAreKept() throws Exception {
        TestGame.start();
        SaveLoadTest.newGame();
        // Cloned, because flipAll changes toggles in place.
        boolean[] defaults = Settings.toggles.clone();
        int[] minimap = corner();
        // back keeps the options as they were
        flipAll(-7);
        assertArrayEquals(defaults, Settings.toggles);
        flipAll(-6);
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 4, Settings.toggles[i]);
        }
        int[] none = corner();
        // With the options off, the minimap corner must look different.
        assertFalse(java.util.Arrays.equals(minimap, none));
        check(false);
        // the stored options come back in a new run
        System.arraycopy(defaults, 0, Settings.toggles, 0, 7);
        SaveManager.loadOptions();
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 4, Settings.toggles[i]);
        }
        flipAll(-6);
        // A second flip restores the defaults, which are all on except option 4.
        assertArrayEquals(defaults, Settings.toggles);
        assertFalse(java.util.Arrays.equals(none, corner()));
        check(true);
    }
}
