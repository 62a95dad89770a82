import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: ordersOfTheUnitMenu runs first, and both tests share the game started once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitOrdersTest extends Steps {

    @BeforeClass
    public static void freeGame() throws Exception {
        FreeGame.start();
    }

    @Test
    public void ordersOfTheUnitMenu() {
        byte side = Board.playerSide;
        Entity leader = Board.unitAt(Board.focusId);
        order(leader, 208);
        answer(0, 135);
        order(leader, 213);
        assertEquals(0, leader.moves);
        // a settler on a free spot, a worker of the first city beside it where a fort may stand
        int[] spot = nearest((x, y, d) -> free(new int[]{x, y}, true) && Map.cellScore((short) x, (short) y, side, false) > 0
                && free(step(x, y, d), true) && Map.canFortify((short) step(x, y, d)[0], (short) step(x, y, d)[1]));
        int[] beside = step(spot[0], spot[1], spot[2]);
        Entity settler = FreeGame.place(side, spot[0], spot[1], 1);
        Entity worker = new Entity(side, (short) beside[0], (short) beside[1], (byte) 2, (byte) 1, leader.homeId);
        Board.placeUnit(worker, -1);
        order(settler, 209);
        answer(12, 135);
        assertEquals(1, settler.experience);
        order(settler, 210);
        answer(0, 133);
        order(worker, 211);
        assertEquals(3, worker.status);
        // * leaves unit mode, a second * finds a unit with an order
        FreeGame.key(42);
        FreeGame.key(42);
        assertEquals(2, Board.cursorMode);
        FreeGame.key(-5);
        choose(215);
        assertEquals(1, worker.status);
        order(settler, 212);
        answer(2, 139);
        // founded where the settler stood; the new city's screen opens
        City city = Board.cityById(Board.cellOwners[spot[0]][spot[1]]);
        assertEquals(side, city.side);
        assertEquals(null, Board.unitAt(settler.id));
        answer(40, 137);
        // the worker walks in, and the screen opens again
        move(worker, (spot[2] + 4) % 8);
        // The worker is the last unit in the garrison.
        assertEquals(worker.id, ((Short) city.garrison.lastElement()).shortValue());
        answer(40, 137);
        // A new turn gives the worker moves for order 217.
        FreeGame.endTurn();
        FreeGame.answerAll();
        order(worker, 217);
        // Order 217 makes the new city the worker's home.
        assertEquals(city.id, worker.homeId);
        order(worker, 214);
        assertEquals(2, worker.status);
    }

    @Test
    public void stackPickerOpensTheChosenUnit() {
        City home = FreeGame.city(Board.playerSide);
        Entity leader = Board.unitAt(((Short) home.garrison.firstElement()).shortValue());
        int d = outOfCity();
        int[] cell = step(home, d);
        // The warrior is placed first, so the leader's step forms the stack.
        Entity warrior = FreeGame.place(Board.playerSide, cell[0], cell[1], 3);
        move(leader, d);
        // The stack is looked up by the cell's negative owner.
        Vector group = (Vector) Board.stackedGroups.get(new Short(Board.cellOwners[cell[0]][cell[1]]));
        // the warrior, next to move, is on top; picked, it shows its menu
        focus(warrior);
        FreeGame.key(-5);
        assertEquals(21, Game.dialog.style);
        assertArrayEquals(new short[]{66, 69}, Game.list.itemIds);
        TestGame.press(-2);
        TestGame.press(-5);
        assertEquals(1, Game.dialog.style);
        assertEquals(warrior.id, Board.focusId);
        TestGame.press(-7);
        // the leader has no moves left: its info, and it goes on top
        FreeGame.key(-5);
        TestGame.press(-5);
        answer(0, 135);
        // The last element of the vector is the top of the stack.
        assertEquals(leader.id, ((Short) group.lastElement()).shortValue());
    }
}
