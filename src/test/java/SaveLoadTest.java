import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest {

    @BeforeClass
    public static void start() throws Exception {
        TestGame.start();
    }

    /** From the main menu (left at the free game row) or a game: a new free game. */
    static void newGame() {
        // screenMode 0 is the main menu. From a game, row 6 and then fire lead back to it.
        if (Game.screenMode != 0) {
            pick(6);
            TestGame.press(-5);
        }
        TestGame.press(-5);
    }

    /** Key 0 opens the in-game menu (once the board is drawn); the row is chosen with down and fire. */
    static void pick(int row) {
        // The empty frame before key 0 lets the board draw; the one after lets the menu open.
        TestGame.press(0);
        TestGame.press(Canvas.KEY_NUM0);
        TestGame.press(0);
        choose(row);
    }

    static void choose(int row) {
        for (int i = 0; i < row; i++) {
            TestGame.press(-2);
        }
        TestGame.press(-5);
    }

    static void endTurn() {
        pick(0);
        TestGame.finishTurn(5000);
        for (int i = 0; i < 20 && Game.dialog != null; i++) {
            TestGame.press(-5);
        }
    }

    static OptionListWidget loadList() {
        pick(2);
        return (OptionListWidget) Game.dialog;
    }

    /** Every field the game keeps, cities and units by id, stacks by their members. */
    static String state() throws Exception {
        // deepToString compares nested arrays by their contents.
        StringBuilder b = new StringBuilder(Arrays.deepToString(new Object[]{Board.turnCounter, Board.playerSide, Board.activeSides,
                Board.unitScores, ShapeDrawer.fundsBySide, Board.unitHalfScores, SaveManager.sideReserves, ShapeDrawer.unitTypeOwners,
                ShapeDrawer.buildingOwners, Map.sideKinds, SaveManager.researchCounts, ShapeDrawer.researchKinds, Board.researchTargets, Board.researchPoints,
                Map.sideStats, ShapeDrawer.bannedUnitTypes, ShapeDrawer.bannedBuildings, Board.cellFlags}));
        for (int x = 0; x < Board.boardWidth; x++) {
            for (int y = 0; y < Board.boardHeight; y++) {
                short id = Board.cellOwners[x][y];
                // A negative owner is a stack and is written as its members.
                b.append(id < 0 ? Board.stackedGroups.get(new Short(id)) : (Object) id);
            }
        }
        // The TreeMap sorts by id, so the order never depends on hashing.
        for (Object o : new TreeMap<Object, Object>(Board.cellsById).values()) {
            b.append('\n');
            // Only the class's own declared fields are compared, not inherited ones.
            for (Field f : o.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    b.append(f.getName()).append(Arrays.deepToString(new Object[]{f.get(o)}));
                }
            }
        }
        return b.toString();
    }

    @Test
    public void aSavedGameLoadsBackFieldByField() throws Exception {
        newGame();
        City city = Board.cityById(((Short) ((Vector) Board.citiesBySide.get(Board.playerKey)).firstElement()).shortValue());
        // the city screen: a unit in production (row 10), a building on a land cell of the grid
        Board.selectedCityId = city.id;
        TestGame.game.focusChanged();
        int cell = 1;
        // Cells 1 to 9 are the 3 by 3 grid around the city, and cell 5 is the city itself. For
        // example, cell 6 is (x + 1, y), since (6 - 1) % 3 = 2 and (6 - 1) / 3 = 1.
        while (cell == 5 || !Board.isLand(Board.wrapCoord(city.x - 1 + (cell - 1) % 3, Board.boardWidth),
                Board.wrapCoord(city.y - 1 + (cell - 1) / 3, Board.boardHeight))) {
            cell++;
        }
        choose(cell);
        TestGame.press(-5);
        // From row cell, 10 - cell more downs reach row 10.
        choose(10 - cell);
        TestGame.press(-5);
        TestGame.press(-7);
        assertTrue(city.productionType >= 0 && city.siteWork > 0);
        // until the building stands: the city's yields were counted before it did
        for (int turn = 0; turn < 9 && city.siteWork > 0; turn++) {
            endTurn();
        }
        // a stack, and a galley with a warrior that boarded it
        int x = 1, y = 1;
        // Land at (x, y), water to the east and land to the south, all three empty. x runs from 1
        // to 40 and then back to 1 with y one further; x + 1 and y + 1 are not wrapped.
        while (!Board.isLand(x, y) || Board.isLand(x + 1, y) || !Board.isLand(x, y + 1)
                || (Board.cellOwners[x][y] | Board.cellOwners[x + 1][y] | Board.cellOwners[x][y + 1]) != 0) {
            x = x % 40 + 1;
            y += x == 1 ? 1 : 0;
        }
        // The galley goes on the water cell; the warrior then steps east onto it.
        Board.placeUnit(new Entity(Board.playerSide, (short) (x + 1), (short) y, (byte) 20, (byte) 1, city.id), -1);
        Entity warrior = new Entity(Board.playerSide, (short) x, (short) y, (byte) 3, (byte) 1, city.id);
        Board.placeUnit(warrior, -1);
        Board.moveUnit(warrior, 1, 0, false);
        for (int i = 0; i < 2; i++) {
            // Types 3 and 4 placed on one cell make it a stack, with a negative owner.
            Board.placeUnit(new Entity(Board.playerSide, (short) x, (short) (y + 1), (byte) (3 + i), (byte) 1, city.id), -1);
        }
        assertEquals(6, warrior.status);
        assertTrue(Board.cellOwners[x][y + 1] < 0);
        // the boarding's slide, and the menu that may follow it
        for (int i = 0; i < 40 && (Board.moveStep != 0 || Game.dialog != null || Game.openMenu); i++) {
            TestGame.press(Game.dialog == null ? 0 : -7);
        }
        pick(1);
        // One row down: the second slot.
        choose(1);
        String saved = state();
        // Boxed, to compare with the list's item argument.
        Integer turn = Integer.valueOf(Board.turnCounter);
        // a new game, back to the main menu, and the slot loaded from there
        newGame();
        // Makes sure that the final equality is not trivial.
        assertNotEquals(saved, state());
        pick(6);
        TestGame.press(-5);
        choose(5);
        OptionListWidget list = (OptionListWidget) Game.dialog;
        assertEquals(23, list.style);
        assertEquals(281, list.itemIds[0]);
        assertEquals(turn, list.itemArgs[0][0]);
        TestGame.press(-5);
        assertEquals(1, Game.screenMode);
        assertEquals(saved, state());
    }

    @Test
    public void aCampaignLevelLoadsWithItsGoals() throws Exception {
        if (Game.screenMode != 0) {
            pick(6);
            TestGame.press(-5);
        }
        // the first campaign, its briefing, one turn, saved in slot 2
        choose(3);
        TestGame.press(-5);
        endTurn();
        pick(1);
        choose(1);
        // The goals, defeat conditions and level index are added, since state() leaves them out.
        String saved = state() + Board.goalConditions + Board.defeatConditions + Board.levelIndex;
        newGame();
        loadList();
        TestGame.press(-5);
        assertEquals(saved, state() + Board.goalConditions + Board.defeatConditions + Board.levelIndex);
    }

    @Test
    public void theTenthTurnIsSavedInSlotFour() throws Exception {
        newGame();
        Board.turnCounter = 9;
        endTurn();
        // The second end of turn moves on to turn 11, so loading must set the counter back to 10.
        endTurn();
        OptionListWidget list = loadList();
        // The autosave is the last row of the load list.
        int row = list.itemIds.length - 1;
        // The autosave's argument is text, not the turn number.
        assertEquals("10 (auto)", list.itemArgs[row][0]);
        choose(row);
        assertEquals(10, Board.turnCounter);
    }
}
