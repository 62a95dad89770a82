/*
 * Fights on a free-game board started once and shared by all tests. emptyLandNextTo finds a free
 * land cell around a point, FreeGame.place puts units there, and playerMoves or Board.moveUnit
 * steps one unit onto another. The tests cover an animated fight of the player's unit, a computer
 * side's attack settled at once that removes a whole stack, and the capture of an enemy city whose
 * garrison was moved out. Units placed by one test stay on the board for the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {

    @BeforeClass
    public static void startGame() throws Exception {
        FreeGame.start();
    }

    /**
     * Sides in activeSides order; FreeGameTest finds the player at index 0.
     */
    static byte side(int index) {
        return ((Byte) Board.activeSides.elementAt(index)).byteValue();
    }

    /** {dx, dy, x, y} of an empty land cell next to (x, y), flat: with no defence bonus; or null. */
    static int[] emptyLandNextTo(int x, int y, boolean flat) {
        // Directions are tried 0 to 7 and the first match is returned; the offset lets a caller
        // step there by key, the wrapped coordinates let it address the cell. A cell owner of 0
        // counts as empty, and flat also asks for terrain column 1 to be 0.
        for (int dir = 0; dir < 8; dir++) {
            int cx = Board.wrapCoord(x + Map.dirOffsets[0][dir], Board.boardWidth);
            int cy = Board.wrapCoord(y + Map.dirOffsets[1][dir], Board.boardHeight);
            if (Board.isLand(cx, cy) && Board.cellOwners[cx][cy] == 0 && (!flat || Map.terrainTypes[Board.terrain[cx][cy]][1] == 0)) {
                return new int[]{Map.dirOffsets[0][dir], Map.dirOffsets[1][dir], cx, cy};
            }
        }
        return null;
    }

    /** The unit takes the focus in unit mode (right soft key: next unit), then steps by (dx, dy). */
    static void playerMoves(Entity unit, int dx, int dy) {
        FreeGame.answerAll();
        // Up to nine presses of next unit; if the focus never reaches the unit, the step moves
        // whichever unit holds it.
        for (int i = 0; i < 9 && Board.focusId != unit.id; i++) {
            FreeGame.key(-7);
        }
        FreeGame.key(FreeGame.stepKey(dx, dy));
    }

    @Test
    public void aFightThePlayerSeesIsAnimatedUntilOneSideFalls() {
        City city = FreeGame.city(Board.playerSide);
        int[] at = emptyLandNextTo(city.x, city.y, false);
        Entity mine = FreeGame.place(Board.playerSide, at[2], at[3], 3);
        int[] to = emptyLandNextTo(at[2], at[3], false);
        Entity enemy = FreeGame.place(side(1), to[2], to[3], 3);
        playerMoves(mine, to[0], to[1]);
        assertTrue(Board.animating);
        // Idle frames, at most 200, until the fight animation ends.
        for (int i = 0; i < 200 && Board.animating; i++) {
            TestGame.press(0);
        }
        Entity survivor = Board.unitAt(mine.id) != null ? mine : enemy;
        assertNull(Board.unitAt((survivor == mine ? enemy : mine).id));
        // The winner, whichever it was, gains one point of experience.
        assertEquals(1, survivor.experience);
    }

    @Test
    public void anUnseenAttackIsSettledAtOnceAndTakesTheWholeStack() {
        // a flat cell with an empty land cell next to it
        int[] at = null;
        // Cells are scanned column by column: x is cell / boardHeight and y is cell % boardHeight,
        // so with a height of 20, cell 45 is (2, 5). The scan goes on until a flat cell is found
        // that also has a free land neighbour.
        for (int cell = 0; at == null || emptyLandNextTo(at[2], at[3], false) == null; cell++) {
            at = emptyLandNextTo(cell / Board.boardHeight, cell % Board.boardHeight, true);
        }
        Entity[] stack = new Entity[3];
        for (int i = 0; i < 3; i++) {
            stack[i] = FreeGame.place(side(2), at[2], at[3], 3);
        }
        // One weakened unit in the stack.
        stack[2].strength = 1;
        int[] from = emptyLandNextTo(at[2], at[3], false);
        Entity attacker = FreeGame.place(side(3), from[2], from[3], 17);
        // the computer sides' step
        assertEquals(2, Board.moveUnit(attacker, -from[0], -from[1], true));
        assertFalse(Board.animating);
        for (int i = 0; i < 3; i++) {
            assertNull(Board.unitAt(stack[i].id));
        }
        // With the whole stack gone, the cell has no owner again.
        assertEquals(0, Board.cellOwners[at[2]][at[3]]);
        assertEquals(1, attacker.experience);
    }

    @Test
    public void thePlayerTakesAnEmptyEnemyCity() {
        City city = FreeGame.city(side(1));
        int width = city.size;
        int[] out = emptyLandNextTo(city.x, city.y, false);
        // Each pass moves the first garrison unit out to the same cell, up to nine times, until
        // the garrison is empty.
        for (int i = 0; i < 9 && city.garrison.size() > 0; i++) {
            Entity unit = Board.unitAt(((Short) city.garrison.firstElement()).shortValue());
            Board.moveUnit(unit, out[0], out[1], false);
        }
        // Asked again after the garrison moved, as the cell out is now occupied and another free
        // neighbour is returned.
        int[] at = emptyLandNextTo(city.x, city.y, false);
        Entity mine = FreeGame.place(Board.playerSide, at[2], at[3], 3);
        // The negated offset steps from the neighbour back onto the city.
        playerMoves(mine, -at[0], -at[1]);
        assertEquals(Board.playerSide, city.side);
        assertTrue(FreeGame.ids(Board.citiesBySide, Board.playerSide).contains(new Short(city.id)));
        // Capture halves the size with a shift, so a size of 5 becomes 2.
        assertEquals(width >> 1, city.size);
        assertTrue(city.garrison.contains(new Short(mine.id)));
        assertEquals(FreeGame.shown(0, 158), FreeGame.answerAll());
    }
}
