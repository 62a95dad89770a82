/*
 * Starts the MIDlet and checks that it comes up in screen state 3, with the main menu list (style
 * 30) open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsAtTheMainMenu() throws Exception {
        TestGame.start();
        assertEquals(3, Settings.screenState);
        assertTrue(Game.dialog instanceof OptionListWidget);
        assertEquals(30, Game.dialog.style);
    }
}
