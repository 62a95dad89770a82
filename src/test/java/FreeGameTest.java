/*
 * Checks the start of a five-side free game. fiveSides raises the side count on the main menu and
 * starts the game; a_ checks each side's city, leader and the centred view; b_ replaces the
 * terrain, restarts from the in-game menu and checks where the new cities stand. The name order
 * matters, as b_ overwrites Board.terrain and restarts the game a_ inspects.
 */
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeGameTest extends Steps {

    @BeforeClass
    public static void fiveSides() throws Exception {
        TestGame.start();
        // main menu: "Sides: 4" up to 5, then back up to "Free game"
        TestGame.press(-2);
        TestGame.press(-5);
        TestGame.press(-1);
        TestGame.press(-5);
    }

    @Test
    public void a_eachSideStartsWithACityAndItsLeader() {
        assertEquals(1, Game.screenMode);
        assertNull(Game.dialog);
        assertEquals(5, Board.activeSides.size());
        // The player's side is first in activeSides.
        assertEquals(Board.playerSide, ((Byte) Board.activeSides.firstElement()).byteValue());
        for (int i = 0; i < 5; i++) {
            byte side = ((Byte) Board.activeSides.elementAt(i)).byteValue();
            City city = FreeGame.city(side);
            assertEquals(1, FreeGame.ids(Board.citiesBySide, side).size());
            // The city's own cell is owned by the city's id.
            assertEquals(city.id, Board.cellOwners[city.x][city.y]);
            Entity leader = Board.unitAt(((Short) city.garrison.firstElement()).shortValue());
            assertEquals(0, leader.type);
            assertEquals(side, leader.side);
            assertEquals(city.id, leader.homeId);
        }
        // the board is shown around the player's leader
        assertCentre(FreeGame.city(Board.playerSide));
    }

    @Test
    public void b_startCitiesStandOnLandLinkedToAStartPosition() {
        // land only around the start positions (20,10) and (16,16), and a larger island with none
        byte[][] terrain = new byte[Board.boardWidth][Board.boardHeight];
        for (int x = 0; x < Board.boardWidth; x++) {
            for (int y = 0; y < Board.boardHeight; y++) {
                // Terrain 43 inside the two blocks the comment above describes, terrain 5
                // everywhere else.
                terrain[x][y] = (byte) (x >= 14 && x < 26 && y >= 5 && y < 17 || x >= 46 && x < 63 && y >= 22 && y < 39 ? 43 : 5);
            }
        }
        Board.terrain = terrain;
        // in-game menu, up to its last item: restart
        FreeGame.key(48);
        TestGame.press(0);
        // Up from the first item wraps round to the last.
        TestGame.press(-1);
        TestGame.press(-5);
        assertEquals(1, FreeGame.ids(Board.citiesBySide, Board.playerSide).size());
        for (Object ids : Board.citiesBySide.values()) {
            City city = Board.cityById((Short) ((java.util.Vector) ids).firstElement());
            // Every side's first city shares the landmass of (20,10), so none starts on the larger
            // island.
            assertEquals(Map.landmassAt((short) 20, (short) 10), Map.landmassAt(city.x, city.y));
        }
    }
}
