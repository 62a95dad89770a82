import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {

    /**
     * Gives -1 when no dialog is open, so a missing dialog fails the style check instead of
     * throwing.
     */
    static int style() {
        return Game.dialog == null ? -1 : Game.dialog.style;
    }

    /** The title of the open dialog is text id. */
    static void titled(int id) {
        assertArrayEquals(DataUtil.loadBytes((short) id), Game.dialog.titleText);
    }

    @Test
    public void theGameMenuItemsDoTheirWork() throws Exception {
        TestGame.start();
        SaveLoadTest.newGame();
        TestGame.press(Canvas.KEY_NUM0);
        // The empty frame after key 0 lets the game menu (style 4) open.
        TestGame.press(0);
        assertEquals(4, style());
        // 316: the computer sides play, then the next turn
        TestGame.press(-5);
        // sceneState is 1 while the computer sides play; finishTurn steps at most 5000 frames of
        // it.
        assertEquals(1, Game.sceneState);
        TestGame.finishTurn(5000);
        assertEquals(0, Game.sceneState);
        assertEquals(2, Board.turnCounter);
        // At most 20 fires, enough to clear the messages the new turn shows.
        for (int i = 0; i < 20 && Game.dialog != null; i++) {
            TestGame.press(-5);
        }
        // 230 the three save slots, 231 the saved games
        SaveLoadTest.pick(1);
        assertEquals(22, style());
        // The save list always offers three slots.
        assertEquals(3, Game.list.itemIds.length);
        TestGame.press(-5);
        assertNull(Game.dialog);
        SaveLoadTest.pick(2);
        assertEquals(23, style());
        // The first saved game shows turn 2, the turn just reached.
        assertEquals(Integer.valueOf(2), Game.list.itemArgs[0][0]);
        TestGame.press(-7);
        // 232 objectives, 233 options, 234 statistics
        SaveLoadTest.pick(3);
        titled(153);
        TestGame.press(-5);
        SaveLoadTest.pick(4);
        assertEquals(20, style());
        TestGame.press(-7);
        SaveLoadTest.pick(5);
        assertEquals(24, style());
        titled(148);
        TestGame.press(-5);
        // 236 restarts the free game at turn 1
        SaveLoadTest.pick(7);
        assertNull(Game.dialog);
        assertEquals(1, Board.turnCounter);
        // 235: no stays in the game, yes goes to the main menu
        SaveLoadTest.pick(6);
        assertEquals(18, style());
        TestGame.press(-7);
        assertEquals(1, Game.screenMode);
        SaveLoadTest.pick(6);
        TestGame.press(-5);
        assertEquals(0, Game.screenMode);
        // Style 30 is the same list that the MIDlet starts on.
        assertEquals(30, style());
    }
}
