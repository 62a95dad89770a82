/*
 * Covers losing: before each test freeGame starts a free game, defeat makes the player's leader
 * lose a fight set up against it and checks the game-over list, and the tests then choose its
 * rows. The name order matters: a_ needs no saved game yet, c_ saves one first, and e_ exits the
 * midlet, so it has to run last. The game in TestGame is started once and reused; changeState and
 * fire start each new free game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Defeat (292), a rival's Wonder (293) and the game-over list: retry, load, main menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {

    @Before
    public void freeGame() throws Exception {
        if (TestGame.game == null) {
            TestGame.start();
        }
        Game.changeState((byte) 3);
        TestGame.press(-5);
    }

    /** The player's leader, its only unit, attacks and falls: message 292, then the game-over list. */
    static void defeat() {
        // The first id in the player's unit list is taken as the leader.
        Entity leader = Board.unitAt(((Short) FreeGame.ids(Board.unitsBySide, Board.playerSide).firstElement()).shortValue());
        int[] to = CombatTest.emptyLandNextTo(leader.x, leader.y, false);
        Entity enemy = FreeGame.place(CombatTest.side(1), to[2], to[3], 19);
        // Strength 1 against a type 19 unit of strength 6 sets the fight against the leader.
        leader.strength = 1;
        enemy.strength = 6;
        Steps.focus(leader);
        FreeGame.key(FreeGame.stepKey(to[0], to[1]));
        // Idle frames, at most 200, until the fight ends and a dialog opens.
        for (int i = 0; i < 200 && Game.dialog == null; i++) {
            TestGame.press(0);
        }
        Steps.answer(16, 152);
        assertEquals(17, Game.dialog.style);
        assertArrayEquals(new short[]{295, 255, 296, 251}, Game.list.itemIds);
    }

    @Test
    public void a_defeatEndsInTheGameOverList() {
        defeat();
        TestGame.press(0);
        // The list's charsPerLine is recorded to prove the load row leaves the list as it was.
        int highlight = Game.list.charsPerLine;
        // nothing saved yet: the list stays, as it was
        Steps.choose(255);
        assertEquals(17, Game.dialog.style);
        assertEquals(highlight, Game.list.charsPerLine);
        Steps.choose(296);
        assertEquals(3, Settings.screenState);
        assertEquals(30, Game.dialog.style);
        // the next game opens on its board
        TestGame.press(-5);
        TestGame.press(0);
        assertNull(Game.dialog);
    }

    @Test
    public void b_retryStartsTheGameOrTheLevelAgain() {
        defeat();
        Steps.choose(295);
        TestGame.press(0);
        assertNull(Game.dialog);
        // After retry the player's first unit is a leader (type 0) again.
        assertEquals(0, Board.unitAt(((Short) FreeGame.ids(Board.unitsBySide, Board.playerSide).firstElement()).shortValue()).type);
        // in a campaign the retry goes back over continuation stages
        Game.changeState((byte) 3);
        CampaignTest.level(313, 2);
        Game.stageWon = true;
        TestGame.press(0);
        TestGame.press(-5);
        // The continuation stage 3 is reached before the defeat.
        assertEquals(3, Board.levelIndex);
        defeat();
        Steps.choose(295);
        // Retry goes back to level 2, the stage before the continuation.
        assertEquals(2, Board.levelIndex);
        assertEquals(31, Game.dialog.style);
    }

    @Test
    public void c_loadTakesTheSavedGameBack() {
        // In-game menu row 230 keeps the game that the load row restores after the defeat.
        FreeGame.key(Canvas.KEY_NUM0);
        TestGame.press(0);
        Steps.choose(230);
        TestGame.press(-5);
        defeat();
        Steps.choose(255);
        assertEquals(23, Game.dialog.style);
        TestGame.press(-5);
        assertNull(Game.dialog);
        // The restored game has the leader as its single unit again.
        assertEquals(1, FreeGame.ids(Board.unitsBySide, Board.playerSide).size());
    }

    @Test
    public void d_aRivalsWonderEndsTheGame() {
        byte side = CombatTest.side(1);
        City city = FreeGame.city(side);
        // the side owns the Wonder and the university it needs, and can pay for it
        ShapeDrawer.buildingOwners[24] = DataUtil.setBit(ShapeDrawer.buildingOwners[24], side, true);
        ShapeDrawer.buildingOwners[19] = DataUtil.setBit(ShapeDrawer.buildingOwners[19], side, true);
        // Score and funds high enough for the side to start the Wonder.
        Board.unitScores[side] = 100;
        ShapeDrawer.fundsBySide[side] = 200;
        FreeGame.endTurn();
        // After one turn, the rival city's site holds building 24 with 120 work to do.
        assertEquals(24, city.grid[city.siteX][city.siteY]);
        assertEquals(120, city.siteWork);
        // Up to 60 turns, firing through the dialogs between them, until a style 16 message opens.
        for (int turn = 0; turn < 60 && (Game.dialog == null || Game.dialog.style != 16); turn++) {
            FreeGame.answerAll();
            FreeGame.endTurn();
            for (int i = 0; i < 20 && Game.dialog != null && Game.dialog.style != 16; i++) {
                TestGame.press(-5);
            }
        }
        // The message shows icons 1 and 24.
        assertArrayEquals(new int[]{1, 24}, Game.dialog.titleIcons);
        TestGame.press(-5);
        assertEquals(17, Game.dialog.style);
    }

    /** The timeout catches a loop still painting on the destroyed display. */
    @Test(timeout = 20000)
    public void e_exitEndsTheMidlet() {
        defeat();
        Steps.choose(251);
        // Exit clears Game.midlet.
        assertNull(Game.midlet);
    }
}
