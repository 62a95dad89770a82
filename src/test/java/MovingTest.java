import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: the second test relies on the first one's leader having spent its moves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovingTest extends Steps {

    @BeforeClass
    public static void freeGame() throws Exception {
        FreeGame.start();
    }

    @Test
    public void cursorViewAndALeaderStep() {
        int viewX = Board.viewX;
        FreeGame.key(-4);
        // -4 moves the view one column east, wrapping at the board edge.
        assertEquals(Board.wrapCoord(viewX + 1, Board.boardWidth), Board.viewX);
        City city = FreeGame.city(Board.playerSide);
        FreeGame.key(-6);
        assertEquals(city.id, Board.selectedCityId);
        assertCentre(city);
        FreeGame.key(Canvas.KEY_POUND);
        // # switches the tile size from 16 to 24 and back, and the view stays centred on the city
        // both times.
        assertEquals(24, Board.tileSize);
        assertCentre(city);
        FreeGame.key(Canvas.KEY_POUND);
        assertEquals(16, Board.tileSize);
        FreeGame.key(-7);
        assertEquals(1, Board.cursorMode);
        Entity leader = Board.unitAt(Board.focusId);
        // out of the city onto forest: two moves' worth for a one-move leader
        int d = outOfCity();
        int[] to = step(city, d);
        // The target cell is set to 44 so that the move cost does not depend on the generated map.
        Board.terrain[to[0]][to[1]] = 44;
        move(leader, d);
        assertAt(leader, to);
        // The cost is taken in full, which leaves moves below zero.
        assertEquals(-9, leader.moves);
        assertTrue(city.garrison.isEmpty());
    }

    @Test
    public void shoreKeepsLandAndSeaApartButCarriersTakeAndLandUnits() {
        // the first test's leader has no moves left: the menu is open
        TestGame.press(-7);
        // land with free water in directions d and d + 1
        int[] land = nearest((x, y, d) -> free(new int[]{x, y}, true) && free(step(x, y, d), false) && free(step(x, y, (d + 1) % 8), false));
        // The reverse of d, from the sea cell back to the land cell. For example, d = 2 gives 6.
        int ashore = (land[2] + 4) % 8;
        int[] sea = step(land[0], land[1], land[2]);
        Entity galley = FreeGame.place(Board.playerSide, sea[0], sea[1], 20);
        move(galley, ashore);
        // The galley is refused onto land.
        assertAt(galley, sea);
        Entity warrior = FreeGame.place(Board.playerSide, land[0], land[1], 3);
        move(warrior, (land[2] + 1) % 8);
        // The warrior is refused onto water where no ship waits.
        assertAt(warrior, land);
        // aboard
        move(warrior, land[2]);
        assertEquals(6, warrior.status);
        assertTrue(galley.cargo.contains(new Short(warrior.id)));
        // A new turn gives the galley and the warrior moves again for the unload.
        FreeGame.endTurn();
        FreeGame.answerAll();
        // unload (216): tick the warrior, OK; both share the galley's cell
        order(galley, 216);
        TestGame.press(-5);
        TestGame.press(-6);
        assertEquals(1, warrior.status);
        assertAt(warrior, sea);
        assertTrue(galley.cargo.isEmpty());
        // A negative owner marks a stack, here the galley and the warrior together.
        assertTrue(Board.cellOwners[sea[0]][sea[1]] < 0);
        // ashore again, which ends its moves and leaves the galley alone on its cell
        move(warrior, ashore);
        assertAt(warrior, land);
        assertEquals(0, warrior.moves);
        // Once the warrior leaves, the cell's owner is the galley's own id again, not a stack.
        assertEquals(galley.id, Board.cellOwners[sea[0]][sea[1]]);
    }
}
