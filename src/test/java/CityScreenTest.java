/*
 * Drives one city's screen by key presses in a free game. startGame picks a land cell of the
 * player's first city's 3x3 grid other than the centre; openCity and choose walk the dialogs; the
 * tests then order a building and a unit, or pull a building down, and end turns to check the
 * city's grid, counts and production. The static city, gx and gy are shared by both tests, which
 * run on one game started once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CityScreenTest {

    /**
     * The player's first city, taken once in startGame and reused by every test.
     */
    static City city;
    /**
     * Column (0 to 2) of the chosen grid cell, counted from the cell north-west of the city.
     */
    static int gx;
    static int gy;

    @BeforeClass
    public static void startGame() throws Exception {
        FreeGame.start();
        city = FreeGame.city(Board.playerSide);
        // a land cell of the 3x3 grid other than the centre
        for (int cell = 0; cell < 9; cell++) {
            if (cell != 4 && Board.isLand(Board.wrapCoord(city.x - 1 + cell % 3, Board.boardWidth),
                    Board.wrapCoord(city.y - 1 + cell / 3, Board.boardHeight))) {
                gx = cell % 3;
                gy = cell / 3;
            }
        }
    }

    /** Next city (left soft key), then fire on it. */
    static void openCity() {
        FreeGame.answerAll();
        FreeGame.key(-6);
        FreeGame.key(-5);
        assertEquals(40, Game.dialog.style);
    }

    /** Moves down to the row and chooses it. */
    static void choose(int row) {
        // At most 11 presses down; if the row is never selected, fire lands on whatever row is
        // selected then.
        for (int i = 0; i < 11 && Game.list.selectedIndex != row; i++) {
            TestGame.press(-2);
        }
        TestGame.press(-5);
    }

    @Test
    public void aBuildingAndAUnitOrderedInTheCityAreFinished() {
        openCity();
        int funds = ShapeDrawer.fundsBySide[Board.playerSide];
        // Rows 1 to 9 follow the grid cells in the order of the startGame loop, so cell (2, 1) is
        // row 6.
        choose(1 + gx + 3 * gy);
        assertEquals(41, Game.dialog.style);
        // The building type is read from the first offered item's argument, less 100.
        short building = (short) (((Short) Game.list.itemArgs[0][0]).shortValue() - 100);
        choose(0);
        assertEquals(building, city.grid[gx][gy]);
        // The price is column 6 of the building's row times 10, taken from the side's funds at
        // once.
        assertEquals(funds - ShapeDrawer.buildingTypes[building][6] * 10, ShapeDrawer.fundsBySide[Board.playerSide]);
        choose(10);
        assertEquals(43, Game.dialog.style);
        // As for the building, the unit type is the first item's argument, here less 66.
        byte type = (byte) (((Short) Game.list.itemArgs[0][0]).shortValue() - 66);
        choose(0);
        assertEquals(type, city.productionType);
        TestGame.press(-7);
        assertNull(Game.dialog);
        String shown = "";
        // Four turns, keeping every dialog title shown on the way for the check below.
        for (int turn = 0; turn < 4; turn++) {
            FreeGame.endTurn();
            shown += FreeGame.answerAll();
        }
        assertEquals(-1, city.siteX);
        assertEquals(1, city.buildingCounts[building]);
        assertEquals(-1, city.productionType);
        // The produced unit is the last id in the player's unit list.
        Entity unit = Board.unitAt(((Short) FreeGame.ids(Board.unitsBySide, Board.playerSide).lastElement()).shortValue());
        assertEquals(type, unit.type);
        assertEquals(city.id, unit.homeId);
        // message 180, and its answer opens the city
        assertTrue(shown.contains(FreeGame.shown(19, 137) + FreeGame.shown(40, 137)));
    }

    @Test
    public void aBuildingPulledDownLeavesAnEmptyCell() {
        // An existing building in the cell makes choosing it open the pull-down dialog (style 42)
        // instead of the building list.
        city.grid[gx][gy] = 12;
        openCity();
        choose(1 + gx + 3 * gy);
        assertEquals(42, Game.dialog.style);
        TestGame.press(-5);
        TestGame.press(-7);
        String shown = "";
        // Two turns are enough here for the cell to be cleared and the site released.
        for (int turn = 0; turn < 2; turn++) {
            FreeGame.endTurn();
            shown += FreeGame.answerAll();
        }
        assertEquals(-1, city.grid[gx][gy]);
        assertEquals(-1, city.siteX);
        assertTrue(shown.contains(FreeGame.shown(19, 137)));
    }
}
