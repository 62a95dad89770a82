/*
 * Exercises the terrain-info dialog's hidden commands on campaign level one. terrainInfo opens the
 * dialog one cell east of the capital, command presses key 7 seven times and then one command key,
 * and the tests check what each key changes: funds and score, research, units, cell flags, a
 * memory readout and the level. Both tests share the game levelOne starts once, and the first test
 * leaves it at level 4.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The terrain-info dialog's hidden commands: key 7 seven times, then one command key. */
public class HiddenCommandsTest {

    @BeforeClass
    public static void levelOne() throws Exception {
        TestGame.start();
        CampaignTest.level(313, 1);
    }

    /** Cursor mode, the view one cell east of the capital, fire: terrain info (title 133). */
    static void terrainInfo() {
        FreeGame.answerAll();
        // The star key puts the board in cursor mode, so fire opens terrain info instead of acting
        // on a unit.
        FreeGame.key(Canvas.KEY_STAR);
        City capital = FreeGame.city(Board.playerSide);
        Board.centerOn(capital.x + 1, capital.y);
        FreeGame.key(-5);
        assertSame(DataUtil.loadBytes((short) 133), Game.dialog.titleText);
    }

    static void command(int key) {
        // Exactly seven presses of 7 arm the dialog; the next key is taken as the command.
        for (int i = 0; i < 7; i++) {
            TestGame.press(Canvas.KEY_NUM7);
        }
        TestGame.press(key);
    }

    @Test
    public void commandsOfTheTerrainDialog() throws Exception {
        terrainInfo();
        byte side = Board.playerSide;
        command(Canvas.KEY_NUM4);
        assertEquals(100000, ShapeDrawer.fundsBySide[side]);
        assertEquals(100000, Board.unitScores[side]);
        command(Canvas.KEY_NUM6);
        assertEquals(10000, Board.researchPoints[side]);
        int units = FreeGame.ids(Board.unitsBySide, side).size();
        command(Canvas.KEY_NUM3);
        assertEquals(units + 1, FreeGame.ids(Board.unitsBySide, side).size());
        command(Canvas.KEY_NUM1);
        // Key 1 sets flag bit 2 even on the bottom-right corner cell.
        assertTrue(DataUtil.hasBit(Board.cellFlags[Board.boardWidth - 1][Board.boardHeight - 1], (byte) 2));
        // the memory readout: total%free%[units%]cities of all sides
        int all = 0, cities = 0;
        // Totals over all active sides, as the readout counts every side.
        for (Object other : Board.activeSides) {
            all += FreeGame.ids(Board.unitsBySide, (Byte) other).size();
            cities += FreeGame.ids(Board.citiesBySide, (Byte) other).size();
        }
        command(Canvas.KEY_NUM7);
        Field text = DebugInfoWidget.class.getDeclaredField("infoBytes");
        text.setAccessible(true);
        assertTrue(new String((byte[]) text.get(Game.dialog)).matches("\\d+%\\d+%\\[" + all + "%\\]" + cities));
        // next level: 2, and from there past the continuation stage 3 to 4
        command(Canvas.KEY_NUM2);
        assertEquals(2, Board.levelIndex);
        assertEquals(31, Game.dialog.style);
        terrainInfo();
        // From level 2, the next-level command skips the continuation stage 3.
        command(Canvas.KEY_NUM2);
        assertEquals(4, Board.levelIndex);
    }

    @Test
    public void aWrongKeyOrAnotherDialogDisarms() {
        terrainInfo();
        // Funds set to 5 so any command that ran would show up as a change.
        int funds = ShapeDrawer.fundsBySide[Board.playerSide] = 5;
        // One 7 short of arming, so the 4 below is a wrong key; the following 7 and 4 show the
        // count started over instead of completing the sequence.
        for (int i = 0; i < 6; i++) {
            TestGame.press(Canvas.KEY_NUM7);
        }
        // the sequence starts again after a wrong key
        TestGame.press(Canvas.KEY_NUM4);
        TestGame.press(Canvas.KEY_NUM7);
        TestGame.press(Canvas.KEY_NUM4);
        assertEquals(funds, ShapeDrawer.fundsBySide[Board.playerSide]);
        // the same keys on the objectives (title 153) do nothing
        TestGame.press(-5);
        FreeGame.key(Canvas.KEY_NUM0);
        TestGame.press(0);
        Steps.choose(232);
        command(Canvas.KEY_NUM4);
        assertEquals(funds, ShapeDrawer.fundsBySide[Board.playerSide]);
    }
}
