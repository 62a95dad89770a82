import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TurnTest {

    @BeforeClass
    public static void startGame() throws Exception {
        FreeGame.start();
    }

    /** The computer sides' units and cities, or the research they have gained. */
    static int computer(boolean research) {
        int count = 0;
        // Sides 0 to 6, leaving out the player's.
        for (int side = 0; side < 7; side++) {
            if (side != Board.playerSide) {
                count += research ? SaveManager.researchCounts[side]
                        : FreeGame.ids(Board.unitsBySide, side).size() + FreeGame.ids(Board.citiesBySide, side).size();
            }
        }
        return count;
    }

    /** The finished buildings that the computer sides' city yields count. */
    static int computerBuildings() {
        int count = 0;
        for (int side = 0; side < 7; side++) {
            // The side check in the loop condition skips the player's cities.
            for (int i = 0; side != Board.playerSide && i < FreeGame.ids(Board.citiesBySide, side).size(); i++) {
                City city = Board.cityById(((Short) FreeGame.ids(Board.citiesBySide, side).elementAt(i)).shortValue());
                for (int building = 0; building < city.buildingCounts.length; building++) {
                    count += city.buildingCounts[building];
                }
            }
        }
        return count;
    }

    @Test
    public void everySidePlaysItsTurnAndControlComesBack() {
        FreeGame.answerAll();
        byte player = Board.playerSide;
        City city = FreeGame.city(player);
        int pieces = computer(false);
        int research = computer(true);
        int score = Board.unitScores[player];
        int funds = ShapeDrawer.fundsBySide[player];
        int width = city.size;
        for (int turn = 0; turn < 9; turn++) {
            FreeGame.answerAll();
            short counter = Board.turnCounter;
            // Turn 9: this end of turn is the tenth.
            if (counter == 9) {
                // a building finishes as the game is saved (every tenth turn): its message waits
                city.siteX = city.siteY = 0;
                city.grid[0][0] = 12;
                city.siteWork = 1;
            }
            FreeGame.endTurn();
            if (turn == 0) {
                // the city pays its yields and grows; the leader costs no upkeep
                assertEquals(score + city.yields[1], Board.unitScores[player]);
                assertEquals(funds + city.yields[2], ShapeDrawer.fundsBySide[player]);
                assertEquals(width + city.yields[4], city.size);
            }
            assertEquals(counter + 1, Board.turnCounter);
            assertEquals(0, Game.sceneState);
            // None of the busy, input-lock or pause flags may remain set.
            assertFalse(Game.busy || Game.lockInput || Board.paused);
        }
        // the computer sides produce, found cities, research and put up buildings
        assertTrue(computer(false) > pieces);
        assertTrue(computer(true) > research);
        assertTrue(computerBuildings() > 0);
    }

    @Test
    public void aUnitTheScoreCannotPayLosesStrengthAndIsDisbandedAtZero() {
        FreeGame.answerAll();
        byte player = Board.playerSide;
        City city = FreeGame.city(player);
        Entity weak = FreeGame.place(player, city.x, city.y, 3);
        Entity strong = FreeGame.place(player, city.x, city.y, 3);
        // Strength 1, so losing one point disbands it.
        weak.strength = 1;
        weak.homeId = strong.homeId = 0;
        // A score of 0 cannot pay upkeep.
        Board.unitScores[player] = 0;
        FreeGame.endTurn();
        int strength = strong.strength;
        // Removed so that the extra unit does not carry over into the other tests, which share
        // this game.
        Board.removeUnitFully(strong, -1);
        assertNull(Board.unitAt(weak.id));
        // upkeep: the score cannot pay, each unit loses a point (the next in the list too)
        assertEquals(Map.unitTypes[3][6] - 1, strength);
        assertTrue(FreeGame.answerAll().contains(FreeGame.shown(0, 157)));
    }

    @Test
    public void anAbandonedCityDoesNotCostTheNextCityItsTurn() {
        FreeGame.answerAll();
        byte player = Board.playerSide;
        City first = FreeGame.city(player);
        City second = null;
        // Directions i % 8 at distance i / 8 + 2: 3 cells for i = 8 to 15, 4 cells for i = 16 to
        // 23.
        for (int i = 8; second == null; i++) {
            short x = Board.wrapCoord(first.x + Map.dirOffsets[0][i % 8] * (i / 8 + 2), Board.boardWidth);
            short y = Board.wrapCoord(first.y + Map.dirOffsets[1][i % 8] * (i / 8 + 2), Board.boardHeight);
            if (Board.isLand(x, y) && Board.cellOwners[x][y] == 0) {
                second = new City(player, x, y, (short) 10, DataUtil.newCityName(player));
                Board.addCity(second, -1);
            }
        }
        // fights have left the first city with no people and it has no buildings
        first.size = 0;
        FreeGame.endTurn();
        assertFalse(FreeGame.ids(Board.citiesBySide, player).contains(new Short(first.id)));
        // The second city still grew, so its turn ran.
        assertEquals(10 + second.yields[4], second.size);
        assertTrue(FreeGame.answerAll().contains(FreeGame.shown(0, 156)));
    }
}
