/*
 * Drives a free game through research, with one game started once for both tests. The first test
 * bars a unit type, plays turns until the research list opens, picks its last item (a building)
 * and plays until the side owns it. The second marks everything as owned, ends a turn and checks
 * that no list opens.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResearchTest {

    @BeforeClass
    public static void startGame() throws Exception {
        FreeGame.start();
    }

    /** Plays turns until message 5 shows the research list. */
    static void toResearchList() {
        // Up to 40 frames or turns: any other dialog is fired away, otherwise a turn ends.
        for (int i = 0; i < 40 && (Game.dialog == null || Game.dialog.style != 5); i++) {
            if (Game.dialog != null) {
                TestGame.press(-5);
            } else {
                FreeGame.endTurn();
            }
        }
        assertEquals(5, Game.dialog.style);
    }

    @Test
    public void theChosenItemIsTheOneGrantedOnceEnoughResearchIsGathered() {
        byte player = Board.playerSide;
        // a level may bar unit types from research
        ShapeDrawer.bannedUnitTypes[player][0] = 4;
        toResearchList();
        short[] items = Game.list.itemIds;
        for (int i = 0; i < items.length; i++) {
            // Unit types appear as 66 plus their type, so the banned type 4 must be absent.
            assertNotEquals(66 + 4, items[i]);
        }
        // up wraps round to the last item, a building
        TestGame.press(-1);
        TestGame.press(-5);
        // Kind 2 means the target is a building, listed as 100 plus its index.
        assertEquals(2, ShapeDrawer.researchKinds[player]);
        short building = Board.researchTargets[player];
        assertEquals(items[items.length - 1], 100 + building);
        for (int turn = 0; turn < 10 && !DataUtil.hasBit(ShapeDrawer.buildingOwners[building], player); turn++) {
            FreeGame.answerAll();
            FreeGame.endTurn();
        }
        assertTrue(DataUtil.hasBit(ShapeDrawer.buildingOwners[building], player));
        // message 169, then the list for the next choice
        assertTrue(FreeGame.answerAll().startsWith(FreeGame.shown(0, 134) + FreeGame.shown(5, 134)));
    }

    @Test
    public void withNothingLeftToResearchNoListOpensAndPlayGoesOn() {
        FreeGame.answerAll();
        byte[] units = ShapeDrawer.unitTypeOwners.clone();
        byte[] rules = ShapeDrawer.buildingOwners.clone();
        for (int i = 0; i < ShapeDrawer.buildingOwners.length; i++) {
            ShapeDrawer.buildingOwners[i] = -1;
            // The modulo keeps the unit index in range, since the loop runs over the buildings.
            // Setting -1 sets every bit, so each side owns everything.
            ShapeDrawer.unitTypeOwners[i % Map.unitTypes.length] = -1;
        }
        ShapeDrawer.researchKinds[Board.playerSide] = 0;
        FreeGame.endTurn();
        // Ownership is restored before the checks, so a failed assertion does not leave the shared
        // game changed.
        System.arraycopy(units, 0, ShapeDrawer.unitTypeOwners, 0, units.length);
        System.arraycopy(rules, 0, ShapeDrawer.buildingOwners, 0, rules.length);
        assertFalse(FreeGame.answerAll().contains(FreeGame.shown(5, 134)));
        assertEquals(0, Game.sceneState);
    }
}
