import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The campaigns: a level's start, its mission file, its goal, the next stage, the end, restart. */
public class CampaignTest {

    /**
     * The game is started once and shared by every test. State 3 brings it back to the main menu
     * before each one.
     */
    @Before
    public void mainMenu() throws Exception {
        if (TestGame.game == null) {
            TestGame.start();
        }
        Game.changeState((byte) 3);
    }

    /** Campaign (313 or 314) from the main menu, then level instead of its first, fire on the briefing. */
    static void level(int campaign, int level) {
        Steps.choose(campaign);
        assertEquals(4, Settings.screenState);
        assertEquals(31, Game.dialog.style);
        // Set while the briefing (screen state 4, style 31) is up, so the fire that follows loads
        // this level and not the campaign's first.
        Board.levelIndex = (byte) level;
        TestGame.press(-5);
        assertNull(Game.dialog);
    }

    @Test
    public void levelStartsWithBriefingAndLoadsItsMission() {
        Steps.choose(313);
        assertEquals(4, Settings.screenState);
        assertSame(DataUtil.loadBytes((short) 153), Game.dialog.titleText);
        // the map preview behind the briefing
        assertEquals(1, Board.loadedLevel);
        TestGame.press(-5);
        assertEquals(1, Game.screenMode);
        assertEquals(2, Board.activeSides.size());
        // Goal kind 0 with 3: owning three cities. The test below meets it and the level moves on.
        assertEquals("{0=3}", Board.goalConditions.toString());
        assertEquals(1, FreeGame.ids(Board.citiesBySide, Board.playerSide).size());
    }

    @Test
    public void ownedCitiesMeetLevelOnesGoalAtTheEndOfTurn() {
        level(313, 1);
        // the two settlers walk three cells north and south of the capital, then found cities
        Entity north = Board.unitAt((short) 3), south = Board.unitAt((short) 4);
        for (int turn = 0; turn < 3; turn++) {
            Steps.move(north, 5);
            Steps.move(south, 1);
            FreeGame.endTurn();
            FreeGame.answerAll();
        }
        // Still level 1 after moving, since the goal is checked only once the cities stand.
        assertEquals(1, Board.levelIndex);
        for (Entity settler : new Entity[]{north, south}) {
            Steps.order(settler, 212);
            Steps.answer(2, 139);
            // the new city's screen
            TestGame.press(-7);
        }
        assertEquals(3, FreeGame.ids(Board.citiesBySide, Board.playerSide).size());
        FreeGame.endTurn();
        // The won-level message. After it the next briefing opens at once.
        Steps.answer(14, 150);
        assertEquals(2, Board.levelIndex);
        assertEquals(31, Game.dialog.style);
    }

    @Test
    public void wonStageGoesOnToItsContinuationAndRestartGoesBack() {
        level(313, 2);
        int turn = Board.turnCounter;
        // The goal is not played out. The flag alone makes the next frame treat the stage as won.
        Game.stageWon = true;
        TestGame.press(0);
        // level 3 keeps level 2's board, with new goals and research
        assertEquals(3, Board.levelIndex);
        assertSame(DataUtil.loadBytes((short) 154), Game.dialog.titleText);
        assertEquals("{3=44;22}", Board.goalConditions.toString());
        // A continuation stage keeps the turn count as well as the board.
        assertEquals(turn, Board.turnCounter);
        assertTrue(DataUtil.hasBit(ShapeDrawer.unitTypeOwners[4], Board.playerSide));
        // the Red capital to take is shown
        assertTrue(DataUtil.hasBit(Board.cellFlags[44][22], (byte) 2));
        TestGame.press(-5);
        // The in-game menu, and 236 restarts the level.
        FreeGame.key(Canvas.KEY_NUM0);
        TestGame.press(0);
        Steps.choose(236);
        assertEquals(2, Board.levelIndex);
        assertEquals(31, Game.dialog.style);
        TestGame.press(-5);
        assertEquals("{0=4}", Board.goalConditions.toString());
        // Restart reloads level 2's research, so unit type 4 is lost again.
        assertFalse(DataUtil.hasBit(ShapeDrawer.unitTypeOwners[4], Board.playerSide));
    }

    @Test
    public void campaignsEndAtLevels10And23() {
        // the second campaign is chosen from the menu that follows the first one's end
        for (int level : new int[]{10, 23}) {
            level(level == 10 ? 313 : 314, level);
            Game.stageWon = true;
            TestGame.press(0);
            // The campaign's end message; then screen state 5 with the menu (style 30).
            Steps.answer(15, 150);
            assertEquals(5, Settings.screenState);
            assertEquals(30, Game.dialog.style);
        }
    }

    /** Per level: map, then cities/units per side, goals and defeats, as the mission files set them. */
    private static final String[] MISSIONS = {"1 1/5 1/2 {0=3}{}", "2 1/5 1/4 {0=4}{1=1}", "2 1/5 1/4 {3=44;22}{1=1}",
            "3 1/5 1/4 1/3 {3=45;20}{1=1}", "4 1/5 2/6 {11=40}{0=16;12}", "4 1/5 2/6 {0=5}{0=16;12}", "5 1/5 3/1 1/4 {0=4}{2=100}",
            "6 1/6 1/4 1/4 {3=40;14}{1=1}", "6 1/6 1/4 1/4 {3=68;20}{1=1}", "7 1/6 2/5 2/4 {3=64;8}{0=8;25}", "1 1/5 1/3 1/3 {0=4}{1=1}",
            "3 1/4 1/4 {5=10}{1=1}", "3 1/4 1/4 {3=48;10}{1=1}", "4 1/6 1/4 1/4 {4=-1;3}{2=60}", "2 1/5 1/3 1/3 {7=8}{1=1}",
            "2 1/5 1/3 1/3 {3=46;12}{1=1}", "5 1/5 1/4 {2=6}{1=1}", "6 1/6 1/4 1/4 {0=6}{1=1}", "6 1/6 1/4 1/4 {3=10;18}{0=68;20}",
            "7 1/5 1/4 1/4 {1=5;2}{1=1}", "3 1/5 1/5 1/4 {11=50}{0=46;20}", "3 1/5 1/5 1/4 {0=8}{0=46;20}", "7 2/6 2/5 2/4 {0=10}{0=8;25}"};

    @Test
    public void everyMissionFileLoads() {
        String continuations = "";
        for (byte level = 1; level <= 23; level++) {
            Board.levelIndex = level;
            // Action 2 loads the mission of Board.levelIndex without going through the briefing.
            SaveManager.dispatchAction((byte) 2);
            String loaded = Board.loadedLevel + " ";
            for (int i = 0; i < Board.activeSides.size(); i++) {
                int side = ((Byte) Board.activeSides.elementAt(i)).byteValue();
                loaded += FreeGame.ids(Board.citiesBySide, side).size() + "/" + FreeGame.ids(Board.unitsBySide, side).size() + " ";
            }
            assertEquals("m" + level, MISSIONS[level - 1], loaded + Board.goalConditions + Board.defeatConditions);
            continuations += Board.isContinuation(level) ? " " + level : "";
        }
        // Continuation levels keep the board of the level before, so they must never be first in a
        // campaign.
        assertEquals(" 3 6 9 13 16 19 22", continuations);
    }
}
