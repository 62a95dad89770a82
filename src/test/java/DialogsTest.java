/*
 * Runs the dialogs from the main menu, in name order because each test starts on the screen the
 * previous one left. a_ picks a difficulty on the menu list, b_ opens a long text and scrolls it,
 * returning to the main menu (style 30), and c_ starts a free game with fire and reads the
 * terrain-info dialog's text through reflection. Extending Steps gives the outOfCity and step
 * helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogsTest extends Steps {

    @BeforeClass
    public static void mainMenu() throws Exception {
        TestGame.start();
    }

    @Test
    public void a_listRowsWrapRoundAndAnswerTheChosenOne() {
        // up from the first row wraps to the last; six ups reach "Difficulty: 2"
        for (int i = 0; i < 6; i++) {
            TestGame.press(-1);
        }
        TestGame.press(-5);
        assertEquals(2, Settings.difficulty);
        assertEquals(2, Game.list.selectedIndex);
        // The row's text is built from its id and arguments, so it shows the next setting.
        assertEquals("Difficulty: 3", new String(DataUtil.formatText(Game.list.itemIds[2], Game.list.itemArgs[2])));
    }

    @Test
    public void b_longTextWrapsAndScrollsToItsLastLine() {
        byte[] text = new byte[0];
        // Texts 9 to 32 joined, long enough for the dialog to need scrolling.
        for (int id = 9; id < 33; id++) {
            text = DataUtil.concat(text, DataUtil.loadBytes((short) id));
        }
        Game.openDialog((byte) 0, null, (short) 205, new Object[]{text}, new short[]{90}, (short) 135);
        DebugInfoWidget dialog = Game.text;
        assertTrue(dialog.scrolling);
        assertEquals(DataUtil.countWrappedLines(text, dialog.charsPerLine), dialog.lineCount);
        // on the screen, the text beside the scroll bar
        assertTrue(dialog.posX >= 0 && dialog.textX + dialog.charsPerLine * 6 < dialog.posX + dialog.width - 9 && dialog.posX + dialog.width <= Board.screenWidth);
        assertTrue(dialog.posY >= 0 && dialog.posY + dialog.height <= Board.screenHeight);
        // More presses down than there are lines; the position stops at the last page, e.g. 40
        // lines with 8 visible rows stop at 32.
        for (int i = 0; i < dialog.lineCount; i++) {
            TestGame.press(-2);
        }
        assertEquals(dialog.lineCount - dialog.visibleRows, dialog.selectedIndex);
        // Key 3 moves back one page from the last.
        TestGame.press(Canvas.KEY_NUM3);
        assertEquals(dialog.lineCount - 2 * dialog.visibleRows, dialog.selectedIndex);
        TestGame.press(-5);
        // The dialog's result is the value 90 given to openDialog.
        assertEquals("90", dialog.result);
        assertEquals(30, Game.dialog.style);
    }

    @Test
    public void c_terrainInfoCarriesItsFigures() throws Exception {
        TestGame.press(-5);
        int d = outOfCity();
        int[] cell = step(FreeGame.city(Board.playerSide), d);
        byte[] terrain = Map.terrainTypes[Board.terrain[cell[0]][cell[1]]];
        FreeGame.key(FreeGame.stepKey(Map.dirOffsets[0][d], Map.dirOffsets[1][d]));
        FreeGame.key(-5);
        // infoBytes is not accessible here, so it is read by reflection.
        Field info = DebugInfoWidget.class.getDeclaredField("infoBytes");
        info.setAccessible(true);
        assertEquals("Score " + terrain[2] + ", funds " + terrain[3] + ", research " + terrain[4] + ".", new String((byte[]) info.get(Game.dialog)));
    }
}
