import static org.junit.Assert.*;

/** Cells, unit steps and menu choices for the tests of moves, orders and dialogs. */
class Steps {

    interface Fit {
        boolean at(int x, int y, int d);
    }

    /** {x, y, d} of the cell nearest to the player's city that fits with direction d. */
    static int[] nearest(Fit fit) {
        City city = FreeGame.city(Board.playerSide);
        int[] found = null;
        for (int x = 0; x < Board.boardWidth; x++) {
            for (int y = 0; y < Board.boardHeight; y++) {
                for (int d = 0; d < 8; d++) {
                    int distance = Math.abs(x - city.x) + Math.abs(y - city.y);
                    if (fit.at(x, y, d) && (found == null || distance < found[3])) {
                        found = new int[]{x, y, d, distance};
                    }
                }
            }
        }
        return found;
    }

    /** A direction from the player's city to free land. */
    static int outOfCity() {
        // Tries the lowest direction first.
        int d = 0;
        while (!free(step(FreeGame.city(Board.playerSide), d), true)) {
            d++;
        }
        return d;
    }

    static int[] step(int x, int y, int d) {
        return new int[]{Board.wrapCoord(x + Map.dirOffsets[0][d], Board.boardWidth), Board.wrapCoord(y + Map.dirOffsets[1][d], Board.boardHeight)};
    }

    static int[] step(City city, int d) {
        return step(city.x, city.y, d);
    }

    static boolean free(int[] cell, boolean land) {
        // An owner of 0 means the cell is empty.
        return Board.isLand(cell[0], cell[1]) == land && Board.cellOwners[cell[0]][cell[1]] == 0;
    }

    /** Next unit (right soft key) until this one is in focus. */
    static void focus(Entity unit) {
        // At most 9 presses; it stops once the unit is in focus in unit mode (cursorMode 1).
        for (int i = 0; i < 9 && (Board.focusId != unit.id || Board.cursorMode != 1); i++) {
            FreeGame.key(-7);
        }
    }

    /** The unit's step in direction d, and its slide. */
    static void move(Entity unit, int d) {
        focus(unit);
        FreeGame.key(FreeGame.stepKey(Map.dirOffsets[0][d], Map.dirOffsets[1][d]));
        // 30 empty frames so the slide can finish; whether the step was taken is left to the
        // caller.
        for (int i = 0; i < 30; i++) {
            TestGame.press(0);
        }
    }

    static void assertCentre(City city) {
        // The view's centre column is viewX plus half of viewCols, wrapped. For example, 11
        // columns give viewX + 5.
        assertEquals(city.x, Board.wrapCoord(Board.viewX + (Board.viewCols >> 1), Board.boardWidth));
        assertEquals(city.y, Board.wrapCoord(Board.viewY + (Board.viewRows >> 1), Board.boardHeight));
    }

    static void assertAt(Entity unit, int[] cell) {
        assertEquals(cell[0], unit.x);
        assertEquals(cell[1], unit.y);
    }

    /** Down the open list to the item with this text id, then fire. */
    static void choose(int id) {
        // At most 12 downs; the assertion then catches an item that is not in the list.
        for (int i = 0; i < 12 && Game.list.itemIds[Game.list.selectedIndex] != id; i++) {
            TestGame.press(-2);
        }
        assertEquals(id, Game.list.itemIds[Game.list.selectedIndex]);
        TestGame.press(-5);
    }

    static void order(Entity unit, int id) {
        focus(unit);
        // Fire on the focused unit opens its order list.
        FreeGame.key(-5);
        choose(id);
    }

    /** Fire on the open dialog, which has this style and title. */
    static void answer(int style, int title) {
        assertEquals(style, Game.dialog.style);
        assertSame(DataUtil.loadBytes((short) title), Game.dialog.titleText);
        TestGame.press(-5);
    }
}
