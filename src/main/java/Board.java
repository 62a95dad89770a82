/*
 * Holds the whole game board as static state and runs it. That state covers the terrain, the
 * per-cell owner and flag grids, id-keyed tables of cities, units and unit stacks, and the
 * per-side lists, plus turn processing, combat, movement, visibility, drawing and the board's key
 * and dialog handling. Cities and units share one id space in cellsById, and a cell's owner value
 * is 0 when empty, a positive id for a city or a lone unit, or a negative key into stackedGroups
 * for a stack. loadLevel fills the grids, setUpBoard resets the tables and places each side's
 * first city, and endTurn settles the player's side through updateSide, processSideTurn and
 * checkResearch. Moves and fights are started by handleBoardKey and moveUnit and played out frame
 * by frame by paintGame, which also shows queued messages one at a time, while handleEvent acts on
 * the answers.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one board. The COLOR_ names used without a prefix
 * come from the ConstantsTable interface, since the class has no other supertype.
 */
final class Board implements ConstantsTable {
    /**
     * Keyed by Integer codes 0 to 2 and read only by isDefeated. The value type depends on the
     * key: an "x;y" String for 0, a Byte city count for 1, an Integer turn for 2. resetGame
     * empties it.
     */
    public static final Hashtable defeatConditions;
    /**
     * Keyed by Integer codes 0 to 8 and 11 and read by goalsMet, with a String, Integer or pair
     * value per key. resetGame empties it, and conditionMode decides whether one met key or all of
     * them are needed.
     */
    public static final Hashtable goalConditions;
    /**
     * Per-side score that starts at 100. Each producing city adds yields[1] in processSideTurn,
     * updateSide charges each unit's strength as upkeep, and selling a building refunds part of
     * its cost. A value at or below 0 triggers a forced building sale.
     */
    public static final int[] unitScores;
    /**
     * Shadows unitScores at half rate: it starts at 50, gains half of each city's yields[1] and
     * pays the same upkeep and healing as unitScores.
     */
    public static final int[] unitHalfScores;
    /**
     * One entry per direction 0 to 7 around the focused moving unit: 0 blocked, 1 passable or
     * friendly, 2 enemy. drawUnitStatus fills it on a frame where refreshEdges is set and draws
     * from it on later frames.
     */
    private static final byte[] edgeStates;
    /**
     * Indexed by Map.sideKinds. resolveFight adds the percentage to both attack and defence, so
     * kind 0 fights at -30%, kind 2 (the player's kind) unchanged and kind 4 at +30%.
     */
    private static final byte[] kindCombatPercents;
    private static final byte byteTen = 10;
    private static final byte byteTwo = 2;
    private static final byte byteEsc = 27;
    private static final byte byteTwelve = 12;
    public static final String[] sideNames;
    /**
     * Indexed by side number for the side bars, city size bars and unit strength bars; sideColor
     * swaps in white for the neutral side.
     */
    private static final int[] sideColors = {16777062, 16711680, 6487854, 16711935, 10066329, 6612223, 16756480};
    /**
     * Points collected from cities' yields[3] while a research kind is set; checkResearch resets
     * them to 0 when an item is granted.
     */
    public static final short[] researchPoints;
    /**
     * The unit type or building index being researched per side. A value of -1 means the player
     * must pick one, which checkResearch turns into message 5.
     */
    public static final short[] researchTargets;
    private static final byte byteFour = 4;
    private static final byte byteFormFeed = 12;
    /**
     * -1 between fight exchanges; 0 to 5 while drawFight steps through the hit sprite frames.
     */
    private static int animFrame;
    /**
     * Pixel offset of the sliding unit during a move animation, and 0 when none runs;
     * handleBoardKey ignores keys while it is not 0.
     */
    public static int moveStep;
    /**
     * The unit whose last visible move drawMoveAnim is playing; its coordinates already hold the
     * destination.
     */
    private static Entity movingUnit;
    /**
     * Direction of that move as -1, 0 or 1 per axis, multiplied by moveStep to place the sliding
     * sprite.
     */
    private static int moveDx;
    private static int moveDy;
    /**
     * Attacker and defender of the current fight, set by attack and read by resolveFight and
     * drawFight.
     */
    private static Entity attacker;
    static Game game;
    /**
     * Pixel offsets that centre the odd-sized grid of viewCols by viewRows tiles on the screen.
     */
    private static int boardLeft;
    private static int boardTop;
    /**
     * Keyed by the side name strings of sideNames (or playerKey), each value a Vector of Short
     * city ids in the order the cities were added.
     */
    static final Hashtable citiesBySide;
    /**
     * Shared by cities and units: each id maps to its City or Entity, and cityById and unitAt tell
     * them apart by type.
     */
    static final Hashtable cellsById;
    /**
     * Next free id for cities and units alike; it starts at 1 because an owner value of 0 means an
     * empty cell.
     */
    private static short nextId;
    /**
     * Id of the city selected for the city screen or selection cycling; -1 when none.
     */
    static short selectedCityId;
    /**
     * Id of the focused unit; -1 when the player has no unit to focus.
     */
    static short focusId;
    static int screenHeight;
    static int screenWidth;
    /**
     * Set when the player's type 0 unit falls or building 24 is completed; endTurn clears it and
     * skips the autosave while it is set.
     */
    private static boolean gameOver;
    public static boolean showLabels;
    private static byte[] allMovedText;
    /**
     * Board cell of the unit that lost the last exchange, where drawFight plays the hit animation.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Counts fight exchanges; drawFight stops the hit sound while paused once this passes 27.
     */
    public static int fightCount;
    /**
     * Asks drawUnitStatus to recompute edgeStates on its next call.
     */
    private static boolean refreshEdges;
    /**
     * 0 is the free map cursor, 1 moves the focused status 1 unit with the arrows, and 2 focuses a
     * unit that is not in status 1.
     */
    static byte cursorMode;
    /**
     * Queued Records of message id, arguments and icons; paintGame shows the last one first, one
     * at a time.
     */
    private static final Vector popups;
    /**
     * Read once when the class loads; addCity and placeUnit refuse to add anything while it is
     * below 13000 bytes.
     */
    public static long freeMemory;
    /**
     * Side index of the first side that lost its type 0 unit while no other side was neutral, or
     * -1. It keeps its cities, is drawn white and is left out of the side bars.
     */
    public static byte neutralSide;
    /**
     * Set once the game-over list (style 16) has been shown; showLoadList then offers one option
     * instead of two.
     */
    private static boolean gameOverShown;
    /**
     * Offscreen copy of the board drawn by drawBoard; the animation paths blit it at originX,
     * originY before drawing moving sprites.
     */
    public static Image boardImage;
    private static Image miniImage;
    /**
     * Set by endTurn while the other sides play; it blocks keys, queued popups and the cursor
     * overlays.
     */
    public static boolean paused;
    /**
     * Per-cell bit flags: bit 2 marks cells the player has uncovered, bit 3 is set when a
     * demolition finishes there, and bit 4 marks a city cell.
     */
    public static byte[][] cellFlags;
    /**
     * Asks paintGame to redraw the whole board on its next call.
     */
    static boolean redraw;
    /**
     * Level whose map is currently in terrain; loadLevel skips reading the file again for the same
     * level.
     */
    static byte loadedLevel;
    /**
     * 0 when the bottom bar is hidden, 1 to 12 while it slides in by one pixel per frame, above 12
     * when fully shown.
     */
    private static byte bottomBarHeight;
    private static Graphics miniGraphics;
    /**
     * Minimap size in pixels, fixed the first time loadLevel runs.
     */
    static byte miniHeight;
    static byte miniWidth;
    /**
     * Index of the current campaign stage; -1 before any stage, and free games restart from it
     * when it is not above 0.
     */
    static byte levelIndex;
    /**
     * True when no player unit with status 1 has moves left; it switches the turn box to the
     * end-of-turn texts.
     */
    private static boolean allMoved;
    /**
     * Counts down to make stack keys; it starts at -1, so the first key used is -2.
     */
    private static short nextGroupId;
    /**
     * Maps a negative stack key to a Vector of Short unit ids; the last id is the unit shown on
     * top.
     */
    public static final Hashtable stackedGroups;
    /**
     * Terrain code per cell, indexing Map.terrainTypes; codes of 43 and above are land.
     */
    public static byte[][] terrain;
    /**
     * Number of whole tiles shown across and down, always made odd by updateLayout so the view has
     * a centre cell.
     */
    public static int viewCols;
    public static int viewRows;
    private static byte[] endTurnText;
    static byte sideCount;
    /**
     * Key of the player's entry in the per-side tables; resetGame derives playerSide from it.
     */
    static Object playerKey;
    static byte playerSide;
    /**
     * Byte side numbers still in play, rebuilt by SaveManager.rebuildActiveSides and shrunk by
     * removeSide.
     */
    public static final Vector activeSides;
    public static byte boardWidth;
    public static byte boardHeight;
    /**
     * Set while a queued message's dialog is open, so paintGame does not open another one on top.
     */
    static boolean popupShown;
    private static Entity defender;
    /**
     * Set when the message for building 24 is shown; paintGame then ends the stage once the queue
     * is empty.
     */
    private static boolean endAfterPopups;
    /**
     * Pixel size of one cell; updateLayout derives the view grid from it.
     */
    static short tileSize;
    /**
     * Per-cell owner: 0 empty, a positive city or unit id, or a negative stack key into
     * stackedGroups.
     */
    public static short[][] cellOwners;
    /**
     * Same layout as citiesBySide but holding unit ids; the order decides the order in which units
     * are selected.
     */
    public static final Hashtable unitsBySide;
    /**
     * -1, or the side whose text 33 + side is shown when the next stage is not a continuation.
     */
    public static byte failedSide;
    /**
     * 10 means any single met goal wins; any other value needs all goals.
     */
    public static byte conditionMode;
    /**
     * True while a visible fight plays out; paintGame then calls drawFight each frame.
     */
    public static boolean animating;
    /**
     * Board cell at the top-left of the view, always wrapped into the board by updateViewport.
     */
    public static int viewX;
    /**
     * Pixel position of the top-left of the 3x3 block around the centre cell, where the animations
     * draw.
     */
    static int originX;
    public static int viewY;
    static int originY;
    /**
     * Turn number, starting at 1 and increased by endTurn; defeat key 2 and goal key 11 compare
     * against it.
     */
    public static short turnCounter;
    private static byte[] turnLabel;
    private static byte[] turnPrefix;

    static {
        kindCombatPercents = new byte[]{-30, -15, 0, 15, 30};
        animFrame = -1;
        focusId = 1;
        selectedCityId = 1;
        nextGroupId = -1;
        nextId = 1;
        cursorMode = 0;
        redraw = true;
        turnCounter = 1;
        // Memory is sampled once here at class load and never refreshed in this class, so the
        // 13000-byte guards see this value.
        freeMemory = Runtime.getRuntime().freeMemory();
        activeSides = new Vector();
        unitsBySide = new Hashtable();
        citiesBySide = new Hashtable();
        cellsById = new Hashtable();
        stackedGroups = new Hashtable();
        goalConditions = new Hashtable();
        conditionMode = 10;
        defeatConditions = new Hashtable();
        edgeStates = new byte[8];
        neutralSide = -1;
        loadedLevel = -1;
        levelIndex = -1;
        popups = new Vector();
        // These strings serve only as hash keys for the per-side tables, so sideNames[side] finds
        // a side's city and unit lists.
        sideNames = new String[]{"r1", "r2", "r3", "r4", "r5", "r6", "r7"};
        researchTargets = new short[8];
        researchPoints = new short[8];
        unitScores = new int[8];
        unitHalfScores = new int[8];
        failedSide = -1;
    }

    /**
     * Takes a unit off the board through detachUnit and handles the consequences. If it was the
     * unit recorded in side stat 6, that record is cleared and stat 5 drops by one. Losing a type
     * 0 unit ends the game for the player; another side that is not already neutral gives up its
     * units, and its cities either pass to the neutral side or the side itself becomes neutral.
     * conqueror is the winning side, or -1 for none.
     */
    private static void removeUnit(Entity unit, int conqueror) {
        detachUnit(unit);
        if (unit.id == Map.sideStats[unit.side][6]) {
            Map.sideStats[unit.side][6] = 0;
            Map.sideStats[unit.side][5]--;
        }
        if (unit.type == 0) {
            if (unit.side == playerSide) {
                gameOver = true;
                queueMessage((short) 292, null, null);
            } else if (neutralSide != unit.side) {
                // Stays true when a neutral side already exists, so this side is dropped from
                // activeSides once its cities have moved; the first side to fall this way becomes
                // neutralSide instead and remains listed.
                boolean removeSideAfter = true;
                if (neutralSide != -1) {
                    // the side's cities pass over to the already defeated side
                    Vector cities = (Vector) citiesBySide.get(sideNames[unit.side]);
                    Vector neutralCities = (Vector) citiesBySide.get(sideNames[neutralSide]);
                    Enumeration enumeration = cities.elements();
                    while (enumeration.hasMoreElements()) {
                        City city = cityById((Short) enumeration.nextElement());
                        city.side = neutralSide;
                        // The city keeps its id; only its owner and the list holding its id change.
                        neutralCities.addElement(new Short(city.id));
                        if (conqueror != -1) {
                            // The conqueror is marked as having seen every handed-over city, and
                            // when the conqueror is the player the 3x3 block around each city is
                            // uncovered.
                            city.seenBy = DataUtil.setBit(city.seenBy, (byte) conqueror, true);
                            if (conqueror == playerSide) {
                                revealArea(city.x - 1, city.y - 1, 3, 3, playerSide);
                            }
                        }
                    }
                } else {
                    // From here on this side is drawn white, skipped by the side bars and treated
                    // specially by removeDeadSides and goalsMet's two-side rule.
                    neutralSide = unit.side;
                    removeSideAfter = false;
                    if (conqueror != -1) {
                        Enumeration enumeration = ((Vector) citiesBySide.get(sideNames[neutralSide])).elements();
                        while (enumeration.hasMoreElements()) {
                            City city = cityById((Short) enumeration.nextElement());
                            if (city != null) {
                                city.seenBy = DataUtil.setBit(city.seenBy, (byte) conqueror, true);
                                if (conqueror == playerSide) {
                                    revealArea(city.x - 1, city.y - 1, 3, 3, playerSide);
                                }
                            }
                        }
                    }
                }
                // size is read once because each detachUnit call removes element 0 from this same
                // Vector; taking element 0 each time walks through all units that were listed.
                Vector units = (Vector) unitsBySide.get(sideNames[unit.side]);
                int size = units.size();
                for (int i = 0; i < size; i++) {
                    detachUnit(unitAt(((Short) units.elementAt(0)).shortValue()));
                }
                if (removeSideAfter) {
                    removeSide(unit.side);
                }
                // Message 291 gets the side's text id 263 + side, the same form removeDeadSides
                // uses.
                queueMessage((short) 291, new Object[]{new Short((short) (263 + unit.side))}, null);
                return;
            }
        }
    }

    /**
     * Registers a city. id -1 marks a newly founded city: it gets a fresh id, sets nearby type 2
     * units to status 1, records its landmass and reveals its surroundings. Any other id is kept
     * as given and those first-time steps are skipped; yields are computed either way.
     */
    static void addCity(City city, int id) {
        if (freeMemory < 13000L) {
            return;
        }
        // A cell already marked as a city refuses a second one, so each city cell holds at most
        // one city.
        if (isCity(city.x, city.y)) {
            return;
        }
        if (id != -1) {
            city.id = (short) id;
            // nextId is pushed past the given id so fresh ids never collide with it: adding id 40
            // while nextId is 12 leaves nextId at 41, and adding id 5 leaves it at 13.
            nextId = (short) (Math.max(id, nextId) + 1);
        } else {
            city.id = nextId++;
        }
        // Because cities and units share this table and one id sequence, a positive owner value
        // can be resolved with either cityById or unitAt, and each returns null for the other
        // kind.
        cellsById.put(new Short(city.id), city);
        Vector cities = (Vector) citiesBySide.get(sideNames[city.side]);
        if (cities == null) {
            cities = new Vector();
            citiesBySide.put(sideNames[city.side], cities);
        }
        cities.addElement(new Short(city.id));
        for (int dx = -1; dx < 2; dx++) {
            short cx = wrapCoord(dx + city.x, boardWidth);
            for (int dy = -1; dy < 2; dy++) {
                short cy = wrapCoord(dy + city.y, boardHeight);
                // Only a new city does this: units of type 2 on the surrounding cells, single or
                // stacked, get status 1.
                if (id == -1) {
                    if (cellOwners[cx][cy] < 0) {
                        Vector group = (Vector) stackedGroups.get(new Short(cellOwners[cx][cy]));
                        for (int i = 0; i < group.size(); i++) {
                            if (unitAt(((Short) group.elementAt(i)).shortValue()).type == 2) {
                                unitAt(((Short) group.elementAt(i)).shortValue()).status = 1;
                            }
                        }
                    } else if (cellOwners[cx][cy] > 0 && unitAt(cx, cy) != null && unitAt(cx, cy).type == 2) {
                        unitAt(cx, cy).status = 1;
                    }
                }
                // city.landCells counts the land cells in the 3x3 block, so it ends between 0
                // and 9.
                if (isLand(cx, cy)) {
                    city.landCells++;
                }
            }
        }
        // Writing the city id over the cell and setting bit 4 makes isCity true here, which
        // unitAt, the drawing code and the minimap rely on to treat the cell as a city.
        cellOwners[city.x][city.y] = city.id;
        cellFlags[city.x][city.y] = DataUtil.setBit(cellFlags[city.x][city.y], 4, true);
        // A side always knows its own city; seenBy is a bit mask of the sides that have seen it.
        city.seenBy = DataUtil.setBit(city.seenBy, city.side, true);
        if (id == -1) {
            city.landmass = Map.landmassAt(city.x, city.y);
            if (city.side == playerSide) {
                // A new player city uncovers the 7x7 block centred on it; a foreign city the
                // player has already seen only has the minimap around it repainted.
                revealArea(city.x - 3, city.y - 3, 7, 7, playerSide);
            } else if (DataUtil.hasBit(city.seenBy, playerSide)) {
                refreshMiniRect(city.x - 1, city.y - 1, 3, 3);
            }
        }
        Map.computeYields(city);
    }

    /**
     * Registers a unit and puts it on its cell in one of four ways: as sole owner of an empty
     * cell, into a city's garrison, into a carrier's cargo when its status is 6, or onto a stack.
     * id follows addCity's rule: -1 gives a fresh id, full strength and full moves, while another
     * value keeps the id and the unit's own values.
     */
    public static void placeUnit(Entity unit, int id) {
        if (freeMemory < 13000L) {
            return;
        }
        // A cell held by a unit of another side rejects the new unit. A foreign city is not
        // rejected here because unitAt returns null on city cells.
        if (cellOwners[unit.x][unit.y] != 0 && unitAt(unit.x, unit.y) != null && unitAt(unit.x, unit.y).side != unit.side) {
            return;
        }
        if (id != -1) {
            unit.id = (short) id;
            nextId = (short) (Math.max(id, nextId) + 1);
        } else {
            unit.id = nextId++;
        }
        cellsById.put(new Short(unit.id), unit);
        Vector units = (Vector) unitsBySide.get(sideNames[unit.side]);
        if (units == null) {
            units = new Vector();
            unitsBySide.put(sideNames[unit.side], units);
        }
        units.addElement(new Short(unit.id));
        if (cellOwners[unit.x][unit.y] == 0) {
            cellOwners[unit.x][unit.y] = unit.id;
            if (id == -1) {
                // On a water cell the landmass is -1; only land cells look up Map.landmassAt.
                unit.landmass = isLand(unit.x, unit.y) ? Map.landmassAt(unit.x, unit.y) : -1;
            }
        } else if (isCity(unit.x, unit.y)) {
            // A unit placed in a city takes the city's landmass, and a new one takes the city as
            // home. allMoved is cleared so that unit selection searches again.
            City city = cityById(cellOwners[unit.x][unit.y]);
            city.garrison.addElement(new Short(unit.id));
            if (id == -1) {
                unit.homeId = city.id;
            }
            unit.landmass = (byte) city.landmass;
            allMoved = false;
        } else if (unit.status == 6) {
            // carried unit: goes aboard the unit on the cell or its recorded carrier
            Entity carrier = unit.carrierId == 0 ? unitAt(unit.x, unit.y) : unitAt(unit.carrierId);
            carrier.cargo.addElement(new Short(unit.id));
            // Carried units have no landmass of their own while aboard.
            unit.landmass = -1;
            if (Map.unitTypes[unit.type][3] != 0) {
                unit.carrierId = carrier.id;
            }
        } else {
            // The remaining case is an occupied cell that is neither a city nor a carrier slot, so
            // the unit joins the stack there or starts one.
            stackUnit(unit, unit.x, unit.y);
        }
        if (id == -1) {
            unit.strength = Map.unitTypes[unit.type][6];
            // Moves are kept in ninths: a type with 3 in column 0 gets 27, and moveUnit takes 9
            // for each point of terrain cost.
            unit.moves = (byte) (Map.unitTypes[unit.type][0] * 9);
        }
        if (unit.status == 1 && unit.side == playerSide) {
            allMoved = false;
        }
        if (unit.type == 0 && id == -1) {
            // For a type 0 unit, stat 15 records its landmass (0 when the landmass is -1) and
            // stat 14 records its id.
            Map.sideStats[unit.side][15] = unit.landmass == -1 ? 0 : unit.landmass;
            Map.sideStats[unit.side][14] = unit.id;
        }
        // The unit's own side always sees it; a player unit also uncovers the 3x3 block around its
        // cell.
        unit.seenBy = DataUtil.setBit(unit.seenBy, unit.side, true);
        if (unit.side == playerSide) {
            revealArea(unit.x - 1, unit.y - 1, 3, 3, playerSide);
        }
    }

    /**
     * Adds a unit to the stack on (x, y). If the cell still holds a single unit, that unit becomes
     * the first member of a new group. New group ids count down from -2, so negative owner values
     * always name a group.
     */
    public static void stackUnit(Entity unit, int x, int y) {
        // unitAt returns null on a city cell and finds nothing on an empty cell, so the call does
        // nothing there.
        Entity top = unitAt(x, y);
        if (top == null) {
            return;
        }
        Vector group;
        if (cellOwners[x][y] > 0) {
            // The key is decremented before use, so the first stack on a board gets -2. The unload
            // branch of handleEvent draws keys from the same counter.
            nextGroupId--;
            group = new Vector();
            group.addElement(new Short(top.id));
            stackedGroups.put(new Short(nextGroupId), group);
            cellOwners[x][y] = nextGroupId;
        } else {
            group = (Vector) stackedGroups.get(new Short(cellOwners[x][y]));
        }
        group.addElement(new Short(unit.id));
        // Members of a stack share the landmass of the unit that was there first.
        unit.landmass = top.landmass;
    }

    /**
     * Called after a won stage. Levels 0, 10 and 23 end the run with dialog 15. Elsewhere play
     * moves to the next level if it is a continuation stage; if it is not, dialog 14 is shown
     * instead.
     */
    public static void advanceStage() {
        Game.stageWon = false;
        if (levelIndex != 0 && levelIndex != 10 && levelIndex != 23) {
            // Only when the next level reads as a continuation is levelIndex advanced and its data
            // loaded; otherwise the stage ends with a dialog.
            if (isContinuation((byte) (levelIndex + 1))) {
                levelIndex++;
                System.gc();
                SaveManager.dispatchAction(SaveManager.MODE_LOAD_DATA);
            } else {
                Game.sound.play(3, 1);
                // Dialog 14 shows text 289 when failedSide is -1 and text 33 + failedSide
                // otherwise. Answering it reaches handleEvent style 14, which advances levelIndex
                // and loads the next map.
                Game.openDialog((byte) 14, null, failedSide == -1 ? (short) 289 : (short) (33 + failedSide), null, new short[]{90}, (short) 150);
            }
        } else {
            Game.sound.play(3, 1);
            // Answering dialog 15 reaches handleEvent style 15, which switches the game to state
            // 5.
            Game.openDialog((byte) 15, new int[]{2, 0}, (short) 290, null, new short[]{90}, (short) 150);
        }
    }

    /**
     * Plays one exchange between the static attacker and defender. Each side's power is ten times
     * a Map.unitStat value (stat 1 for attack, 2 for defence), the defender gets its status, city
     * or terrain bonus, and both get their side kind's percentage. One roll then takes a strength
     * point from one of them, and hitX, hitY record the loser's cell for the hit animation.
     */
    private static void resolveFight() {
        int attackPower = Map.unitStat(attacker, 1) * 10;
        int defensePower = Map.unitStat(defender, 2) * 10;
        City city = null;
        if (defender.status == 2) {
            // A defender with status 2 gets +25%: 20 becomes 25.
            defensePower += defensePower >> 2;
        }
        int defended;
        if (isCity(defender.x, defender.y)) {
            city = cityById(cellOwners[defender.x][defender.y]);
            // Inside a city the bonus is the city's percentage in yields[5]. In the open it is
            // terrain column 1 sixths: 25 on terrain value 3 gives 25 + 12 = 37.
            defended = defensePower + defensePower * city.yields[5] / 100;
        } else {
            defended = defensePower + defensePower * Map.terrainTypes[terrain[defender.x][defender.y]][1] / 6;
        }
        // Kind percentages come last, and integer division truncates: a defended value of 37 for a
        // kind 4 side becomes 37 + 1110/100 = 48, and an attack of 20 for a kind 0 side becomes 20
        // - 600/100 = 14.
        int defenseTotal = defended + defended * kindCombatPercents[Map.sideKinds[defender.side]] / 100;
        int attackTotal = attackPower + attackPower * kindCombatPercents[Map.sideKinds[attacker.side]] / 100;
        // A roll at or above attackTotal goes against the attacker, so each side's chance follows
        // its share of the sum: with 14 against 48, the defender is hit only on the lowest rolls.
        if (DataUtil.randomInt(0, attackTotal + defenseTotal) >= attackTotal) {
            hitX = attacker.x;
            hitY = attacker.y;
            attacker.strength--;
        } else {
            hitX = defender.x;
            hitY = defender.y;
            defender.strength--;
            // A hit on a unit inside a city also costs the city one point of size, but never
            // below 0.
            if (city != null && city.size > 0) {
                city.size--;
            }
        }
    }

    /**
     * Starts a fight, and the attacker spends all its moves. If the player sees neither unit, up
     * to 50 exchanges are resolved here at once, and when neither falls both keep their losses.
     * Otherwise the view centres on the attacker and animating hands the fight to drawFight, which
     * resolves one exchange per animation cycle.
     */
    private static void attack(Entity attackingUnit, Entity defendingUnit) {
        if (attackingUnit != null && defendingUnit != null) {
            // The defender's side has now seen the attacker.
            attackingUnit.seenBy = DataUtil.setBit(attackingUnit.seenBy, defendingUnit.side, true);
            if (!DataUtil.hasBit(attackingUnit.seenBy, playerSide) && !DataUtil.hasBit(defendingUnit.seenBy, playerSide)) {
                // fight out of sight: resolve at once
                attackingUnit.moves = 0;
                defender = defendingUnit;
                attacker = attackingUnit;
                for (int round = 0; round < 50; round++) {
                    resolveFight();
                    if (attacker.strength <= 0) {
                        removeUnitFully(attacker, defender.side);
                        // The survivor's experience counts its victories.
                        defender.experience++;
                        refreshMiniCell(defender.x, defender.y, true);
                        refreshMiniRect(defender.x - 1, defender.y - 1, 3, 3);
                        return;
                    }
                    if (defender.strength <= 0) {
                        // Status 20 tells removeUnitFully to take the rest of the defender's stack
                        // down with it.
                        defender.status = 20;
                        removeUnitFully(defender, attacker.side);
                        attacker.experience++;
                        refreshMiniCell(attacker.x, attacker.y, true);
                        refreshMiniRect(attacker.x - 1, attacker.y - 1, 3, 3);
                        return;
                    }
                }
                return;
            }
            centerOn(attackingUnit.x, attackingUnit.y);
            attackingUnit.moves = 0;
            defender = defendingUnit;
            attacker = attackingUnit;
            animating = true;
            redraw = true;
            return;
        }
    }

    /**
     * Builds a new game on the loaded map; with layoutOnly it only re-reads the label toggle and
     * recomputes the layout. The full path clears every table and resets per-game state. It grants
     * the starting building and unit types, rebuilds activeSides and gives each active side a size
     * 10 city with a type 0 unit, plus more units for kinds 3 and 4. It ends by focusing the first
     * ready unit, or a city if there is none.
     */
    public static void setUpBoard(boolean layoutOnly) {
        if (!layoutOnly) {
            SaveManager.pulse();
        }
        showLabels = Settings.toggles[0];
        // The minimap is blanked only on a full setup with the minimap toggle on, before the
        // layout is recomputed.
        if (!layoutOnly && Settings.toggles[5]) {
            miniGraphics.setColor(0);
            miniGraphics.fillRect(0, 0, miniWidth, miniHeight);
        }
        updateLayout();
        if (!layoutOnly) {
            SaveManager.pulse();
        }
        if (layoutOnly) {
            return;
        }
        clearBoardState();
        resetGame();
        // Building 12 and unit types 1 to 3 start owned by every side: the owner value -1 sets
        // every side bit.
        ShapeDrawer.buildingOwners[12] = -1;
        ShapeDrawer.unitTypeOwners[1] = -1;
        ShapeDrawer.unitTypeOwners[2] = -1;
        ShapeDrawer.unitTypeOwners[3] = -1;
        SaveManager.rebuildActiveSides();
        for (byte index = 0; index < sideCount; index++) {
            SaveManager.pulse();
            byte side = (Byte) activeSides.elementAt(index);
            // Tries up to 401 random spots, one cell inside the edges. It keeps the best-scoring
            // land neighbour that is not blocked. A side that finds nothing gets no starting
            // city.
            for (int attempt = 0; attempt <= 400; attempt++) {
                // judged afresh for each spot, so a best spot with no path cannot shut out the rest
                int bestScore = 0;
                short bestX = 0;
                short bestY = 0;
                short x = (short) DataUtil.randomInt(1, boardWidth - 2);
                short y = (short) DataUtil.randomInt(1, boardHeight - 2);
                if (isLand(x, y)) {
                    for (int dx = -1; dx < 2; dx++) {
                        short cx = wrapCoord(x + dx, boardWidth);
                        for (int dy = -1; dy < 2; dy++) {
                            short cy = wrapCoord(y + dy, boardHeight);
                            if (isLand(cx, cy) && !Map.isBlocked(cx, cy, 4)) {
                                int score = Map.cellScore(cx, cy, side, true);
                                if (score > bestScore) {
                                    bestScore = score;
                                    bestX = cx;
                                    bestY = cy;
                                }
                            }
                        }
                    }
                    // A spot is used only if some neighbour scored above 0 and Map.findPath
                    // reaches a level start point from it. The first accepted spot ends the
                    // attempts for this side.
                    if (bestScore > 0 && hasPathToStart(bestX, bestY)) {
                        City city = new City(side, bestX, bestY, (short) 10, DataUtil.newCityName(side));
                        addCity(city, -1);
                        // The starting units land in the city's garrison because placeUnit finds
                        // the city on their cell, and all of them are homed in the new city.
                        placeUnit(new Entity(side, bestX, bestY, (byte) 0, (byte) 1, city.id), -1);
                        if (Map.sideKinds[city.side] >= 3) {
                            placeUnit(new Entity(side, bestX, bestY, (byte) 1, (byte) 1, city.id), -1);
                            if (Map.sideKinds[city.side] == 4) {
                                placeUnit(new Entity(side, bestX, bestY, (byte) 3, (byte) 2, city.id), -1);
                            }
                        }
                        break;
                    }
                }
            }
        }
        System.gc();
        // selectNextUnit focuses the first unit with moves; when no unit qualifies, the first own
        // city is selected and the view centres on it.
        if (!selectNextUnit(true)) {
            selectNextCity(true);
        }
    }

    /**
     * Puts the selected city in the centre cell: with 11 columns viewX becomes city.x - 5, and
     * updateViewport wraps a negative result such as 2 - 5 = -3 to boardWidth - 3.
     */
    private static void centerOnSelectedCity() {
        City city = cityById(selectedCityId);
        if (city != null) {
            viewX = city.x - (viewCols >> 1);
            viewY = city.y - (viewRows >> 1);
            updateViewport();
        }
    }

    /**
     * Same centring for any cell; viewCols is odd, so the cell lands exactly in the middle column.
     */
    public static void centerOn(int x, int y) {
        viewX = x - (viewCols >> 1);
        viewY = y - (viewRows >> 1);
        updateViewport();
    }

    /**
     * Picks unit mode when some player unit can still move (focusing it on the way) and cursor
     * mode otherwise, then asks for a full redraw.
     */
    private static void updateCursorMode() {
        if (selectNextUnit(true)) {
            cursorMode = 1;
        } else {
            cursorMode = 0;
        }
        redraw = true;
    }

    /**
     * Each defeat condition is checked in the table's order, and the last one checked sets the
     * result. Key 0 is a cell given as "x;y" (character 59 is ';'). Key 1 is a minimum city count
     * for playerKey. Key 2 is a turn number.
     */
    private static boolean isDefeated() {
        if (defeatConditions.size() <= 0) {
            return false;
        }
        boolean result = false;
        Enumeration keys = defeatConditions.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Object value = defeatConditions.get(key);
            switch (key.intValue()) {
                case 0: {
                    // value is "x;y"
                    String text = (String) value;
                    short x = Short.parseShort(text.substring(0, text.indexOf(59)));
                    short y = Short.parseShort(text.substring(text.indexOf(59) + 1));
                    // Bit 2 marks cells the player has uncovered and bit 4 marks cities, so this
                    // key is judged only once the player has seen the city there; until then
                    // result keeps whatever an earlier key set.
                    if (DataUtil.hasBit(cellFlags[x][y], 2) && DataUtil.hasBit(cellFlags[x][y], 4)) {
                        City city = cityById(cellOwners[x][y]);
                        result = city == null || city.side != playerSide && city.side != neutralSide;
                    }
                    break;
                }
                case 1: {
                    Vector cities = (Vector) citiesBySide.get(playerKey);
                    // A missing city list counts as fewer cities than required.
                    result = cities == null || cities.size() < ((Byte) value).byteValue();
                    break;
                }
                case 2:
                    // Turn keys compare with turnCounter, so a value of 50 is reached once the
                    // counter is 50 or more.
                    result = ((Integer) value).intValue() <= turnCounter;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Decides whether the stage is won. conditionMode 10 wins as soon as any single goal is met;
     * other modes need every goal, and an empty table then never wins. Mode 10 also wins early
     * when the player is the only active side, or when exactly two sides remain and neutralSide is
     * set.
     */
    private static boolean goalsMet() {
        if (conditionMode == 10 && (activeSides.size() == 1 && ((Byte) activeSides.elementAt(0)).byteValue() == playerSide
                || activeSides.size() == 2 && neutralSide != -1)) {
            return true;
        }
        boolean result = goalConditions.size() > 0;
        boolean met = false;
        Enumeration keys = goalConditions.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Object value = goalConditions.get(key);
            switch (key.intValue()) {
                case 0: {
                    // Key 0: playerKey owns at least the given number of cities.
                    Vector cities = (Vector) citiesBySide.get(playerKey);
                    // Goal keys compare with playerKey's lists, so they count only the player's
                    // own cities and units.
                    met = cities != null && cities.size() >= ((Integer) value).intValue();
                    break;
                }
                case 1: {
                    // Key 1: value is "building;count". Buildings that are still under
                    // construction (the cell at siteX, siteY) are not counted.
                    Vector cities = (Vector) citiesBySide.get(playerKey);
                    int count = 0;
                    byte needed = 0;
                    if (cities != null) {
                        String text = (String) value;
                        // Text before the ';' is the building code searched for in each city's 3x3
                        // grid and text after it the count needed, so "12;3" asks for three such
                        // cells over all of the player's cities.
                        byte building = Byte.parseByte(text.substring(0, text.indexOf(59)));
                        needed = Byte.parseByte(text.substring(text.indexOf(59) + 1));
                        Enumeration enumeration = cities.elements();
                        while (enumeration.hasMoreElements()) {
                            City city = cityById((Short) enumeration.nextElement());
                            for (int gx = 0; gx < city.grid.length; gx++) {
                                for (int gy = 0; gy < city.grid[0].length; gy++) {
                                    if (city.grid[gx][gy] == building && (city.siteX != gx || city.siteY != gy)) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    met = cities != null && count >= needed;
                    break;
                }
                // Key 2: the total of yields[4] over playerKey's cities reaches the given number.
                // This case looks up the city list without a null check.
                case 2: {
                    int total = 0;
                    Enumeration enumeration = ((Vector) citiesBySide.get(playerKey)).elements();
                    while (enumeration.hasMoreElements()) {
                        total += cityById((Short) enumeration.nextElement()).yields[4];
                    }
                    met = total >= ((Integer) value).intValue();
                    break;
                }
                case 3: {
                    String text = (String) value;
                    short x = Short.parseShort(text.substring(0, text.indexOf(59)));
                    short y = Short.parseShort(text.substring(text.indexOf(59) + 1));
                    if (DataUtil.hasBit(cellFlags[x][y], 2) && DataUtil.hasBit(cellFlags[x][y], 4)) {
                        City city = cityById(cellOwners[x][y]);
                        // Met once the player has uncovered the cell and owns the city on it.
                        if (city != null && city.side == playerSide) {
                            met = true;
                        }
                    }
                    break;
                }
                // Key 4: value is "type;count". A type of -1 counts units with status 4 instead of
                // units of one type.
                case 4: {
                    Vector units = (Vector) unitsBySide.get(playerKey);
                    byte count = 0;
                    short needed = 0;
                    if (units != null) {
                        String text = (String) value;
                        byte unitType = Byte.parseByte(text.substring(0, text.indexOf(59)));
                        needed = Short.parseShort(text.substring(text.indexOf(59) + 1));
                        Enumeration enumeration = units.elements();
                        while (enumeration.hasMoreElements()) {
                            Entity unit = unitAt(((Short) enumeration.nextElement()).shortValue());
                            // A unit counts when its type matches, or when the type asked for is
                            // -1 and the unit has status 4.
                            if (unit.type != unitType && (unitType != -1 || unit.status != 4)) {
                                continue;
                            }
                            count++;
                        }
                    }
                    met = units != null && count >= needed;
                    break;
                }
                case 5: {
                    Vector units = (Vector) unitsBySide.get(playerKey);
                    met = units != null && units.size() >= ((Integer) value).intValue();
                    break;
                }
                // Keys 6 and 7: the player owns the given building or unit type.
                case 6:
                    // Owner tables hold a bit per side, set for example by checkResearch when an
                    // item is granted.
                    met = DataUtil.hasBit(ShapeDrawer.buildingOwners[((Integer) value).intValue()], playerSide);
                    break;
                case 7:
                    met = DataUtil.hasBit(ShapeDrawer.unitTypeOwners[((Integer) value).intValue()], playerSide);
                    break;
                case 8: {
                    String text = (String) value;
                    short x = Short.parseShort(text.substring(0, text.indexOf(59)));
                    short y = Short.parseShort(text.substring(text.indexOf(59) + 1));
                    // Met as soon as the player has uncovered that cell.
                    met = DataUtil.hasBit(cellFlags[x][y], 2);
                    break;
                }
                case 11:
                    met = ((Integer) value).intValue() <= turnCounter;
                    break;
                default:
                    break;
            }
            // In mode 10 the first met goal returns at once; otherwise result keeps the AND of
            // every key checked so far.
            if (conditionMode == 10 && met) {
                return true;
            }
            result = result && met;
        }
        return result;
    }

    /**
     * Drops each active side that has neither cities nor units, and returns true when the player
     * is out, after queueing message 292. Other dropped sides get message 291, except the neutral
     * side, whose index is just cleared.
     */
    private static boolean removeDeadSides() {
        boolean playerAlive = false;
        for (int index = 0; index < activeSides.size(); index++) {
            byte side = (Byte) activeSides.elementAt(index);
            if (side == playerSide) {
                playerAlive = true;
            }
            Vector cities = (Vector) citiesBySide.get(sideNames[side]);
            if (cities == null || cities.size() == 0) {
                Vector units = (Vector) unitsBySide.get(sideNames[side]);
                if (units == null || units.size() == 0) {
                    removeSide(side);
                    // removeSide already updates sideCount; it is set again here from the shrunken
                    // list.
                    sideCount = (byte) activeSides.size();
                    if (side != neutralSide) {
                        if (side == playerSide) {
                            queueMessage((short) 292, null, null);
                            return true;
                        }
                        queueMessage((short) 291, new Object[]{new Short((short) (263 + side))}, null);
                    } else {
                        neutralSide = -1;
                    }
                }
            }
        }
        // A player who is not in activeSides at all also counts as out.
        if (!playerAlive) {
            queueMessage((short) 292, null, null);
            return true;
        }
        return false;
    }

    /**
     * Wraps the view's top-left cell onto the board in both directions, so any arithmetic on viewX
     * or viewY may leave it out of range until this runs.
     */
    private static void updateViewport() {
        viewX = wrapCoord(viewX, boardWidth);
        viewY = wrapCoord(viewY, boardHeight);
    }

    /**
     * Runs one turn of economy for a side's cities. Cities with size above 0 produce and grow;
     * cities at size 0 lose a building or are abandoned. If the side is out of resources
     * afterwards, one building is sold.
     */
    public static void processSideTurn(byte side) {
        Vector cities = (Vector) citiesBySide.get(sideNames[side]);
        if (cities == null) {
            return;
        }
        for (int i = 0; i < cities.size(); i++) {
            City city = cityById((Short) cities.elementAt(i));
            if (city != null) {
                if (city.size > 0) {
                    // Yields are recomputed first so production, growth and research all use this
                    // turn's values.
                    Map.computeYields(city);
                    if (side == playerSide) {
                        // Player-only statistics: stat 7 adds yields[1], stat 8 adds yields[2],
                        // stat 9 counts the cities that produced, and stat 13 adds up their sizes.
                        Map.sideStats[playerSide][7] += city.yields[1];
                        Map.sideStats[playerSide][8] += city.yields[2];
                        Map.sideStats[playerSide][9]++;
                        Map.sideStats[playerSide][13] += city.size;
                    }
                    // unitScores later pays unit upkeep in updateSide; funds and the reserve both
                    // grow from yields[2], the reserve at half rate.
                    unitScores[side] += city.yields[1];
                    // The half score rises by half of yields[1]: 7 adds 3.
                    unitHalfScores[side] += city.yields[1] >> 1;
                    ShapeDrawer.fundsBySide[side] += city.yields[2];
                    SaveManager.sideReserves[side] += city.yields[2] >> 1;
                    // Growth is capped at yields[0]: size 18 + 4 with a cap of 20 ends at 20.
                    city.size += city.yields[4];
                    if (city.size > city.yields[0]) {
                        city.size = city.yields[0];
                    }
                    // With nothing pending, a player city that yields research (yields[3]) sets
                    // researchTargets to -1. checkResearch then asks the player to choose what to
                    // research.
                    if (ShapeDrawer.researchKinds[side] == 0) {
                        if (city.yields[3] > 0 && side == playerSide) {
                            researchTargets[side] = -1;
                        }
                    } else {
                        // Points grow only while a research kind is set; checkResearch compares
                        // them with the cost.
                        researchPoints[side] += city.yields[3];
                    }
                    // Site coordinates index the city's 3x3 grid, with the city itself at (1, 1);
                    // the board cell is city.x - 1 + siteX, as clearCell computes it.
                    byte buildX = city.siteX;
                    byte buildY = city.siteY;
                    // A positive siteWork is the work left on a building and a negative one is a
                    // demolition in progress. Building 24 progresses at half the rate.
                    if (city.siteWork > 0) {
                        // Size is the work done per turn: a size 6 city takes 6 off siteWork, or 3
                        // on building 24, and Math.max stops at 0.
                        city.siteWork = (byte) Math.max(0, city.siteWork - city.size / (city.grid[buildX][buildY] == 24 ? 2 : 1));
                        if (city.siteWork == 0) {
                            if (city.side == playerSide) {
                                if (city.grid[buildX][buildY] == 24) {
                                    gameOver = true;
                                }
                                // The message carries the building's text id (code + 100) and its
                                // icon; message 180 stays queued until its dialog is answered
                                // through handleEvent style 19.
                                queueMessage((short) 180, new Object[]{city, new Short((short) (city.grid[buildX][buildY] + 100))},
                                        new int[]{1, city.grid[buildX][buildY]});
                            } else if (city.grid[buildX][buildY] == 24) {
                                gameOver = true;
                                queueMessage((short) 293, new Object[]{new Short((short) (263 + side))}, null);
                            }
                            city.siteX = -1;
                            city.siteY = -1;
                        }
                    } else if (city.siteWork < 0) {
                        // A demolition moves toward 0 by size per turn: siteWork -10 in a size 4
                        // city takes three turns (-6, -2, 0).
                        city.siteWork = (byte) Math.min(0, city.siteWork + city.size);
                        if (city.siteWork == 0) {
                            city.siteX = -1;
                            city.siteY = -1;
                            // Once a demolition finishes, the cell takes the building's
                            // replacement from buildingTypes column 1, and the board cell is
                            // flagged as done (bit 3).
                            city.grid[buildX][buildY] = ShapeDrawer.buildingTypes[city.grid[buildX][buildY]][1];
                            short cx = wrapCoord(city.x - 1 + buildX, boardWidth);
                            short cy = wrapCoord(city.y - 1 + buildY, boardHeight);
                            cellFlags[cx][cy] = DataUtil.setBit(cellFlags[cx][cy], 3, true);
                            if (city.side == playerSide) {
                                queueMessage((short) 180, new Object[]{city, new Short((short) (city.grid[buildX][buildY] + 100))},
                                        new int[]{1, city.grid[buildX][buildY]});
                            }
                        }
                    }
                    if (city.productionType != -1) {
                        // Production takes the size off unitWork. When unitWork reaches 0, the unit
                        // appears, the city pays the type's strength in size (never dropping
                        // below 1), and production stops.
                        city.unitWork -= city.size;
                        if (city.unitWork <= 0) {
                            short spawnX = city.x;
                            short spawnY = city.y;
                            // The last building 20 cell found in the scan is used. Without one
                            // spawnX stays -1 and no unit is placed, but the size cost below is
                            // still paid and production still ends.
                            if (Map.unitTypes[city.productionType][3] == 0) {
                                // units of this kind are launched from a harbour cell of the city
                                spawnX = -1;
                                for (int gx = 0; gx < 3; gx++) {
                                    for (int gy = 0; gy < 3; gy++) {
                                        if (city.grid[gx][gy] == 20) {
                                            spawnX = wrapCoord(city.x - 1 + gx, boardWidth);
                                            spawnY = wrapCoord(city.y - 1 + gy, boardHeight);
                                        }
                                    }
                                }
                            }
                            if (spawnX != -1) {
                                if (city.productionOrder == 15) {
                                    city.productionOrder = 14;
                                }
                                // The new unit gets a fresh id and this city as home; spawned on
                                // the city cell it joins the garrison, on a building 20 cell it is
                                // placed on that cell.
                                placeUnit(new Entity(city.side, spawnX, spawnY, city.productionType, city.productionOrder, city.id), -1);
                            }
                            // A size 5 city paying a type strength of 6 would reach -1 and is
                            // raised back to 1.
                            city.size -= Map.unitTypes[city.productionType][6];
                            if (city.size < 1) {
                                city.size = 1;
                            }
                            city.unitWork = 0;
                            city.productionType = -1;
                        }
                    }
                    // The first of buildings 8 to 11 that the city has sets the unrest factor;
                    // without one it stays 1.
                    byte unrest = 1;
                    for (int slot = 0; slot < 4; slot++) {
                        if (city.buildingCounts[8 + slot] > 0) {
                            unrest = ShapeDrawer.buildingTypes[8 + slot][0];
                            break;
                        }
                    }
                    // The shift applies to (size - unrest*12). With size 40 and unrest 1 the
                    // threshold is 7, so a roll of 1..40 loses people about 7 times in 40. Small
                    // cities below 12 per unrest point cannot lose this way.
                    if (DataUtil.randomInt(1, city.size) <= city.size - unrest * 12 >> 2) {
                        // Up to half the size can be lost: a size 20 city loses between 1 and 10.
                        int lost = DataUtil.randomInt(1, city.size >> 1);
                        city.size -= lost;
                        Object note;
                        // The message gets note 182 only when no unrest building applied;
                        // otherwise the note is empty.
                        if (unrest == 1) {
                            note = new Short((short) 182);
                        } else {
                            note = "";
                        }
                        if (city.side == playerSide) {
                            queueMessage((short) 181, new Object[]{city.name, new Integer(lost), note}, null);
                        }
                    }
                    continue;
                }
                // A city at size 0 loses one building other than its centre and the site under
                // construction, and size goes back to 1. Only with no such building left is the
                // city abandoned.
                boolean abandoned = true;
                // Setting gx to 4 ends the outer loop once a single building has been removed.
                for (int gx = 0; gx < 3; gx++) {
                    int gy = 0;
                    while (gy < 3) {
                        if (city.grid[gx][gy] < 0 || gx == 1 && gy == 1 || gx == city.siteX && gy == city.siteY) {
                            gy++;
                            continue;
                        }
                        clearCell(city, gx, gy);
                        abandoned = false;
                        city.size = 1;
                        gx = 4;
                        break;
                    }
                }
                if (abandoned) {
                    cellFlags[city.x][city.y] = DataUtil.setBit(cellFlags[city.x][city.y], 4, false);
                    // The first garrison unit takes the cell. The rest stack on top of it, and all
                    // of them leave the city as status 1 units that keep the city's visibility
                    // mask.
                    if (city.garrison.size() > 0) {
                        // The cell is emptied first so that, with a garrison, the first unit's id
                        // becomes its sole owner and later units stack on it.
                        cellOwners[city.x][city.y] = 0;
                        for (int g = 0; g < city.garrison.size(); g++) {
                            Entity unit = unitAt(((Short) city.garrison.elementAt(g)).shortValue());
                            if (g == 0) {
                                cellOwners[city.x][city.y] = unit.id;
                            } else {
                                stackUnit(unit, unit.x, unit.y);
                            }
                            unit.status = 1;
                            unit.seenBy = city.seenBy;
                        }
                    } else {
                        cellOwners[city.x][city.y] = 0;
                    }
                    ((Vector) citiesBySide.get(sideNames[city.side])).removeElement(new Short(city.id));
                    // the next city has moved into this place of the list
                    i--;
                    cellsById.remove(new Short(city.id));
                    if (playerSide == city.side || DataUtil.hasBit(city.seenBy, playerSide)) {
                        refreshMiniCell(city.x, city.y, true);
                        refreshMiniRect(city.x - 1, city.y - 1, 3, 3);
                    }
                    // Remaining buildings are cleared one by one so clearCell also clears bit 3 on
                    // each of their board cells.
                    for (int gx = 0; gx < 3; gx++) {
                        for (int gy = 0; gy < 3; gy++) {
                            if (city.grid[gx][gy] > -1) {
                                clearCell(city, gx, gy);
                            }
                        }
                    }
                    if (city.side == playerSide) {
                        queueMessage((short) 183, new Object[]{city.name}, null);
                    }
                }
            }
        }
        if (cities.size() > 0 && (unitScores[side] <= 0 || ShapeDrawer.fundsBySide[side] <= 0)) {
            // out of resources: sell one building, starting from a random city
            int start = DataUtil.randomInt(0, cities.size() - 1);
            int index = start;
            boolean firstPass = true;
            // The scan starts at a random city and wraps round the list once; the first building
            // found outside the centre and the site is sold, and the method returns.
            while (index != start || firstPass) {
                City city = cityById((Short) cities.elementAt(index));
                for (int gx = 0; gx < 3; gx++) {
                    for (int gy = 0; gy < 3; gy++) {
                        byte building = city.grid[gx][gy];
                        if (building >= 0 && (gx != 1 || gy != 1) && (gx != city.siteX || gy != city.siteY)) {
                            // The refund is half of ten times the building's column 6: a value of
                            // 8 gives 40 funds. The score refund uses column 3 the same way.
                            int funds = ShapeDrawer.buildingTypes[building][6] * 10 >> 1;
                            int score = ShapeDrawer.buildingTypes[building][3] * 10 >> 1;
                            ShapeDrawer.fundsBySide[side] += funds;
                            unitScores[side] += score;
                            clearCell(city, gx, gy);
                            if (playerSide == side) {
                                queueMessage((short) 185, new Object[]{city.name, new Integer(funds), new Integer(score)}, new int[]{1, building});
                            }
                            return;
                        }
                    }
                }
                index++;
                if (index >= cities.size()) {
                    index = 0;
                    firstPass = false;
                }
            }
            return;
        }
    }

    /**
     * Reveals a width by height block for side. Cities and units of other sides in it become seen
     * by the side; for the player, every cell in it is marked as seen and painted on the minimap. Corners
     * wrap around the board.
     */
    static void revealArea(int x, int y, int width, int height, byte side) {
        // The block starts at (x, y) and each coordinate wraps, so a block at -1, -1 covers the
        // last row and column too.
        for (int dx = 0; dx < width; dx++) {
            short cx = wrapCoord(x + dx, boardWidth);
            for (int dy = 0; dy < height; dy++) {
                short cy = wrapCoord(y + dy, boardHeight);
                // Only a cell's top unit is marked, because unitAt returns the last unit of a
                // stack.
                if (cellOwners[cx][cy] != 0) {
                    if (isCity(cx, cy)) {
                        City city = cityById(cellOwners[cx][cy]);
                        if (city != null && city.side != side) {
                            city.seenBy = DataUtil.setBit(city.seenBy, side, true);
                        }
                    } else {
                        Entity unit = unitAt(cx, cy);
                        if (unit != null && unit.side != side) {
                            unit.seenBy = DataUtil.setBit(unit.seenBy, side, true);
                        }
                    }
                }
                if (side == playerSide) {
                    cellFlags[cx][cy] = DataUtil.setBit(cellFlags[cx][cy], 2, true);
                }
                if (side == playerSide) {
                    refreshMiniCell(cx, cy, true);
                }
            }
        }
        // Owner dots are repainted over a rectangle one cell larger on each side, after the
        // terrain pixels above may have covered dots inside the block.
        refreshMiniRect(x - 1, y - 1, width + 2, height + 2);
    }

    /**
     * Empties every per-game table and zeroes the owner and flag grids in place, keeping the sizes
     * loadLevel gave them; before any level is loaded the grids can still be null.
     */
    public static void clearBoardState() {
        citiesBySide.clear();
        unitsBySide.clear();
        cellsById.clear();
        stackedGroups.clear();
        activeSides.removeAllElements();
        if (cellOwners != null) {
            for (int x = 0; x < cellOwners.length; x++) {
                for (int y = 0; y < cellOwners[0].length; y++) {
                    cellOwners[x][y] = 0;
                }
            }
        }
        if (cellFlags != null) {
            for (int x = 0; x < cellFlags.length; x++) {
                for (int y = 0; y < cellFlags[0].length; y++) {
                    cellFlags[x][y] = 0;
                }
            }
        }
        System.gc();
    }

    /**
     * Brings a view-relative offset into range for drawing wrapped cells. An offset below min gets
     * size added: -38 on a 40-wide board becomes 2. An offset at or above max but below size comes
     * out unchanged, so such cells stay outside the area drawUnit draws.
     */
    private static int wrapIntoRange(int value, int min, int max, int size) {
        if (value < min) {
            value = value - size * (value / size) + size;
        }
        if (value >= max) {
            value = value - size * (value / size - 1) - size;
        }
        return value;
    }

    /**
     * Wraps a coordinate into 0 to size - 1 for offsets up to a few board widths: -1 with size 10
     * gives -1 - 0 + 10 = 9, -13 gives -13 + 10 + 10 = 7, and 23 gives 23 - 10 - 10 = 3.
     */
    public static short wrapCoord(int value, int size) {
        if (value < 0) {
            value = value - size * (value / size) + size;
        }
        // A value of exactly -size reaches size after the first step, so this step is needed too:
        // -10 becomes 10, then 10 - 0 - 10 = 0.
        if (value >= size) {
            value = value - size * (value / size - 1) - size;
        }
        return (short) value;
    }

    /**
     * Empties one slot of a city's 3x3 grid; if it was the construction or demolition site, the
     * site is cancelled too. Bit 3 of the matching board cell is cleared, the bit a finished
     * demolition sets and that handleEvent action 211 checks.
     */
    public static void clearCell(City city, int gx, int gy) {
        city.grid[gx][gy] = -1;
        if (city.siteX == gx && city.siteY == gy) {
            city.siteX = -1;
            city.siteY = -1;
            city.siteWork = 0;
        }
        short cx = wrapCoord(city.x - 1 + gx, boardWidth);
        short cy = wrapCoord(city.y - 1 + gy, boardHeight);
        cellFlags[cx][cy] = DataUtil.setBit(cellFlags[cx][cy], 3, false);
    }

    /**
     * Removes every reference the board holds to a unit: its side list, its cell, garrison, stack
     * or carrier, and cellsById. A non-negative owner on a city cell means the unit is in the
     * garrison, and on another cell that the unit is the sole owner, so the cell is emptied. A
     * carried unit is taken from its carrier's cargo only if the carrier still exists.
     */
    private static void detachUnit(Entity unit) {
        Vector units = (Vector) unitsBySide.get(sideNames[unit.side]);
        if (units != null) {
            units.removeElement(new Short(unit.id));
        }
        if (unit.status != 6) {
            if (cellOwners[unit.x][unit.y] >= 0) {
                if (isCity(unit.x, unit.y)) {
                    cityById(cellOwners[unit.x][unit.y]).garrison.removeElement(new Short(unit.id));
                } else {
                    cellOwners[unit.x][unit.y] = 0;
                }
            } else {
                removeFromStack(unit.x, unit.y, unit.id);
            }
        } else if (unitAt(unit.carrierId) != null) {
            unitAt(unit.carrierId).cargo.removeElement(new Short(unit.id));
        }
        cellsById.remove(new Short(unit.id));
        // The minimap is repainted only when the player has uncovered the cell.
        if (DataUtil.hasBit(cellFlags[unit.x][unit.y], 2)) {
            refreshMiniCell(unit.x, unit.y, true);
            refreshMiniRect(unit.x - 1, unit.y - 1, 3, 3);
        }
    }

    /**
     * Removes a side from play and drops its city and unit lists; the City and Entity objects
     * themselves stay in cellsById unless removed elsewhere.
     */
    private static void removeSide(byte side) {
        activeSides.removeElement(new Byte(side));
        sideCount = (byte) activeSides.size();
        citiesBySide.remove(sideNames[side]);
        unitsBySide.remove(sideNames[side]);
    }

    /**
     * Removes a unit together with everything it carries. When it lost a fight (status 20), the
     * rest of its stack goes too.
     */
    public static void removeUnitFully(Entity unit, int conqueror) {
        if (unit.cargo != null && unit.cargo.size() > 0) {
            // Detaching a carried unit takes its id out of this cargo list, so element 0 changes
            // on each pass until the list is empty.
            while (unit.cargo.size() > 0) {
                removeUnit(unitAt(((Short) unit.cargo.elementAt(0)).shortValue()), conqueror);
            }
        }
        if (unit.status == 20 && cellOwners[unit.x][unit.y] < 0) {
            removeFromStack(unit.x, unit.y, unit.id);
            // each member leaves the stack as it goes, and the last one, left alone on the cell, goes too
            while (cellOwners[unit.x][unit.y] != 0) {
                removeUnit(unitAt(unit.x, unit.y), conqueror);
            }
        }
        removeUnit(unit, conqueror);
    }

    /**
     * Marks the view centre on the minimap with one pixel that flashes white while pulseOffset is
     * above 2 and black otherwise. The centre cell is scaled into the minimap: on a 40-wide board
     * with a 45-pixel minimap, column 20 lands at 2 + 900/40 = 24 plus DataUtil.ceilExtra's term.
     * The frame sits 2 pixels in, and 12 pixels higher when the bottom bar is used (not compact
     * and screen height at least 129).
     */
    private static void drawMiniCursor(Graphics g, int pulse) {
        if (Settings.toggles[5]) {
            int barHeight = !Game.compactUi && (Game.compactUi || screenHeight >= 129) ? 12 : 0;
            int px = 2 + wrapCoord(viewX + (viewCols >> 1), boardWidth) * miniWidth / boardWidth
                    + DataUtil.ceilExtra(wrapCoord(viewX + (viewCols >> 1), boardWidth) * miniWidth, boardWidth);
            int py = screenHeight - miniHeight - 2 - barHeight + wrapCoord(viewY + (viewRows >> 1), boardHeight) * miniHeight / boardHeight
                    + DataUtil.ceilExtra(wrapCoord(viewY + (viewRows >> 1), boardHeight) * miniHeight, boardHeight);
            g.setColor(pulse > 2 ? COLOR_WHITE : 0);
            g.setClip(px, py, 1, 1);
            g.drawLine(px, py, px, py);
        }
    }

    /**
     * Centres the text over the cell: half its pixel width is taken off the cell's middle, and the
     * text sits 11 pixels above the cell's top edge.
     */
    private static void drawLabel(Graphics g, Graphics offscreen, byte[] text, int col, int row) {
        int width = text.length * BaseWidget.CHAR_WIDTH;
        DataUtil.drawText(g, offscreen, text, col * tileSize + boardLeft - (width >> 1) + (tileSize >> 1), row * tileSize + boardTop - 12 + 1);
    }

    /**
     * Scans a wrapped rectangle of board cells and draws each city whose centre lies in it.
     */
    private static void drawCities(Graphics g, Graphics offscreen, int x, int y, int width, int height) {
        for (int dx = 0; dx < width; dx++) {
            short cx = wrapCoord(dx + x, boardWidth);
            for (int dy = 0; dy < height; dy++) {
                short cy = wrapCoord(dy + y, boardHeight);
                if (isCity(cx, cy)) {
                    City city = cityById(cellOwners[cx][cy]);
                    if (city != null) {
                        drawCity(g, offscreen, city);
                    }
                }
            }
        }
    }

    private static void drawCity(Graphics g, Graphics offscreen, City city) {
        if (!DataUtil.hasBit(city.seenBy, playerSide)) {
            return;
        }
        // Offsets go through wrapIntoRange with a two-cell margin, because a city's buildings
        // spread one cell past its centre.
        int col = wrapIntoRange(city.x - viewX, -2, viewCols + 2, boardWidth);
        int row = wrapIntoRange(city.y - viewY, -2, viewRows + 2, boardHeight);
        int px = col * tileSize + boardLeft;
        int py = row * tileSize + boardTop;
        for (int dy = -1; dy < 2; dy++) {
            short cy = wrapCoord(city.y + dy, boardHeight);
            for (int dx = -1; dx < 2; dx++) {
                short cx = wrapCoord(city.x + dx, boardWidth);
                byte building = city.grid[dx + 1][dy + 1];
                if (dx == 0 && dy == 0) {
                    // The centre cell shows the side's city frame, kept in side stat 16 by endTurn
                    // and resetGame.
                    DataUtil.drawSprite(g, offscreen, 3, Map.sideStats[city.side][16], px, py);
                }
                // Buildings are drawn only on cells the player has uncovered.
                if (building >= 0 && DataUtil.hasBit(cellFlags[cx][cy], 2)) {
                    // the cell under construction shows a building-site frame instead
                    DataUtil.drawSprite(g, offscreen, 1,
                            city.siteX == dx + 1 && city.siteY == dy + 1
                            ? building != 20 && building != 21 && building != 24 && city.siteWork >= 0 ? 30 : 31 : building,
                            px + dx * tileSize - (dx << 1), py + dy * tileSize - dy * (dx == 0 ? 2 : 6));
                }
            }
        }
        // The bar compares size with yields[0], the growth cap, in the side's colour.
        drawBar(g, offscreen, city.size, city.yields[0], px, py - 3, tileSize, sideColor(city.side));
        if (city.garrison.size() != 0) {
            DataUtil.drawText(g, offscreen, DataUtil.textBytes(ShapeDrawer.labels[5]), px, py);
        }
        if (showLabels && DataUtil.hasBit(city.seenBy, playerSide)) {
            drawLabel(g, offscreen, city.name, col, row);
        }
    }

    /**
     * Once every unit has moved, the text cycles with Game.tick: ticks up to 16 show allMovedText,
     * up to 32 endTurnText, and later ticks the turn label; otherwise the turn label is always
     * shown. The box is sized for the longer of allMovedText and the turn label and sits at the
     * bottom right, 12 pixels higher when the full bottom bar is used.
     */
    private static void drawTurnBox(Graphics g) {
        byte[] text;
        if (allMoved && Game.tick <= 16) {
            text = allMovedText;
        } else if (allMoved && Game.tick <= 32) {
            text = endTurnText;
        } else {
            text = turnLabel;
        }
        int width = Math.max(allMovedText.length, turnLabel.length) * BaseWidget.CHAR_WIDTH;
        int x = screenWidth - 2 - width;
        int y = screenHeight - 7 - 4;
        if (screenHeight >= 129 && !Game.compactUi) {
            y -= 12;
        }
        DataUtil.drawBox(g, x - 3, y - 1, width + 4, 11, true, COLOR_PALE_OLIVE);
        DataUtil.drawBox(g, x - 2, y, width + 2, 9, false, COLOR_PALE_OLIVE);
        DataUtil.drawText(g, text, x - 1, y + 1);
    }

    /**
     * Draws a 2-pixel bar filled in proportion to value over max, on g, offscreen or both. Both
     * sides are scaled by 64: width 16, value 5, max 10 gives (80 << 6) / 640 = 8 pixels. A max of
     * 0 is replaced by 1 to avoid dividing by zero.
     */
    private static void drawBar(Graphics g, Graphics offscreen, int value, int max, int x, int y, int width, int color) {
        int scaledMax = max << 6;
        if (scaledMax == 0) {
            scaledMax = 1;
        }
        if (g != null) {
            g.setClip(x, y, width, 3);
            g.setColor(0);
            g.fillRect(x, y, width - 1, 2);
            g.setColor(color);
            g.fillRect(x, y, (width * value << 6) / scaledMax, 2);
            g.setColor(0);
            g.drawRect(x, y, width - 1, 2);
        }
        if (offscreen != null) {
            offscreen.setClip(x, y, width, 3);
            offscreen.setColor(0);
            offscreen.fillRect(x, y, width - 1, 2);
            offscreen.setColor(color);
            offscreen.fillRect(x, y, (width * value << 6) / scaledMax, 2);
            offscreen.setColor(0);
            offscreen.drawRect(x, y, width - 1, 2);
        }
    }

    /**
     * Draws the terrain for the view plus a one-cell margin, then cities with a two-cell margin.
     * With centerOnly only the 3x3 block around the centre cell is redrawn, with a 5x5 area for
     * cities.
     */
    private static void drawTerrainLayer(Graphics g, Graphics offscreen, boolean centerOnly) {
        int endCol = viewCols + 1;
        int endRow = viewRows + 1;
        int startCol = -1;
        int startRow = -1;
        if (centerOnly) {
            startCol = (viewCols >> 1) - 1;
            endCol = (viewCols >> 1) + 2;
            startRow = (viewRows >> 1) - 1;
            endRow = (viewRows >> 1) + 2;
        }
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                drawCellTerrain(g, offscreen, col, row);
            }
        }
        int x = viewX - 2;
        int y = viewY - 2;
        int width = viewCols + 4;
        int height = viewRows + 4;
        if (centerOnly) {
            x = viewX + (viewCols >> 1) - 2;
            y = viewY + (viewRows >> 1) - 2;
            width = 5;
            height = 5;
        }
        drawCities(g, offscreen, x, y, width, height);
    }

    /**
     * Draws terrain, cities and units both to g and to boardImage. The image's graphics are
     * shifted by -originX, -originY, so the 3x3 block around the centre cell lands at the image's
     * origin, and the shift is undone afterwards because the Graphics object comes from the same
     * image each call.
     */
    public static void drawBoard(Graphics g, boolean centerOnly, int skipId) {
        Graphics offscreen = boardImage.getGraphics();
        offscreen.translate(-originX, -originY);
        drawTerrainLayer(g, offscreen, centerOnly);
        drawUnitLayer(g, offscreen, centerOnly, skipId);
        offscreen.translate(originX, originY);
        System.gc();
    }

    public static void drawTerrainTile(Graphics g, Graphics offscreen, int x, int y, int frame) {
        DataUtil.drawSprite(g, offscreen, 0, frame, x, y);
    }

    /**
     * Draws the full bottom bar with text 227 right-aligned and text 228 at the left edge.
     */
    private static void drawBottomBar(Graphics g) {
        DataUtil.drawBox(g, 0, screenHeight - 12 + 1, screenWidth, 13, true, -1);
        DataUtil.drawBox(g, 1, screenHeight - 12 + 2, screenWidth - 2, 11, false, COLOR_PALE_OLIVE);
        DataUtil.drawText(g, (short) 227, screenWidth - DataUtil.loadBytes((short) 227).length * BaseWidget.CHAR_WIDTH, screenHeight - 7 - 1);
        DataUtil.drawText(g, (short) 228, 4, screenHeight - 7 - 1);
    }

    /**
     * Grows the bar by one pixel per call until it is taller than 12, then draws the full bar;
     * handleBoardKey treats heights 1 to 12 as still sliding in.
     */
    private static void drawSlidingBar(Graphics g) {
        DataUtil.drawBox(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight, true, -1);
        DataUtil.drawBox(g, 1, screenHeight - bottomBarHeight + 1, screenWidth - 2, bottomBarHeight - 2, false, COLOR_PALE_OLIVE);
        if (bottomBarHeight > 12) {
            drawBottomBar(g);
        } else {
            bottomBarHeight++;
        }
    }

    /**
     * Blits the minimap image 2 pixels inside a double frame whose top-left is at (x, y).
     */
    public static void drawMinimapFrame(Graphics g, int x, int y) {
        g.setClip(x, y, miniWidth + 4, miniHeight + 4);
        g.drawImage(miniImage, x + 2, y + 2, 0);
        DataUtil.drawBox(g, x, y, miniWidth + 4, miniHeight + 4, true, -1);
        DataUtil.drawBox(g, x + 1, y + 1, miniWidth + 2, miniHeight + 2, false, -1);
    }

    /**
     * Advances a visible move by one pixel each call until moveStep passes tileSize, then finishes
     * the move. Finishing may open the player's city, select the next unit, open the menu or
     * recentre on the unit.
     */
    private static void drawMoveAnim(Graphics g) {
        if (movingUnit == null) {
            return;
        }
        moveStep++;
        if (moveStep > tileSize) {
            moveStep = 0;
            refreshEdges = true;
            // A unit that just boarded is drawn as its carrier at the destination, so the carrier
            // shows on top again.
            if (movingUnit.status == 6) {
                drawUnit(g, null, unitAt(movingUnit.x, movingUnit.y));
            }
            if (isCity(movingUnit.x, movingUnit.y) && movingUnit.side == playerSide) {
                centerOn(movingUnit.x, movingUnit.y);
                openCityAt(movingUnit.x, movingUnit.y);
            } else if (movingUnit.side == playerSide) {
                redraw = true;
                // The pause is longer with toggles[3], the same toggle under which moveUnit
                // animates every pixel step.
                if (movingUnit.moves <= 0) {
                    try {
                        if (Settings.toggles[3]) {
                            Thread.sleep(200L);
                        } else {
                            Thread.sleep(50L);
                        }
                    } catch (InterruptedException e) {}
                    if (!selectNextUnit(true)) {
                        // No player unit can move any more; without toggles[4] redraw is dropped
                        // and the menu opens, otherwise the view stays on the unit in cursor mode.
                        allMoved = true;
                        if (!Settings.toggles[4]) {
                            redraw = false;
                            Game.openMenu = true;
                        } else {
                            centerOn(movingUnit.x, movingUnit.y);
                            cursorMode = 0;
                        }
                    }
                } else {
                    centerOn(movingUnit.x, movingUnit.y);
                }
            } else {
                centerOn(movingUnit.x, movingUnit.y);
            }
        } else {
            g.drawImage(boardImage, originX, originY, 0);
            if (moveStep > 0) {
                // The view was centred on the starting cell, so the centre slot is at originX +
                // tileSize and the destination is one tile further in the move direction.
                if (cellOwners[movingUnit.x][movingUnit.y] < 0) {
                    Vector group = (Vector) stackedGroups.get(new Short(cellOwners[movingUnit.x][movingUnit.y]));
                    // The mover is the top (last) id of the stack it joined, so element size - 2
                    // is the unit it lands on, drawn still at the destination.
                    DataUtil.drawSprite(g, 2, unitAt(((Short) group.elementAt(group.size() - 2)).shortValue()).type,
                            originX + tileSize + moveDx * tileSize, originY + tileSize + moveDy * tileSize);
                }
                short fromX = wrapCoord(movingUnit.x - moveDx, boardWidth);
                short fromY = wrapCoord(movingUnit.y - moveDy, boardHeight);
                // A unit left on the starting cell, outside a city, is drawn back into the centre
                // slot beneath the moving sprite.
                if (cellOwners[fromX][fromY] != 0 && !DataUtil.hasBit(cellFlags[fromX][fromY], 4) && unitAt(fromX, fromY) != null) {
                    DataUtil.drawSprite(g, 2, unitAt(fromX, fromY).type, originX + tileSize, originY + tileSize);
                }
            }
            DataUtil.drawSprite(g, 2, movingUnit.type, originX + tileSize + moveDx * moveStep, originY + tileSize + moveDy * moveStep);
        }
    }

    /**
     * Repaints owner dots only, for occupied cells in a wrapped rectangle; terrain pixels are left
     * alone.
     */
    private static void refreshMiniRect(int x, int y, int width, int height) {
        for (int dx = 0; dx < width; dx++) {
            short cx = wrapCoord(x + dx, boardWidth);
            for (int dy = 0; dy < height; dy++) {
                short cy = wrapCoord(y + dy, boardHeight);
                if (cellOwners[cx][cy] != 0) {
                    refreshMiniCell(cx, cy, false);
                }
            }
        }
    }

    /**
     * Paints one minimap pixel for a cell the player has uncovered. With terrainOnly it takes the
     * land or water colour; otherwise a city or top unit the player has seen gets off-white for
     * the player's side and red for any other. Other cells are left as they are.
     */
    private static void refreshMiniCell(int x, int y, boolean terrainOnly) {
        if (DataUtil.hasBit(cellFlags[x][y], 2)) {
            int px = x * miniWidth / boardWidth + DataUtil.ceilExtra(x * miniWidth, boardWidth);
            int py = y * miniHeight / boardHeight + DataUtil.ceilExtra(y * miniHeight, boardHeight);
            int color = -1;
            if (terrainOnly) {
                color = isLand(x, y) ? COLOR_GREEN : COLOR_SKY_BLUE;
            } else if (cellOwners[x][y] != 0) {
                if (DataUtil.hasBit(cellFlags[x][y], 4)) {
                    City city = cityById(cellOwners[x][y]);
                    if (city != null && DataUtil.hasBit(city.seenBy, playerSide)) {
                        color = city.side == playerSide ? COLOR_OFF_WHITE : COLOR_RED;
                    }
                } else {
                    Entity unit = unitAt(x, y);
                    if (unit != null && DataUtil.hasBit(unit.seenBy, playerSide)) {
                        color = unit.side == playerSide ? COLOR_OFF_WHITE : COLOR_RED;
                    }
                }
            }
            if (color > -1) {
                miniGraphics.setColor(color);
                miniGraphics.drawLine(px, py, px, py);
            }
        }
    }

    /**
     * Draws a framed box holding a label and a value and returns its width, so boxes can be
     * chained. Values above 9999 show in thousands: 12345 prints as 12 followed by text 96.
     */
    public static short drawValueBox(Graphics g, int x, int y, int label, int value, int color) {
        String text = new StringBuffer().append(ShapeDrawer.labels[label])
                .append(value > 9999
                ? new StringBuffer().append(String.valueOf(value / 1000)).append(DataUtil.textOf((short) 96)).toString()
                : String.valueOf(value)).toString();
        int width = text.length() * BaseWidget.CHAR_WIDTH;
        DataUtil.drawBox(g, x, y, width + 8, 11, true, -1);
        DataUtil.drawBox(g, x + 1, y + 1, width + 6, 9, false, color);
        DataUtil.drawText(g, text, x + 4, y + 2);
        return (short) (width + 8);
    }

    /**
     * Draws the score box, then the funds box right after it using the first box's returned width.
     * The score box is brown while the player's summed yields[1] (stat 7) exceeds its summed unit
     * strength (stat 3), the upkeep updateSide charges, and red otherwise.
     */
    public static void drawResourceBoxes(Graphics g, int side, int x, int y) {
        drawValueBox(g, x + drawValueBox(g, x, y, 1, unitScores[side], Map.sideStats[playerSide][7] > Map.sideStats[playerSide][3] ? COLOR_BROWN : COLOR_RED), y, 2, ShapeDrawer.fundsBySide[side],
                COLOR_BROWN);
    }

    /**
     * Draws one bar per non-neutral side, scaled to the best score. The score is 2*stat 9 + stat 3
     * + stat 13 + 4 research counts, and it is never below 1.
     */
    static void drawSideBars(Graphics g, int x, int y, int width, int height) {
        int maxScore = 1;
        int count = 0;
        int size = activeSides.size();
        for (byte index = 0; index < size; index++) {
            byte side = (Byte) activeSides.elementAt(index);
            if (side != neutralSide) {
                int score = 2 * Map.sideStats[side][9] + Map.sideStats[side][3] + Map.sideStats[side][13] + 4 * SaveManager.researchCounts[side];
                if (score == 0) {
                    score = 1;
                }
                maxScore = maxScore > score ? maxScore : score;
                count++;
            }
        }
        // Every bar gets the same height; one pixel per side is kept off the total.
        int barHeight = (height - count) / count;
        for (byte index = 0; index < size; index++) {
            byte side = (Byte) activeSides.elementAt(index);
            if (side != neutralSide) {
                int score = 2 * Map.sideStats[side][9] + Map.sideStats[side][3] + Map.sideStats[side][13] + 4 * SaveManager.researchCounts[side];
                if (score == 0) {
                    score = 1;
                }
                // Widths scale against the best score, so a side with half of it gets half the
                // width.
                DataUtil.drawBox(g, x, y, width * score / maxScore, barHeight, true, sideColors[side]);
                y += barHeight;
            }
        }
    }

    /**
     * Draws one view cell. A cell the player has not uncovered gets fog frame 0 of image 4 and
     * nothing else. Others get the terrain frame from column 5, plus column 6 as an overlay when
     * it differs, then edge pieces toward the four straight neighbours.
     */
    private static void drawCellTerrain(Graphics g, Graphics offscreen, int col, int row) {
        short cx = wrapCoord(col + viewX, boardWidth);
        short cy = wrapCoord(row + viewY, boardHeight);
        int px = col * tileSize + boardLeft;
        int py = row * tileSize + boardTop;
        if (!DataUtil.hasBit(cellFlags[cx][cy], 2)) {
            DataUtil.drawSprite(g, offscreen, 4, 0, px, py);
            return;
        }
        drawTerrainTile(g, offscreen, px, py, Map.terrainTypes[terrain[cx][cy]][5]);
        if (Map.terrainTypes[terrain[cx][cy]][5] != Map.terrainTypes[terrain[cx][cy]][6]) {
            drawTerrainTile(g, offscreen, px, py, Map.terrainTypes[terrain[cx][cy]][6]);
        }
        // odd directions are the four straight neighbours
        for (int dir = 1; dir < 8; dir += 2) {
            short nx = wrapCoord(cx + Map.dirOffsets[0][dir], boardWidth);
            short ny = wrapCoord(cy + Map.dirOffsets[1][dir], boardHeight);
            // A land cell whose frame is 17 gets an image 7 piece toward each neighbour whose
            // frame is 15 or 16: frame 0 for 15 or 2 for 16, plus 1 when the direction has a
            // horizontal offset.
            if (Map.terrainTypes[terrain[cx][cy]][5] == 17 && isLand(cx, cy)) {
                byte neighbour = Map.terrainTypes[terrain[nx][ny]][5];
                if (neighbour == 15 || neighbour == 16) {
                    DataUtil.drawSprite(g, offscreen, 7, (neighbour == 16 ? 2 : 0) + Math.abs(Map.dirOffsets[0][dir]), px, py,
                            (dir == 3 ? 1 : 0) * (tileSize >> 1), (dir == 7 ? 1 : 0) * (tileSize >> 1), (dir == 5 ? 1 : 0) * (tileSize >> 1),
                            (dir == 1 ? 1 : 0) * (tileSize >> 1));
                }
            }
            // Toward a neighbour still hidden, fog frame 1 is drawn with a tile less an eighth, 14
            // pixels on a 16-pixel tile, passed only in the argument slot for that direction.
            if (!DataUtil.hasBit(cellFlags[nx][ny], 2)) {
                DataUtil.drawSprite(g, offscreen, 4, 1, px, py, (dir == 3 ? 1 : 0) * (tileSize - (tileSize >> 3)),
                        (dir == 7 ? 1 : 0) * (tileSize - (tileSize >> 3)), (dir == 5 ? 1 : 0) * (tileSize - (tileSize >> 3)),
                        (dir == 1 ? 1 : 0) * (tileSize - (tileSize >> 3)));
            }
        }
    }

    /**
     * Draws three image 5 markers that move with pulseOffset around (x, y), plus the minimap
     * cursor. paintGame passes the middle of the centre cell: originX + 16 + 8 = 24 on 16-pixel
     * tiles, 24 + 12 = 36 on 24-pixel tiles.
     */
    private static void drawCursorMarks(Graphics g, int x, int y) {
        int pulse = pulseOffset();
        drawMiniCursor(g, pulse);
        DataUtil.drawSprite(g, 5, 1, x - (DataUtil.imageInfo[5][2] >> 1) - 1, y + pulse + (tileSize >> 1));
        DataUtil.drawSprite(g, 5, 3, x - pulse - DataUtil.imageInfo[5][2] - (tileSize >> 1), y - (DataUtil.imageInfo[5][2] >> 1));
        DataUtil.drawSprite(g, 5, 7, x + pulse + (tileSize >> 1), y - (DataUtil.imageInfo[5][2] >> 1));
    }

    /**
     * Draws a unit if it lies in the view plus one cell. It shows the fortified sprite at status 4,
     * a stack count or a status 2 mark, a strength bar, and the status 3 or 4 label.
     */
    private static void drawUnit(Graphics g, Graphics offscreen, Entity unit) {
        int col = wrapIntoRange(unit.x - viewX, -2, viewCols + 2, boardWidth);
        int row = wrapIntoRange(unit.y - viewY, -2, viewRows + 2, boardHeight);
        // Only cells up to one beyond each edge of the view are drawn, matching the margin
        // drawTerrainLayer covers.
        if (col >= -1 && col < viewCols + 1 && row >= -1 && row < viewRows + 1) {
            int px = col * tileSize + boardLeft;
            int py = row * tileSize + boardTop;
            if (unit.status == 4) {
                DataUtil.drawSprite(g, offscreen, 1, 25, px, py);
            } else {
                DataUtil.drawSprite(g, offscreen, 2, unit.type, px, py);
                if (cellOwners[unit.x][unit.y] < 0) {
                    Vector group = (Vector) stackedGroups.get(new Short(cellOwners[unit.x][unit.y]));
                    if (group != null) {
                        DataUtil.drawText(g, offscreen, DataUtil.textBytes(String.valueOf(group.size())), px, py);
                    }
                } else if (unit.status == 2) {
                    DataUtil.drawText(g, offscreen, DataUtil.textBytes(ShapeDrawer.labels[5]), px, py);
                }
            }
            // The strength bar compares strength with the type's column 6, its full strength.
            drawBar(g, offscreen, unit.strength, Map.unitTypes[unit.type][6], px, py - 4, tileSize, sideColor(unit.side));
            int note = 0;
            if (unit.status == 3) {
                note = 165;
            } else if (unit.status == 4) {
                note = 166;
            }
            if (note != 0) {
                drawLabel(g, offscreen, DataUtil.loadBytes((short) note), col, row);
            }
        }
    }

    /**
     * Overlay for the focused moving unit, drawn only when no move animation runs. On a frame with
     * refreshEdges set the edge states are recomputed and no markers drawn; later frames draw a
     * marker for each state of 1 or 2, frame 8 for an enemy and the direction number otherwise.
     */
    private static void drawUnitStatus(Graphics g, Entity unit) {
        if (moveStep != 0) {
            return;
        }
        int pulse = pulseOffset();
        drawMiniCursor(g, pulse);
        // Markers sit half a tile plus 2 pixels from the cell's centre and bob outward with
        // pulseOffset.
        int reach = pulse + (tileSize >> 1) + 2;
        int halfWidth = DataUtil.imageInfo[5][2] >> 1;
        int halfHeight = DataUtil.imageInfo[5][3] >> 1;
        int centerX = tileSize * wrapCoord(unit.x - viewX, boardWidth) + boardLeft + (tileSize >> 1);
        int centerY = tileSize * wrapCoord(unit.y - viewY, boardHeight) + boardTop + (tileSize >> 1);
        for (int dir = 0; dir < 8; dir++) {
            if (refreshEdges) {
                // 2 = enemy, 1 = friendly or reachable, 0 = blocked
                short nx = wrapCoord(unit.x + Map.dirOffsets[0][dir], boardWidth);
                short ny = wrapCoord(unit.y + Map.dirOffsets[1][dir], boardHeight);
                if (cellOwners[nx][ny] != 0) {
                    if (isCity(nx, ny)) {
                        edgeStates[dir] = (byte) (cityById(cellOwners[nx][ny]).side != unit.side ? 2 : 1);
                    } else {
                        Entity other = unitAt(nx, ny);
                        edgeStates[dir] = (byte) (other != null && other.side != unit.side ? 2 : 1);
                    }
                } else {
                    // An empty neighbour counts only if its land or water matches what the unit
                    // type needs.
                    edgeStates[dir] = (byte) (isLand(nx, ny) == (Map.unitTypes[unit.type][3] != 0) ? 1 : 0);
                }
            } else if (edgeStates[dir] > 0) {
                // The (offset - 1) times half a sprite shifts each marker so it sits outside the
                // cell on its side: an x offset of -1 moves it a full sprite width left, 0 by half
                // a width, 1 not at all.
                DataUtil.drawSprite(g, 5, edgeStates[dir] == 2 ? 8 : dir, centerX + Map.dirOffsets[0][dir] * reach + (Map.dirOffsets[0][dir] - 1) * halfWidth,
                        centerY + Map.dirOffsets[1][dir] * reach + (Map.dirOffsets[1][dir] - 1) * halfHeight);
            }
        }
        refreshEdges = false;
        // After 24 ticks of focus (focusIfReady resets tick to 1) a box shows attack, defence and
        // whole moves left, 27 ninths showing as 3.
        if (Game.touchState == 1 && Game.tick > 24) {
            String text = new StringBuffer().append('|').append(String.valueOf(Map.unitStat(unit, 1))).append(']')
                    .append(String.valueOf(Map.unitStat(unit, 2))).append(';').append(String.valueOf(unit.moves / 9)).toString();
            DataUtil.drawBox(g, centerX - (tileSize >> 1) - tileSize, centerY - (tileSize >> 1) - tileSize, text.length() * BaseWidget.CHAR_WIDTH + 4, 11, true, COLOR_PALE_OLIVE);
            DataUtil.drawText(g, text, centerX - (tileSize >> 1) - tileSize + 2, centerY - (tileSize >> 1) - tileSize + 2);
        }
    }

    /**
     * skipId keeps one unit out of the drawn board so paintGame can draw it on top, moving or
     * highlighted; units the player has not seen are never drawn.
     */
    private static void drawUnitsExcept(Graphics g, Graphics offscreen, int x, int y, int width, int height, int skipId) {
        for (int dx = 0; dx < width; dx++) {
            short cx = wrapCoord(dx + x, boardWidth);
            for (int dy = 0; dy < height; dy++) {
                short cy = wrapCoord(dy + y, boardHeight);
                if (cellOwners[cx][cy] != 0) {
                    Entity unit = unitAt(cx, cy);
                    if (unit != null && DataUtil.hasBit(unit.seenBy, playerSide) && unit.id != skipId) {
                        drawUnit(g, offscreen, unit);
                    }
                }
            }
        }
    }

    /**
     * Draws units with a one-cell margin around the view, or just the 3x3 block around the centre
     * with centerOnly.
     */
    private static void drawUnitLayer(Graphics g, Graphics offscreen, boolean centerOnly, int skipId) {
        int x = viewX - 1;
        int y = viewY - 1;
        int width = viewCols + 2;
        int height = viewRows + 2;
        if (centerOnly) {
            x = viewX + (viewCols >> 1) - 1;
            y = viewY + (viewRows >> 1) - 1;
            width = 3;
            height = 3;
        }
        drawUnitsExcept(g, offscreen, x, y, width, height, skipId);
    }

    /**
     * Advances a visible fight by one frame. At frame -1 an exchange is resolved and the hit
     * animation restarts at the loser's cell; after frame 5 a fallen unit is removed as in
     * attack's hidden path. animating stays true, with exchanges continuing on later frames, until
     * one side reaches 0 strength, and each frame sleeps 70 ms.
     */
    private static void drawFight(Graphics g) {
        if (animFrame == -1) {
            resolveFight();
            animFrame = 0;
            // fightCount counts exchanges; while paused, the hit sound stops after 27 of them.
            fightCount++;
            if (!paused || fightCount <= 27) {
                Game.sound.play(0, 1);
            }
        }
        g.drawImage(boardImage, originX, originY, 0);
        drawUnit(g, null, defender);
        drawUnit(g, null, attacker);
        // The hit sprite is moved 4 pixels in on 24-pixel tiles.
        DataUtil.drawSprite(g, 6, animFrame, wrapCoord(hitX - viewX, boardWidth) * tileSize + boardLeft + (tileSize == 24 ? 4 : 0),
                wrapCoord(hitY - viewY, boardHeight) * tileSize + boardTop + (tileSize == 24 ? 4 : 0));
        animFrame++;
        if (animFrame > 5) {
            animFrame = -1;
            if (attacker.strength <= 0) {
                removeUnitFully(attacker, defender.side);
                animating = false;
                defender.experience++;
                refreshMiniCell(defender.x, defender.y, true);
                refreshMiniRect(defender.x - 1, defender.y - 1, 3, 3);
            } else if (defender.strength <= 0) {
                defender.status = 20;
                removeUnitFully(defender, attacker.side);
                animating = false;
                attacker.experience++;
                refreshMiniCell(attacker.x, attacker.y, true);
                refreshMiniRect(attacker.x - 1, attacker.y - 1, 3, 3);
            }
        }
        // After a player attack ends with the attacker out of moves, the next ready unit is
        // selected, or the menu opens unless toggles[4] is set.
        if (!animating && attacker.side == playerSide && attacker.moves <= 0) {
            redraw = true;
            if (!selectNextUnit(true)) {
                if (!Settings.toggles[4]) {
                    Game.openMenu = true;
                } else {
                    cursorMode = 0;
                }
            }
        }
        if (!animating && !paused) {
            Game.sound.play(2, -1);
        }
        try {
            Thread.sleep(70L);
        } catch (InterruptedException e) {}
    }

    /**
     * Closes the player's turn. Dead sides are dropped first, so a player with nothing left stops
     * here. Then a met goal sets Game.stageWon and a defeat queues message 292. Otherwise the
     * player's side is settled: stats cleared, units paid and healed, cities run, research
     * checked, and the turn counter and label advanced.
     */
    public static void endTurn() {
        Game.openMenu = false;
        Game.inPaint = false;
        popupShown = false;
        if (removeDeadSides()) {
            return;
        }
        if (goalsMet()) {
            Game.stageWon = true;
        } else if (isDefeated()) {
            queueMessage((short) 292, null, null);
        } else {
            gameOver = false;
            Game.turnTimer = 300;
            // Twice the number of active sides less one, at least 1: 3 sides give 5.
            Game.sideTurns = (byte) Math.max(1, (activeSides.size() << 1) - 1);
            Game.turnStep = 0;
            Game.busy = true;
            Game.lockInput = true;
            Game.popupVisible = true;
            Game.sceneState = 1;
            paused = true;
            // Stats 0 to 13 must be cleared before updateSide and processSideTurn add this turn's
            // totals into them.
            clearSideStats(playerSide);
            updateSide(playerSide);
            processSideTurn(playerSide);
            // Research is checked after processSideTurn so this turn's points count.
            checkResearch(playerSide);
            Map.sideStats[playerSide][16] = (short) Map.cityFrame(playerSide);
            Map.refreshStats();
            turnCounter++;
            rebuildTurnLabel();
            // Every tenth turn (10, 20, ...) with toggles[6] on and the game not over, the game is
            // saved to slot 4.
            if (Settings.toggles[6] && turnCounter % 10 == 0 && !gameOver) {
                SaveManager.slot = 4;
                SaveManager.dispatchAction(SaveManager.MODE_AUTOSAVE);
                // the save ends with paused cleared; messages wait until the other sides are done
                paused = true;
            }
        }
    }

    /**
     * Selects the city on the cell by its owner id and tells the Game object, which reacts through
     * focusChanged.
     */
    private static void openCityAt(int x, int y) {
        selectedCityId = cellOwners[x][y];
        game.focusChanged();
    }

    /**
     * Repaints the whole minimap. First each pixel takes the land or water colour of the board
     * cell it maps to, if uncovered: pixel 44 of 45 on a 40-wide board maps to 44 * 40 / 45 = 39
     * plus DataUtil.ceilExtra's term. Then every uncovered occupied cell gets an owner dot, as
     * refreshMiniCell draws them.
     */
    static void drawMinimap() {
        if (Settings.toggles[5]) {
            miniGraphics.setColor(0);
            miniGraphics.fillRect(0, 0, miniWidth, miniHeight);
            for (int px = miniWidth - 1; px >= 0; px--) {
                int x = px * boardWidth / miniWidth + DataUtil.ceilExtra(px * boardWidth, miniWidth);
                for (int py = miniHeight - 1; py >= 0; py--) {
                    int y = py * boardHeight / miniHeight + DataUtil.ceilExtra(py * boardHeight, miniHeight);
                    if (DataUtil.hasBit(cellFlags[x][y], 2)) {
                        miniGraphics.setColor(isLand(x, y) ? COLOR_GREEN : COLOR_SKY_BLUE);
                        miniGraphics.drawLine(px, py, px, py);
                    }
                }
            }
            for (int x = boardWidth - 1; x >= 0; x--) {
                for (int y = boardHeight - 1; y >= 0; y--) {
                    if (DataUtil.hasBit(cellFlags[x][y], 2) && cellOwners[x][y] != 0) {
                        int px = x * miniWidth / boardWidth + DataUtil.ceilExtra(x * miniWidth, boardWidth);
                        int py = y * miniHeight / boardHeight + DataUtil.ceilExtra(y * miniHeight, boardHeight);
                        if (DataUtil.hasBit(cellFlags[x][y], 4)) {
                            City city = cityById(cellOwners[x][y]);
                            if (city != null && DataUtil.hasBit(city.seenBy, playerSide)) {
                                miniGraphics.setColor(city.side == playerSide ? COLOR_OFF_WHITE : COLOR_RED);
                                miniGraphics.drawLine(px, py, px, py);
                            }
                        } else {
                            Entity unit = unitAt(x, y);
                            if (unit != null && DataUtil.hasBit(unit.seenBy, playerSide)) {
                                miniGraphics.setColor(unit.side == playerSide ? COLOR_OFF_WHITE : COLOR_RED);
                                miniGraphics.drawLine(px, py, px, py);
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Triangle wave over a 12-tick cycle: tick 0 gives 6, tick 3 gives 3, tick 6 gives 0 and tick
     * 9 gives 3 again.
     */
    public static int pulseOffset() {
        return Math.abs(6 - (Game.tick - 12 * (Game.tick / 12)));
    }

    /**
     * Returns null for an unknown id and for a unit's id, since both kinds share cellsById.
     */
    static City cityById(short id) {
        Object found = cellsById.get(new Short(id));
        if (found instanceof City) {
            return (City) found;
        }
        return null;
    }

    private static int sideColor(byte side) {
        if (side == neutralSide) {
            return COLOR_WHITE;
        }
        return sideColors[side];
    }

    /**
     * Returns the unit shown on a cell: null for a city cell, the sole owner for a positive value,
     * or the last id of a stack's group for a negative one.
     */
    private static Entity unitAt(int x, int y) {
        if (isCity(x, y)) {
            return null;
        }
        short id = cellOwners[x][y];
        if (id < 0) {
            // negative ids name a stack; its top unit is the last one
            id = (Short) ((Vector) stackedGroups.get(new Short(id))).lastElement();
        }
        return unitAt(id);
    }

    /**
     * Returns null for an unknown id and for a city's id.
     */
    public static Entity unitAt(short id) {
        Object found = cellsById.get(new Short(id));
        return found instanceof Entity ? (Entity) found : null;
    }

    /**
     * Returns the focused unit. If it is gone, it takes playerKey's first unit, or marks that
     * there is none and returns null.
     */
    private static Entity focusUnit() {
        Object found = cellsById.get(new Short(focusId));
        // Only a missing id triggers the fallback; a focus id that now names a city would reach
        // the cast below.
        if (found == null) {
            Vector units = (Vector) unitsBySide.get(playerKey);
            if (units != null && units.size() > 0) {
                focusId = (Short) units.elementAt(0);
                found = cellsById.get(new Short(focusId));
            } else {
                focusId = -1;
                allMoved = true;
            }
        }
        return (Entity) found;
    }

    /**
     * Resets per-game state: ids, conditions, unit type and building owners, research, bans. Each
     * side starts with 100 funds and score, and computer sides get a random kind of
     * difficulty+0..2.
     */
    public static void resetGame() {
        // The three texts are loaded once and reused by every later game.
        if (endTurnText == null) {
            endTurnText = DataUtil.loadBytes((short) 238);
            allMovedText = DataUtil.loadBytes((short) 237);
            turnPrefix = DataUtil.loadBytes((short) 239);
        }
        gameOverShown = false;
        turnCounter = 1;
        rebuildTurnLabel();
        nextGroupId = -1;
        nextId = 1;
        goalConditions.clear();
        defeatConditions.clear();
        // playerSide is derived from playerKey on each reset, so playerKey must be set first.
        playerSide = SaveManager.indexOfSide(playerKey);
        neutralSide = -1;
        selectedCityId = -1;
        focusId = -1;
        redraw = true;
        moveStep = 0;
        conditionMode = 10;
        failedSide = -1;
        for (byte index = 0; index < ShapeDrawer.unitTypeOwners.length; index++) {
            ShapeDrawer.unitTypeOwners[index] = 0;
        }
        for (byte index = 0; index < ShapeDrawer.buildingOwners.length; index++) {
            ShapeDrawer.buildingOwners[index] = 0;
        }
        for (byte index = 0; index < SaveManager.researchCounts.length; index++) {
            SaveManager.researchCounts[index] = 0;
            ShapeDrawer.researchKinds[index] = 0;
            researchTargets[index] = 0;
            researchPoints[index] = 0;
        }
        for (byte index = 0; index < ShapeDrawer.bannedUnitTypes.length; index++) {
            ShapeDrawer.bannedUnitTypes[index][0] = -1;
            ShapeDrawer.bannedUnitTypes[index][1] = -1;
            ShapeDrawer.bannedBuildings[index][0] = -1;
            ShapeDrawer.bannedBuildings[index][1] = -1;
        }
        for (byte side = 0; side < sideNames.length; side++) {
            if (side == playerSide) {
                Map.sideKinds[side] = 2;
            } else {
                // Computer kinds are Settings.difficulty plus 0, 1 or 2; the kind indexes
                // kindCombatPercents and ShapeDrawer.costs, and the player's kind 2 gives no
                // combat change.
                Map.sideKinds[side] = (byte) (DataUtil.randomInt(0, 2) + Settings.difficulty);
            }
            ShapeDrawer.fundsBySide[side] = 100;
            unitScores[side] = 100;
            unitHalfScores[side] = 50;
            SaveManager.sideReserves[side] = 50;
            Map.sideStats[side][16] = (short) Map.cityFrame(side);
        }
    }

    /**
     * Fits whole tiles to the screen, makes both counts odd and centres the grid. A 240-pixel
     * width with 24-pixel tiles gives 10 columns, cut to 9, boardLeft (240 - 216) >> 1 = 12 and
     * originX 3 * 24 + 12 = 84, the left edge of the column before the centre one.
     */
    static void updateLayout() {
        viewCols = screenWidth / tileSize;
        viewRows = screenHeight / tileSize;
        // force an odd number of columns and rows so there is a centre cell
        viewCols -= 1 - viewCols % 2;
        viewRows -= 1 - viewRows % 2;
        boardLeft = screenWidth - viewCols * tileSize >> 1;
        boardTop = screenHeight - viewRows * tileSize >> 1;
        originX = ((viewCols >> 1) - 1) * tileSize + boardLeft;
        originY = ((viewRows >> 1) - 1) * tileSize + boardTop;
    }

    /**
     * Bit 4 of cellFlags, set by addCity and cleared when a city is abandoned.
     */
    public static boolean isCity(int x, int y) {
        return DataUtil.hasBit(cellFlags[x][y], 4);
    }

    /**
     * Start points are taken from the level until a (0, 0) pair, at most 5. The first one for
     * which Map.findPath returns anything other than 10 makes the spot acceptable.
     */
    private static boolean hasPathToStart(short x, short y) {
        for (int i = 0; i < 5 && (Map.startXs[i] != 0 || Map.startYs[i] != 0); i++) {
            if (Map.findPath(x, y, Map.startXs[i], Map.startYs[i], 90, false, playerSide, (byte) 1) != 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Terrain codes of 43 and above are land, the rest water; a unit type's column 3 decides
     * which it needs.
     */
    public static boolean isLand(int x, int y) {
        return terrain[x][y] >= 43;
    }

    /**
     * A level is a continuation stage when its mission file opens and its second byte is -15. Any
     * failure reads as not.
     */
    static boolean isContinuation(byte level) {
        // The stream is opened inside the try, so a missing file leaves it null and the close in
        // finally fails quietly.
        boolean found = false;
        DataInputStream stream = null;
        try {
            stream = DataUtil.openDataStream("/dat/m", level);
            stream.readByte();
            found = stream.readByte() == -15;
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
        return found;
    }

    /**
     * Stores the id from a city list and centres the view on it only when asked.
     */
    private static void selectCity(Object id, boolean center) {
        selectedCityId = (Short) id;
        if (center) {
            centerOnSelectedCity();
        }
    }

    /**
     * Focuses the unit if it has moves left and matches the mode. When moving, that means status 1
     * units. Otherwise it means units that are neither status 1 nor carried (6), leaving out status
     * 2 units sitting in a city.
     */
    private static boolean focusIfReady(Object id, boolean moving) {
        // The unit must exist; the id comes from the player's unit list.
        Entity unit = unitAt(((Short) id).shortValue());
        boolean inCity = isCity(unit.x, unit.y);
        if (unit.moves > 0 && (unit.status == 1 && moving || unit.status != 1 && unit.status != 6 && !moving && (unit.status != 2 || !inCity))) {
            focusId = unit.id;
            if (cellOwners[unit.x][unit.y] < 0) {
                // bring the unit to the top of its stack
                Vector group = (Vector) stackedGroups.get(new Short(cellOwners[unit.x][unit.y]));
                group.removeElement(new Short(unit.id));
                group.addElement(new Short(unit.id));
            }
            if (moving) {
                centerOn(unit.x, unit.y);
                Game.touchState = 1;
                Game.tick = 1;
                refreshEdges = true;
            }
            redraw = true;
            return true;
        }
        return false;
    }

    /**
     * Handles one key on the board. Keys are ignored during a move animation, before a pending
     * redraw, while paused, and while the bottom bar is sliding in. Commands 0 and 1 cycle cities
     * and units, 10 acts on the focused unit or the centre cell, and 11 leaves unit mode or cycles
     * non-moving units. Other commands go to Game.applyCommand, and then arrows scroll the view or
     * move the focused unit.
     */
    static void handleBoardKey(int key) {
        if (moveStep == 0 && !redraw && !paused && (bottomBarHeight <= 0 || bottomBarHeight > 12)) {
            boolean moved = false;
            int command = game.pollCommand(key);
            // On short screens a shown bottom bar is hidden by any command other than zoom, and
            // that key does nothing else.
            if (screenHeight < 129 && !Game.compactUi && bottomBarHeight > 12 && command != Game.cmdZoomIn && command != Game.cmdZoomOut) {
                bottomBarHeight = 0;
                redraw = true;
                return;
            }
            if (command == Game.cmdZoomIn) {
                // On short screens the first zoom key starts the bottom bar sliding in, and a
                // second one, once it is shown, hides it and zooms.
                if (screenHeight < 129) {
                    if (bottomBarHeight == 0) {
                        bottomBarHeight = 1;
                    } else if (bottomBarHeight > 12) {
                        bottomBarHeight = 0;
                        Game.zoomIn();
                    }
                } else {
                    Game.zoomIn();
                }
            } else if (command == Game.cmdZoomOut) {
                if (screenHeight < 129) {
                    if (bottomBarHeight == 0) {
                        bottomBarHeight = 1;
                    } else if (bottomBarHeight > 12) {
                        bottomBarHeight = 0;
                        Game.zoomOut();
                    }
                } else {
                    Game.zoomOut();
                }
            }
            switch (command) {
                case 0:
                    // Command 0 cycles own cities, preferring one near the view centre, and leaves
                    // unit mode.
                    if (selectNextCity(true)) {
                        redraw = true;
                        cursorMode = 0;
                    }
                    return;
                case 1:
                    cursorMode = 1;
                    // Command 1 enters unit mode; with no unit able to move the focus is dropped
                    // and the menu opens.
                    if (!selectNextUnit(true)) {
                        focusId = -1;
                        Game.openMenu = true;
                        return;
                    }
                    break;
                case 10:
                    if (cursorMode == 1) {
                        showUnitMenu(false);
                    } else {
                        short cx = wrapCoord(viewX + (viewCols >> 1), boardWidth);
                        short cy = wrapCoord(viewY + (viewRows >> 1), boardHeight);
                        if (DataUtil.hasBit(cellFlags[cx][cy], 2)) {
                            if (isCity(cx, cy)) {
                                City city = cityById(cellOwners[cx][cy]);
                                // A foreign city shows dialog 171 with its name and size if the
                                // player has seen it; the player's own city opens.
                                if (city.side != playerSide) {
                                    if (DataUtil.hasBit(city.seenBy, playerSide)) {
                                        Game.openDialog((byte) 0, null, (short) 171, new Object[]{city.name, new Integer(city.size)},
                                                new short[]{90}, (short) 137);
                                    }
                                } else {
                                    openCityAt(cx, cy);
                                }
                            } else if (cellOwners[cx][cy] != 0) {
                                Entity unit = unitAt(cx, cy);
                                if (unit.side == playerSide) {
                                    // A lone status 1 unit with moves becomes the moving focus,
                                    // and one without moves shows its info. Other own units that
                                    // are not carried get the unit menu, enemy units the player
                                    // has not seen show terrain info, and seen ones show unit
                                    // info.
                                    if (unit.status == 1 && cellOwners[cx][cy] > 0) {
                                        if (unit.moves > 0) {
                                            cursorMode = 1;
                                            focusId = unit.id;
                                            redraw = true;
                                        } else {
                                            showUnitInfo(unit);
                                        }
                                    } else if (unit.status != 6) {
                                        focusId = unit.id;
                                        showUnitMenu(false);
                                    }
                                } else if (!DataUtil.hasBit(unit.seenBy, playerSide)) {
                                    showTerrainInfo(cx, cy);
                                } else {
                                    showUnitInfo(unit);
                                }
                            } else {
                                showTerrainInfo(cx, cy);
                            }
                        }
                    }
                    return;
                case 11:
                    if (cursorMode == 1) {
                        // In unit mode command 11 returns to cursor mode and redraws the 3x3 block
                        // around the centre, which had been left without the focused unit.
                        cursorMode = 0;
                        refreshEdges = true;
                        drawBoard(null, true, 0);
                        break;
                    }
                    // Otherwise it focuses the next unit that is not moving but still has moves,
                    // in mode 2, centred on it.
                    if (selectNextUnit(false)) {
                        cursorMode = 2;
                        Entity unit = unitAt(focusId);
                        if (unit != null) {
                            centerOn(unit.x, unit.y);
                        }
                        break;
                    }
                    cursorMode = 0;
                    break;
                default:
                    moved = Game.applyCommand(command);
                    break;
            }
            // Outside unit mode the arrows scroll the view; in unit mode they move the focused
            // status 1 unit one cell.
            if (cursorMode != 1) {
                if (Game.scrollDx != 0 || Game.scrollDy != 0) {
                    viewX += Game.scrollDx;
                    viewY += Game.scrollDy;
                    updateViewport();
                    redraw = true;
                }
            } else if (!allMoved && moved) {
                Entity unit = focusUnit();
                if (unit != null && unit.status == 1) {
                    moveUnit(unit, Game.scrollDx, Game.scrollDy, false);
                }
            }
            return;
        }
    }

    /**
     * Reads a level map: width and height bytes, five start point pairs, then width * height
     * terrain bytes stored row by row. It makes fresh flag and owner grids of the same size and
     * builds the minimap image the first time. Any read error is swallowed, leaving whatever was
     * read so far.
     */
    static void loadLevel(byte level) {
        if (level == loadedLevel) {
            return;
        }
        DataInputStream stream = null;
        try {
            stream = DataUtil.openDataStream("/dat/p", level);
            boardWidth = stream.readByte();
            boardHeight = stream.readByte();
            for (int i = 0; i < 5; i++) {
                Map.startXs[i] = stream.readByte();
                Map.startYs[i] = stream.readByte();
            }
            terrain = new byte[boardWidth][boardHeight];
            byte[] data = new byte[boardWidth * boardHeight];
            stream.readFully(data);
            int index = 0;
            for (int y = 0; y < boardHeight; y++) {
                for (int x = 0; x < boardWidth; x++) {
                    terrain[x][y] = data[index++];
                }
            }
            cellFlags = new byte[boardWidth][boardHeight];
            cellOwners = new short[boardWidth][boardHeight];
            loadedLevel = level;
            if (miniGraphics == null) {
                // The minimap is at most 30 high and 50 wide, about 1.5 times as wide as high. A
                // 208-pixel screen gives 37, cut to 30, and width 45.
                miniHeight = (byte) Math.min(30, screenHeight * 18 / 100);
                miniWidth = (byte) Math.min(50, miniHeight + (miniHeight >> 1));
                // It is shrunk further when it would not fit in half the screen left beside a
                // 3-tile band: with 16-pixel tiles on a 208 screen the limit is (208 - 48) / 2 - 4
                // = 76, so 30 stays.
                if ((screenHeight - 3 * tileSize >> 1) - 4 < miniHeight) {
                    miniHeight = (byte) ((screenHeight - 3 * tileSize >> 1) - 4);
                    miniWidth = (byte) (miniHeight + (miniHeight >> 1));
                }
                miniImage = Image.createImage(miniWidth, miniHeight);
                miniGraphics = miniImage.getGraphics();
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Tries to move a unit one step. It returns 0 with no moves left, 1 when the step is refused,
     * 2 when an attack starts instead, 4 when checkTarget stops a join, and 3 after a move. The
     * destination's owner picks the case: empty cell, city, or another unit. The source cell is
     * released only after the destination has accepted the unit.
     */
    public static byte moveUnit(Entity unit, int stepX, int stepY, boolean checkTarget) {
        if (unit.moves <= 0) {
            return 0;
        }
        boolean captured = false;
        short fromX = unit.x;
        short fromY = unit.y;
        short toX = wrapCoord(fromX + stepX, boardWidth);
        short toY = wrapCoord(fromY + stepY, boardHeight);
        // Column 3 of the unit type is its domain: 0 water, 1 land, 2 both.
        if (cellOwners[toX][toY] == 0) {
            if (isLand(toX, toY)) {
                if (Map.unitTypes[unit.type][3] == 0) {
                    return 1;
                }
            } else if (Map.unitTypes[unit.type][3] == 1) {
                return 1;
            }
            // The unit claims the empty cell at once; its own x and y change only after the source
            // cell is released.
            cellOwners[toX][toY] = unit.id;
        } else if (isCity(toX, toY)) {
            City city = cityById(cellOwners[toX][toY]);
            if (city.side == unit.side) {
                if (Map.unitTypes[unit.type][3] == 0) {
                    return 1;
                }
                // A type 0 unit goes to the front of the garrison and others to the back; attacks
                // on a city strike the last garrison unit.
                if (unit.type == 0) {
                    city.garrison.insertElementAt(new Short(unit.id), 0);
                } else {
                    city.garrison.addElement(new Short(unit.id));
                }
            } else {
                if (city.garrison.size() > 0) {
                    // Units of types 0, 1 and 2 cannot attack a garrisoned city, so the step is
                    // just refused.
                    if (unit.type != 1 && unit.type != 0 && unit.type != 2) {
                        attack(unit, unitAt(((Short) city.garrison.lastElement()).shortValue()));
                        return 2;
                    }
                    return 1;
                }
                if (Map.unitTypes[unit.type][3] == 0) {
                    return 1;
                }
                // empty enemy city: take it over
                updateSeenBy(unit);
                ((Vector) citiesBySide.get(sideNames[city.side])).removeElement(new Short(city.id));
                byte previousOwner = city.side;
                city.side = unit.side;
                city.productionType = -1;
                Vector cities = (Vector) citiesBySide.get(sideNames[city.side]);
                if (cities == null) {
                    cities = new Vector();
                    citiesBySide.put(sideNames[city.side], cities);
                }
                cities.addElement(new Short(city.id));
                city.garrison.addElement(new Short(unit.id));
                if (city.siteWork > 0) {
                    clearCell(city, city.siteX, city.siteY);
                }
                city.siteX = -1;
                city.siteY = -1;
                city.siteWork = 0;
                // A city taken from any side but the neutral one loses half its size: 9 becomes 4.
                if (previousOwner != neutralSide) {
                    city.size >>= 1;
                }
                captured = true;
                if (unit.side != playerSide) {
                    unit.homeId = city.id;
                    // A computer side homes the capturing unit in the city and gives it order 2
                    // through Map.giveOrder.
                    Map.giveOrder(unit, (byte) 2);
                    if (previousOwner == playerSide) {
                        queueMessage((short) 189, new Object[]{city.name}, null);
                    }
                } else {
                    // A player capture can win the stage at once; otherwise dialog 188 names the
                    // city. The 7x7 block around it is uncovered either way.
                    if (goalsMet()) {
                        gameOver = true;
                        removeDeadSides();
                        Game.stageWon = true;
                    } else {
                        Game.openDialog((byte) 0, null, (short) 188, new Object[]{city.name}, new short[]{90}, (short) 158);
                    }
                    revealArea(city.x - 3, city.y - 3, 7, 7, playerSide);
                }
            }
            // A unit whose home city no longer exists adopts the city it entered.
            if (cityById(unit.homeId) == null) {
                unit.homeId = city.id;
            }
        } else {
            Entity other = unitAt(toX, toY);
            if (other.side != unit.side) {
                // Computer units of types 0 to 2 never attack a unit. Nor does a unit with no
                // cargo list attack when both cells are water.
                if (unit.side != playerSide && (unit.type == 0 || unit.type == 1 || unit.type == 2)
                        || !isLand(fromX, fromY) && unit.cargo == null && !isLand(toX, toY)) {
                    return 1;
                }
                attack(unit, other);
                return 2;
            }
            // Only a unit without a cargo list can board, and only a unit with a cargo list can
            // carry.
            if (unit.cargo == null && other.cargo != null) {
                // boarding a friendly carrier
                if (unit.status == 9 || unit.status == 8) {
                    return 1;
                }
                // Capacity is the carrier type's column 6: with 4 the fifth unit is refused, and
                // the player sees dialog 202 with that number.
                if (other.cargo.size() >= Map.unitTypes[other.type][6]) {
                    if (unit.side == playerSide) {
                        Game.openDialog((byte) 0, null, (short) 202, new Object[]{new Byte(Map.unitTypes[other.type][6])}, new short[]{90},
                                (short) 164);
                    }
                    return 1;
                }
                other.cargo.addElement(new Short(unit.id));
                unit.status = 6;
                unit.moves = 0;
                unit.carrierId = other.id;
            } else {
                // A unit needing the other terrain cannot join a unit type that does not, and
                // nothing joins a unit with no landmass from a different landmass.
                if (Map.unitTypes[unit.type][3] == 0 && Map.unitTypes[other.type][3] != 0 || other.landmass == -1 && unit.landmass != other.landmass) {
                    return 1;
                }
                // With checkTarget, a unit joins another only when that one is in status 4 or its
                // cell is the mover's own target.
                if (checkTarget && other.status != 4 && (unit.targetX != toX || unit.targetY != toY)) {
                    return 4;
                }
                stackUnit(unit, toX, toY);
            }
        }
        // The old cell is released: a sole owner clears it, an own city drops the unit from its
        // garrison, and a stack removes it.
        if (cellOwners[fromX][fromY] == unit.id) {
            cellOwners[fromX][fromY] = 0;
        } else if (isCity(fromX, fromY)) {
            City city = cityById(cellOwners[fromX][fromY]);
            if (city != null) {
                if (city.side == unit.side) {
                    city.garrison.removeElement(new Short(unit.id));
                }
            } else {
                cellOwners[fromX][fromY] = 0;
            }
        } else if (cellOwners[fromX][fromY] < 0) {
            removeFromStack(fromX, fromY, unit.id);
        }
        // Moves may go negative: 9 left on terrain costing 2 leaves -9, which showUnitInfo shows
        // as 0.
        unit.moves -= 9 * Map.terrainTypes[terrain[toX][toY]][0];
        boolean animated = false;
        // Only moves the player can see are animated. The view centres on the starting cell, and
        // without toggles[3] the animation starts at its last step, so it finishes within the next
        // frame or two.
        if (DataUtil.hasBit(unit.seenBy, playerSide)) {
            movingUnit = unit;
            animated = true;
            moveDx = stepX;
            moveDy = stepY;
            moveStep = 1;
            centerOn(movingUnit.x, movingUnit.y);
            redraw = unit.side != playerSide;
            if (!Settings.toggles[3]) {
                moveStep = tileSize - 1;
            }
        }
        // Changing between land and water cells ends the unit's moves and updates its
        // landmass.
        if (isLand(toX, toY) != isLand(unit.x, unit.y)) {
            unit.moves = 0;
            unit.landmass = Map.landmassAt(toX, toY);
            if (unit.type == 0 && unit.landmass != -1) {
                Map.sideStats[unit.side][15] = unit.landmass;
            }
        }
        unit.x = toX;
        unit.y = toY;
        // A capture already rebuilt visibility before the coordinates changed, so it is not
        // rebuilt again here.
        if (!captured) {
            updateSeenBy(unit);
        }
        // A visible computer unit that is not animated still pulls the view onto its new cell.
        if (!animated && unit.side != playerSide && DataUtil.hasBit(unit.seenBy, playerSide)) {
            centerOn(unit.x, unit.y);
            redraw = true;
        }
        if (unit.side == playerSide) {
            revealArea(unit.x - 1, unit.y - 1, 3, 3, playerSide);
        }
        if (DataUtil.hasBit(unit.seenBy, playerSide)) {
            refreshMiniCell(unit.x, unit.y, true);
            refreshMiniRect(unit.x - 1, unit.y - 1, 3, 3);
        }
        if (animated) {
            refreshMiniCell(fromX, fromY, true);
            refreshMiniRect(fromX - 1, fromY - 1, 3, 3);
        }
        return 3;
    }

    /**
     * Focuses the next player city after selectedCityId, wrapping to the first. With nearCursor, it
     * first tries the nearest own city to the view centre.
     */
    static boolean selectNextCity(boolean nearCursor) {
        Vector cities = (Vector) citiesBySide.get(playerKey);
        if (cities != null && cities.size() != 0) {
            int current;
            if (selectedCityId == -1) {
                // nothing selected: the first city is the next one
                current = -1;
            } else {
                if (nearCursor) {
                    short cx = wrapCoord(viewX + (viewCols >> 1), boardWidth);
                    short cy = wrapCoord(viewY + (viewRows >> 1), boardHeight);
                    if (!isCity(cx, cy)) {
                        // search outwards from the cursor for an own city
                        int radius = Math.min(viewCols, viewRows) >> 1;
                        for (int r = 0; r < radius; r++) {
                            for (int dx = -1 - r; dx <= 1 + r; dx++) {
                                short nx = wrapCoord(dx + cx, boardWidth);
                                for (int dy = -1 - r; dy <= 1 + r; dy++) {
                                    short ny = wrapCoord(dy + cy, boardHeight);
                                    if (isCity(nx, ny)) {
                                        City city = cityById(cellOwners[nx][ny]);
                                        if (city.side == playerSide) {
                                            selectedCityId = city.id;
                                            centerOnSelectedCity();
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (cursorMode == 1) {
                        Entity unit = unitAt(focusId);
                        if (unit != null && unit.status == 1 && unit.moves > 0) {
                            short nx = wrapCoord(viewX + (viewCols >> 1), boardWidth);
                            short ny = wrapCoord(viewY + (viewRows >> 1), boardHeight);
                            selectedCityId = cityById(cellOwners[nx][ny]).id;
                            centerOnSelectedCity();
                            return true;
                        }
                    }
                }
                // A selected city no longer in the list gives -1, so the first city comes next.
                current = cities.indexOf(new Short(selectedCityId));
            }
            int next = current + 1;
            if (next >= cities.size()) {
                int first = 0;
                if (first > current) {
                    return false;
                }
                selectCity(cities.elementAt(first), nearCursor);
                return true;
            }
            selectCity(cities.elementAt(next), nearCursor);
            return true;
        }
        selectedCityId = -1;
        return false;
    }

    /**
     * Focuses the next ready unit after the current focus, wrapping round. allMoved records
     * whether no moving unit was found.
     */
    private static boolean selectNextUnit(boolean moving) {
        Vector units = (Vector) unitsBySide.get(playerKey);
        if (units != null && units.size() != 0) {
            if (moving) {
                allMoved = false;
            }
            // The search starts after the focused unit, with focusUnit falling back to the first
            // unit when the focus is gone. The two loops cover the rest of the list and then wrap
            // to the start, checking the current unit last.
            int current = units.indexOf(new Short(focusUnit().id));
            for (int i = current + 1; i < units.size(); i++) {
                if (focusIfReady(units.elementAt(i), moving)) {
                    return true;
                }
            }
            for (int i = 0; i <= current; i++) {
                if (focusIfReady(units.elementAt(i), moving)) {
                    return true;
                }
            }
            if (moving) {
                allMoved = true;
            }
            return false;
        }
        focusId = -1;
        allMoved = true;
        return false;
    }

    /**
     * Paints one frame. A pending full redraw draws the board, resource boxes and minimap first.
     * Then one overlay runs: a fight frame, a move frame, or the focused-unit or cursor marks. The
     * turn box or bottom bar follows, and finally the newest queued message opens its dialog if
     * none is showing and the game is not paused.
     */
    static void paintGame(Graphics g) {
        Game.inPaint = true;
        g.setColor(0);
        short skipId = 0;
        if (redraw) {
            // During an enemy move the mover is left out of the board image because drawMoveAnim
            // draws it; in unit mode the focused unit is left out and drawn on top instead.
            if (paused && moveStep > 0) {
                if (movingUnit.side != playerSide) {
                    skipId = movingUnit.id;
                }
            } else if (cursorMode == 1 && !allMoved) {
                skipId = focusId;
            }
        } else if (moveStep == tileSize - 1 && movingUnit.side == playerSide && movingUnit.moves <= 0) {
            redraw = true;
        }
        boolean fullRedraw = redraw;
        if (redraw) {
            drawBoard(g, false, skipId);
            drawResourceBoxes(g, playerSide, 0, 0);
            if (Settings.toggles[5] && !paused) {
                drawMinimapFrame(g, 0, screenHeight - miniHeight - 4 - (!Game.compactUi && (Game.compactUi || screenHeight >= 129) ? 12 : 0));
            }
            redraw = false;
        }
        if (animating) {
            drawFight(g);
        } else if (moveStep != 0) {
            drawMoveAnim(g);
        } else if (!paused) {
            g.drawImage(boardImage, originX, originY, 0);
            if (cursorMode != 0 && cursorMode != 2) {
                if (cursorMode == 1 && !allMoved) {
                    Entity unit = focusUnit();
                    // The focused unit is drawn in the centre slot with its strength bar and edge
                    // markers.
                    if (unit != null && unit.moves > 0 && unit.status == 1) {
                        DataUtil.drawSprite(g, 2, unit.type, originX + tileSize, originY + tileSize);
                        drawBar(g, null, unit.strength, Map.unitTypes[unit.type][6], originX + tileSize, originY + tileSize - 4, tileSize, sideColor(unit.side));
                        drawUnitStatus(g, unit);
                    }
                }
            } else {
                // The cursor marks go on the middle pixel of the centre cell, as described at
                // drawCursorMarks.
                int offset = tileSize == 16 ? 24 : 36;
                drawCursorMarks(g, originX + offset, originY + offset);
            }
        }
        // The turn box or bottom bar is drawn after a full redraw, while all units have moved, or
        // while the bar is sliding or shown.
        if ((fullRedraw || allMoved || bottomBarHeight != 0) && !paused) {
            if (Game.compactUi) {
                drawTurnBox(g);
            } else {
                if (bottomBarHeight == 0) {
                    drawTurnBox(g);
                } else {
                    drawSlidingBar(g);
                }
                if (screenHeight >= 129) {
                    drawBottomBar(g);
                }
            }
        }
        Game.inPaint = false;
        if (!paused && !popupShown && popups.size() > 0) {
            // The newest message is shown first, so messages queued in one turn appear in reverse
            // order.
            Record record = (Record) popups.lastElement();
            popupShown = true;
            switch (record.messageId) {
                case 5:
                    ShapeDrawer.showResearchList(1);
                    break;
                case 168:
                case 169:
                    Game.sound.play(4, 1);
                    Game.openDialog((byte) 0, record.icons, record.messageId, record.args, new short[]{90}, (short) 134);
                    break;
                case 180: {
                    Game.sound.play(4, 1);
                    City city = (City) record.args[0];
                    // args[1] holds the building code plus 100, so 124 means building 24; the
                    // stage then ends once the queue empties.
                    if (((Short) record.args[1]).shortValue() == 124) {
                        endAfterPopups = true;
                    }
                    Game.openDialog((byte) 19, record.icons, (short) 180, new Object[]{city.name, record.args[1]}, new short[]{90}, (short) 137);
                    break;
                }
                case 181:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 0, null, (short) 181, record.args, new short[]{90}, (short) 137);
                    break;
                case 183:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 0, null, (short) 183, record.args, new short[]{90}, (short) 156);
                    break;
                case 184: {
                    Game.sound.play(6, 1);
                    Entity unit = (Entity) record.args[0];
                    Game.openDialog((byte) 0, new int[]{2, unit.type}, (short) 184, new Object[]{DataUtil.loadBytes((short) (66 + unit.type))},
                            new short[]{90}, (short) 157);
                    break;
                }
                case 185:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 0, record.icons, (short) 185, record.args, new short[]{90}, (short) 156);
                    break;
                case 189:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 0, null, (short) 189, record.args, new short[]{90}, (short) 158);
                    break;
                case 291:
                    Game.sound.play(5, 1);
                    Game.openDialog((byte) 0, null, (short) 291, record.args, new short[]{90}, (short) 151);
                    break;
                case 292:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 16, null, (short) 292, null, new short[]{90}, (short) 152);
                    break;
                case 293:
                    Game.sound.play(6, 1);
                    Game.openDialog((byte) 16, new int[]{1, 24}, (short) 293, record.args, new short[]{90}, (short) 152);
                    break;
                case 294:
                    Game.sound.play(5, 1);
                    Game.openDialog((byte) 0, new int[]{1, 24}, (short) 294, record.args, new short[]{90}, (short) 135);
                    break;
                default:
                    break;
            }
            // message 180 is removed when its dialog is answered
            if (record.messageId != 180) {
                popups.removeElement(record);
            }
            if (popups.size() == 0) {
                Game.popupVisible = false;
            }
        }
        // Ends the stage once the message for building 24 and every other queued message have been
        // answered.
        if (endAfterPopups && popups.size() == 0) {
            gameOver = true;
            endAfterPopups = false;
            Game.stageWon = true;
        }
    }

    /**
     * Removes a unit from the stack on (x, y), whose owner value must be a stack key. When one
     * unit is left the group is dropped and that unit becomes the cell's sole owner, so a single
     * unit is always stored as a plain owner.
     */
    static void removeFromStack(int x, int y, short id) {
        Vector group = (Vector) stackedGroups.get(new Short(cellOwners[x][y]));
        group.removeElement(new Short(id));
        if (group.size() == 1) {
            stackedGroups.remove(new Short(cellOwners[x][y]));
            cellOwners[x][y] = (Short) group.lastElement();
        }
    }

    /**
     * Queues the choice message when the player has nothing set and no research points. When the
     * points pass the cost for this side kind times one more than the count of past research, it
     * grants the pending item and queues its message.
     */
    public static void checkResearch(byte side) {
        // The -1 target comes from processSideTurn when a research city has nothing pending; the
        // check fires only before any points are collected.
        if (researchTargets[side] == -1 && researchPoints[side] == 0 && side == playerSide) {
            queueMessage((short) 5, null, null);
            return;
        }
        // For example, a cost of 25 and 2 earlier items needs more than 75.
        if (researchPoints[side] > ShapeDrawer.costs[Map.sideKinds[side]] * (1 + SaveManager.researchCounts[side])) {
            int[] icon = new int[2];
            SaveManager.researchCounts[side]++;
            researchPoints[side] = 0;
            int message = 0;
            Object[] args = null;
            // Kind 1 grants a unit type and kind 2 a building: the side's bit is set in the
            // matching owner table, and the message uses text 66 + type or 100 + building.
            if (ShapeDrawer.researchKinds[side] == 1) {
                ShapeDrawer.unitTypeOwners[researchTargets[side]] = DataUtil.setBit(ShapeDrawer.unitTypeOwners[researchTargets[side]], side, true);
                message = 168;
                args = new Object[]{new Short((short) (66 + researchTargets[side]))};
                icon[0] = 2;
                icon[1] = researchTargets[side];
            } else if (ShapeDrawer.researchKinds[side] == 2) {
                ShapeDrawer.buildingOwners[researchTargets[side]] = DataUtil.setBit(ShapeDrawer.buildingOwners[researchTargets[side]], side, true);
                message = 169;
                args = new Object[]{new Short((short) (100 + researchTargets[side]))};
                icon[0] = 1;
                icon[1] = researchTargets[side];
            }
            // With the kind cleared, the next research city in processSideTurn sets the target to
            // -1 again, and message 5 opens the research list.
            ShapeDrawer.researchKinds[side] = 0;
            if (side == playerSide) {
                queueMessage((short) 5, null, null);
                queueMessage((short) message, args, icon);
            }
            return;
        }
    }

    /**
     * Acts on a dialog or list answer, chosen by the widget's style. Styles 14, 15 and 16 act
     * without a result, while the others need one. Any style except 19 first clears popupShown so
     * the next queued message can show. Returning true means the answer was fully handled here.
     */
    public static boolean handleEvent(BaseWidget event) {
        if (event.style != 19) {
            popupShown = false;
        }
        switch (event.style) {
            case 14:
                levelIndex++;
                loadLevel(Settings.levelMap());
                Game.changeState((byte) 4);
                return true;
            case 15:
                Game.changeState((byte) 5);
                return true;
            case 16:
                // The game-over list replaces any pending messages, and offers restart, load,
                // state 3 or quitting.
                popups.removeAllElements();
                gameOverShown = true;
                Game.openList((byte) 17, null, new short[]{295, 255, 296, 251}, DataUtil.loadBytes((short) 152), (byte) 1);
                return true;
            default: {
                if (event.result == null) {
                    return false;
                }
                Object result = event.result;
                switch (event.style) {
                    case 1: {
                        Entity unit = focusUnit();
                        if (unit != null) {
                            // The terrain's move cost becomes the work time of action 211.
                            byte moveCost = Map.terrainTypes[terrain[unit.x][unit.y]][0];
                            switch ((Short) result) {
                                case 208:
                                    showUnitInfo(unit);
                                    return true;
                                case 209:
                                    ShapeDrawer.showUnitDetails(unit);
                                    return true;
                                case 210:
                                    showTerrainInfo(unit.x, unit.y);
                                    return true;
                                case 211:
                                    // Action 211 is refused with dialog 172 on a cell whose bit 3
                                    // is set.
                                    if (DataUtil.hasBit(cellFlags[unit.x][unit.y], 3)) {
                                        Game.openDialog((byte) 0, new int[]{2, unit.type}, (short) 172, null, new short[]{90}, (short) 138);
                                        return true;
                                    }
                                    // Status 3 is counted down through workLeft; at 0, updateSide
                                    // turns it into status 4.
                                    unit.status = 3;
                                    unit.workLeft = moveCost;
                                    updateCursorMode();
                                    break;
                                case 212:
                                    // Action 212 asks for confirmation; answering 90 returns here
                                    // as style 2 and founds a city.
                                    Game.openDialog((byte) 2, new int[]{2, unit.type}, (short) 173, null, new short[]{90, 91}, (short) 139);
                                    return true;
                                case 213:
                                    unit.moves = 0;
                                    updateCursorMode();
                                    break;
                                case 214:
                                    unit.status = 2;
                                    updateCursorMode();
                                    break;
                                case 215:
                                    // Action 215 puts the unit back to status 1; a unit leaving
                                    // status 2 does so without moves this turn.
                                    if (unit.status == 2) {
                                        unit.moves = 0;
                                    }
                                    unit.status = 1;
                                    cursorMode = 0;
                                    redraw = true;
                                    break;
                                case 216: {
                                    // Action 216 lists the cargo by type name and icon; the ticked
                                    // rows return as style 3.
                                    short[] names = new short[unit.cargo.size()];
                                    int[][] icons = new int[unit.cargo.size()][2];
                                    for (int i = 0; i < unit.cargo.size(); i++) {
                                        Entity child = unitAt(((Short) unit.cargo.elementAt(i)).shortValue());
                                        names[i] = (short) (66 + child.type);
                                        icons[i][0] = 2;
                                        icons[i][1] = child.type;
                                    }
                                    Game.openTable((byte) 3, true, new int[]{2, unit.type}, names, null, icons, null, (short) 140, (byte) 2);
                                    return true;
                                }
                                case 217:
                                    // Action 217 makes the city the unit stands in its home.
                                    unit.homeId = cityById(cellOwners[unit.x][unit.y]).id;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 2:
                        if (result.equals(String.valueOf(90))) {
                            Entity unit = focusUnit();
                            // The unit is removed before addCity so the city is registered on a
                            // cell with no unit; the City keeps the unit's coordinates and seenBy
                            // mask.
                            City city = Map.createCity(unit, DataUtil.newCityName(playerSide));
                            removeUnitFully(unit, -1);
                            addCity(city, -1);
                            city.seenBy = unit.seenBy;
                            centerOn(unit.x, unit.y);
                            openCityAt(unit.x, unit.y);
                        }
                        break;
                    case 3: {
                        // result holds one "true"/other field per carried unit, in order
                        Entity unit = focusUnit();
                        Vector remaining = new Vector();
                        Vector released = new Vector();
                        // The carrier's id goes first, so more than one id means at least one unit
                        // was unloaded. Those units form a new stack on the carrier's cell with
                        // the carrier at the bottom, and the last one unloaded gets the focus.
                        released.addElement(new Short(unit.id));
                        for (byte index = 1; index <= unit.cargo.size(); index++) {
                            if ("true".equals(DataUtil.pickField((String) result, index))) {
                                Short childId = (Short) unit.cargo.elementAt(index - 1);
                                Entity child = unitAt(childId.shortValue());
                                if (child.moves > 0) {
                                    child.status = 1;
                                    child.x = unit.x;
                                    child.y = unit.y;
                                    child.carrierId = 0;
                                    released.addElement(childId);
                                    focusId = childId;
                                } else {
                                    // Unticked units, and ticked ones without moves, stay aboard
                                    // in their old order.
                                    remaining.addElement(unit.cargo.elementAt(index - 1));
                                }
                            } else {
                                remaining.addElement(unit.cargo.elementAt(index - 1));
                            }
                        }
                        if (released.size() > 1) {
                            unit.cargo = remaining;
                            unit.moves = 0;
                            nextGroupId--;
                            stackedGroups.put(new Short(nextGroupId), released);
                            cellOwners[unit.x][unit.y] = nextGroupId;
                        }
                        if (focusUnit().moves <= 0 && !selectNextUnit(true) && !Settings.toggles[4]) {
                            Game.openMenu = true;
                        }
                        refreshEdges = true;
                        break;
                    }
                    case 4:
                        switch ((Short) result) {
                            case 230:
                                showSaveList();
                                return true;
                            case 231:
                                showLoadList();
                                return true;
                            case 232:
                                SaveManager.showDialog((short) 153);
                                return true;
                            case 233:
                                Settings.openSettings();
                                return true;
                            case 234:
                                Game.openDialog((byte) 24, null, (short) 193, null, new short[]{90}, (short) 148);
                                return true;
                            case 235:
                                Game.openDialog((byte) 18, null, (short) 187, null, new short[]{90, 91}, (short) 147);
                                return true;
                            case 236:
                                // Restart steps levelIndex back over continuation stages to the
                                // first stage of the chain, then reloads; with no stage above 0 a
                                // free game is set up again with the configured number of sides.
                                if (levelIndex > 0) {
                                    while (isContinuation(levelIndex)) {
                                        levelIndex--;
                                    }
                                    Game.changeState((byte) 4);
                                    return true;
                                }
                                sideCount = Settings.freeGameSides;
                                setUpBoard(false);
                                return false;
                            default:
                                return false;
                        }
                    case 5: {
                        // result is the position in the list of currently researchable items
                        int index = 0;
                        // The chosen row is found by counting eligible items in the same order:
                        // first unit types, then buildings. An item is eligible when not banned
                        // for the player, when the player owns both items named in its columns 7
                        // and 8, and when it is not owned yet.
                        for (int type = 0; type < Map.unitTypes.length; type++) {
                            if (ShapeDrawer.bannedUnitTypes[playerSide][0] != type && ShapeDrawer.bannedUnitTypes[playerSide][1] != type
                                    && DataUtil.hasBit(ShapeDrawer.unitTypeOwners[Map.unitTypes[type][7]], playerSide)
                                    && DataUtil.hasBit(ShapeDrawer.buildingOwners[Map.unitTypes[type][8]], playerSide)
                                    && !DataUtil.hasBit(ShapeDrawer.unitTypeOwners[type], playerSide)) {
                                if (result.equals(String.valueOf(index))) {
                                    ShapeDrawer.researchKinds[playerSide] = 1;
                                    researchTargets[playerSide] = (short) type;
                                    return false;
                                }
                                index++;
                            }
                        }
                        for (int building = 0; building < ShapeDrawer.buildingTypes.length; building++) {
                            if (ShapeDrawer.bannedBuildings[playerSide][0] != building && ShapeDrawer.bannedBuildings[playerSide][1] != building
                                    && DataUtil.hasBit(ShapeDrawer.unitTypeOwners[ShapeDrawer.buildingTypes[building][7]], playerSide)
                                    && DataUtil.hasBit(ShapeDrawer.buildingOwners[ShapeDrawer.buildingTypes[building][8]], playerSide)
                                    && !DataUtil.hasBit(ShapeDrawer.buildingOwners[building], playerSide)) {
                                if (result.equals(String.valueOf(index))) {
                                    ShapeDrawer.researchKinds[playerSide] = 2;
                                    researchTargets[playerSide] = (short) building;
                                    return false;
                                }
                                index++;
                            }
                        }
                        // An answer that matches no eligible row clears the choice, and -1 makes
                        // the question come back.
                        ShapeDrawer.researchKinds[playerSide] = 0;
                        researchTargets[playerSide] = -1;
                        break;
                    }
                    case 12:
                        if (result.equals(String.valueOf(90))) {
                            // Answering 90 to dialog 12 calls Map.levelUp on the focused unit and
                            // then reselects.
                            Map.levelUp(focusUnit());
                            updateCursorMode();
                        }
                        break;
                    case 17:
                        switch ((Short) result) {
                            case 251:
                                Game.midlet.destroyApp(false);
                                return true;
                            case 255:
                                showLoadList();
                                return true;
                            case 295:
                                if (levelIndex > 0) {
                                    while (isContinuation(levelIndex)) {
                                        levelIndex--;
                                    }
                                    Game.changeState((byte) 4);
                                    return true;
                                }
                                sideCount = Settings.freeGameSides;
                                setUpBoard(false);
                                return false;
                            case 296:
                                Game.changeState((byte) 3);
                                return true;
                            default:
                                return false;
                        }
                    case 18:
                        if (result.equals(String.valueOf(90))) {
                            Game.changeState((byte) 3);
                            return true;
                        }
                        break;
                    case 19: {
                        // Style 19 answers the message 180 that paintGame left queued; the city
                        // opens if the player still owns it.
                        Record record = (Record) popups.lastElement();
                        City city = (City) record.args[0];
                        if (city != null && city.side == playerSide) {
                            centerOn(city.x, city.y);
                            openCityAt(city.x, city.y);
                        } else {
                            popupShown = false;
                        }
                        popups.removeElement(record);
                        break;
                    }
                    case 20: {
                        // The minimap is repainted in full when the settings turn it on, because
                        // it was not updated while off.
                        boolean minimapWasOn = Settings.toggles[5];
                        Settings.applySettings(event);
                        showLabels = Settings.toggles[0];
                        SoundPlayer.sfxOn = Settings.toggles[1];
                        SoundPlayer.musicOn = Settings.toggles[2];
                        if (SoundPlayer.musicOn) {
                            Game.sound.play(2, -1);
                        } else {
                            Game.sound.stopCurrent();
                        }
                        if (!minimapWasOn && Settings.toggles[5]) {
                            drawMinimap();
                        }
                        break;
                    }
                    case 21: {
                        Entity unit = focusUnit();
                        Vector group = (Vector) stackedGroups.get(new Short(cellOwners[unit.x][unit.y]));
                        // The result is the row picked from the stack list, and that unit is moved
                        // to the top of the stack. With moves it gets the focus and the menu, and
                        // the mode follows its status; without moves its info is shown.
                        Entity chosen = unitAt(((Short) group.elementAt(Integer.parseInt((String) result))).shortValue());
                        group.removeElement(new Short(chosen.id));
                        group.addElement(new Short(chosen.id));
                        if (chosen.moves > 0) {
                            focusId = chosen.id;
                            if (chosen.status != 1) {
                                cursorMode = 2;
                            } else {
                                cursorMode = 1;
                            }
                            showUnitMenu(true);
                        } else {
                            showUnitInfo(chosen);
                        }
                        return true;
                    }
                    case 22:
                        // Save rows are shown from 0, so row 0 saves to slot 1.
                        SaveManager.slot = (byte) (Integer.valueOf((String) result).intValue() + 1);
                        SaveManager.dispatchAction(SaveManager.MODE_SAVE);
                        break;
                    case 23:
                        SaveManager.slot = Settings.slotOfLoadRow(result);
                        SaveManager.dispatchAction(SaveManager.MODE_LOAD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }
    }

    /**
     * Rebuilds which sides see the unit: its own side and the owners of foreign cities within 3
     * cells. Within 1 cell, the unit's side also sees those cities, and it and foreign units see
     * each other.
     */
    public static void updateSeenBy(Entity unit) {
        // Starts from the unit's own side bit alone, so sides that no longer qualify lose sight of
        // it.
        unit.seenBy = DataUtil.setBit(0, unit.side, true);
        for (int dx = -3; dx <= 3; dx++) {
            short cx = wrapCoord(unit.x + dx, boardWidth);
            for (int dy = -3; dy <= 3; dy++) {
                short cy = wrapCoord(unit.y + dy, boardHeight);
                if ((cx != unit.x || cy != unit.y) && cellOwners[cx][cy] != 0) {
                    if (isCity(cx, cy)) {
                        City city = cityById(cellOwners[cx][cy]);
                        if (city != null && city.side != unit.side) {
                            unit.seenBy = DataUtil.setBit(unit.seenBy, city.side, true);
                            if (dx > -2 && dx < 2 && dy > -2 && dy < 2) {
                                city.seenBy = DataUtil.setBit(city.seenBy, unit.side, true);
                            }
                        }
                    } else if (dx > -2 && dx < 2 && dy > -2 && dy < 2) {
                        Entity other = unitAt(cx, cy);
                        if (other != null && other.side != unit.side) {
                            other.seenBy = DataUtil.setBit(other.seenBy, unit.side, true);
                            unit.seenBy = DataUtil.setBit(unit.seenBy, other.side, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a message to the popup queue; paintGame shows it once the game is not paused.
     */
    static void queueMessage(short messageId, Object[] args, int[] icons) {
        popups.addElement(new Record(messageId, args, icons));
    }

    /**
     * Lists saved games from records 2 to 5 of the option store. A record whose first byte is 111
     * counts as empty and is skipped. Titles use text record[0] + 281, values combine bytes 1 and
     * 2, and the fourth record gets text 244 appended. Nothing opens when no record is usable.
     */
    static void showLoadList() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SaveManager.OPTION_STORE, false);
            short[] titles = new short[store.getNumRecords() - 1];
            Object[] values = new Object[titles.length];
            byte count = 0;
            for (int i = 0; i <= 3; i++) {
                try {
                    byte[] record = store.getRecord(i + 2);
                    if (record != null && record[0] == 111) {
                        record = null;
                    }
                    if (record != null) {
                        titles[count] = (short) (record[0] + 282 - 1);
                        if (i != 3) {
                            values[count] = new Integer(SaveManager.joinBytes(record[1], record[2]));
                        } else {
                            values[count] = new StringBuffer().append(SaveManager.joinBytes(record[1], record[2])).append(DataUtil.textOf((short) 244))
                                    .toString();
                        }
                        count++;
                    }
                } catch (Exception e) {}
            }
            if (count > 0) {
                short[] shownTitles = new short[count];
                Object[][] shownValues = new Object[count][1];
                for (int i = 0; i < count; i++) {
                    shownTitles[i] = titles[i];
                    shownValues[i][0] = values[i];
                }
                int optionCount = 2;
                if (gameOverShown) {
                    optionCount = 1;
                }
                Game.openTable((byte) 23, false, null, shownTitles, shownValues, null, null, (short) 163, (byte) optionCount);
            }
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * The dialog icon uses terrain columns 6 and 5, and the three numbers shown are columns 2 to
     * 4.
     */
    private static void showTerrainInfo(int x, int y) {
        byte kind = terrain[x][y];
        Game.openDialog((byte) 0, new int[]{0, Map.terrainTypes[kind][6], Map.terrainTypes[kind][5]}, (short) 167,
                new Object[]{"", new Integer(Map.terrainTypes[kind][2]), new Integer(Map.terrainTypes[kind][3]), new Integer(Map.terrainTypes[kind][4])},
                new short[]{90}, (short) 133);
    }

    /**
     * Called after a dialog closes: with reselect the next ready unit is focused; otherwise the
     * cursor mode returns and the board redraws.
     */
    static void resumeAfterPopup(boolean reselect) {
        System.gc();
        if (popups.size() == 0) {
            Game.popupVisible = false;
        }
        popupShown = false;
        if (reselect) {
            updateCursorMode();
        } else {
            cursorMode = 0;
            redraw = true;
        }
        Game.sceneState = 0;
    }

    /**
     * Lists the three save slots from records 2 to 4; empty or unreadable ones show title 240 with
     * no value.
     */
    private static void showSaveList() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SaveManager.OPTION_STORE, false);
            short[] titles = new short[3];
            Object[][] values = new Object[3][1];
            for (int i = 0; i < 3; i++) {
                try {
                    byte[] record = store.getRecord(i + 2);
                    if (record[0] == 111) {
                        titles[i] = 240;
                        values[i][0] = null;
                    } else {
                        titles[i] = (short) (record[0] + 282 - 1);
                        values[i][0] = new Integer(SaveManager.joinBytes(record[1], record[2]));
                    }
                } catch (Exception e) {
                    titles[i] = 240;
                    values[i][0] = null;
                }
            }
            Game.openTable((byte) 22, false, null, titles, values, null, null, (short) 162, (byte) 2);
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Shows the unit's type, attack, defence, whole moves left, strength, experience, home city
     * name (text 240 when it has none) and type description.
     */
    public static void showUnitInfo(Entity unit) {
        byte[] description = DataUtil.loadBytes((short) (42 + unit.type));
        City home = cityById(unit.homeId);
        byte[] homeName;
        if (home == null) {
            homeName = DataUtil.loadBytes((short) 240);
        } else {
            homeName = home.name;
        }
        int moves = unit.moves / 9;
        if (moves < 0) {
            moves = 0;
        }
        Game.openDialog((byte) 0, new int[]{2, unit.type}, (short) 170,
                new Object[]{new Short((short) (66 + unit.type)), new Byte(Map.unitStat(unit, 1)), new Byte(Map.unitStat(unit, 2)),
                new Integer(moves), new Byte(unit.strength), new Integer(unit.experience), homeName, description}, new short[]{90}, (short) 135);
    }

    private static void showUnitMenu(boolean fromGroup) {
        Entity unit = focusUnit();
        // The menu always opens for a unit on a stack. Otherwise the unit needs moves left, and a
        // status 1 unit is refused in mode 2, and any other unit in mode 1.
        if (unit != null && (cellOwners[unit.x][unit.y] <= 0 || unit.moves > 0 && (unit.status != 1 || cursorMode != 2) && (unit.status == 1 || cursorMode != 1))) {
            if (!fromGroup && cellOwners[unit.x][unit.y] < 0) {
                // a stack: let the player pick a unit first
                Vector group = (Vector) stackedGroups.get(new Short(cellOwners[unit.x][unit.y]));
                int[][] icons = new int[group.size()][2];
                short[] names = new short[group.size()];
                for (int i = 0; i < group.size(); i++) {
                    Entity member = unitAt(((Short) group.elementAt(i)).shortValue());
                    names[i] = (short) (66 + member.type);
                    icons[i][0] = 2;
                    icons[i][1] = member.type;
                }
                Game.openTable((byte) 21, false, null, names, null, icons, null, (short) 160, (byte) 2);
                return;
            }
            short[] options = new short[20];
            byte count = 0;
            if (unit.status == 1) {
                // Action 213, which ends the unit's moves, is offered to a land-only type only
                // while it is on a landmass.
                if (unit.moves > 0 && (Map.unitTypes[unit.type][3] != 1 || unit.landmass != -1)) {
                    options[count++] = 213;
                }
                if (unit.type == 1) {
                    if (!Map.isBlocked(unit.x, unit.y, 2) && !ShapeDrawer.hasBlocker(unit.x, unit.y) && unit.landmass > -1) {
                        options[count++] = 212;
                    }
                    options[count++] = 210;
                } else if (unit.type == 2) {
                    if (Map.canFortify(unit.x, unit.y)) {
                        options[count++] = 211;
                    }
                    options[count++] = 210;
                }
                // Action 214, which sets status 2, is offered to land-only types only on a land
                // cell.
                if (Map.unitTypes[unit.type][3] != 1 || isLand(unit.x, unit.y)) {
                    options[count++] = 214;
                }
            } else {
                options[count++] = 215;
            }
            boolean nearLand = false;
            // Action 216 is offered when the carrier has cargo, stands alone on its cell, and any
            // of the nine cells around and including it is land; nearLand stops the scan at the
            // first land cell.
            if (unit.cargo != null && unit.cargo.size() > 0) {
                for (int dx = -1; dx <= 1; dx++) {
                    short cx = wrapCoord(unit.x + dx, boardWidth);
                    int dy = -1;
                    while (dy <= 1) {
                        if (!isLand(cx, wrapCoord(unit.y + dy, boardHeight))) {
                            dy++;
                            continue;
                        }
                        if (cellOwners[unit.x][unit.y] > 0) {
                            options[count++] = 216;
                        }
                        nearLand = true;
                        break;
                    }
                    if (nearLand) {
                        break;
                    }
                }
            }
            if (isCity(unit.x, unit.y) && cellOwners[unit.x][unit.y] != unit.homeId) {
                options[count++] = 217;
            }
            // Action 208 is always offered; 209 is added after it for units other than type 0 that
            // carry nothing.
            byte total = (byte) (count + 1);
            options[count] = 208;
            if (unit.type != 0 && (unit.cargo == null || unit.cargo.size() <= 0)) {
                options[total++] = 209;
            }
            short[] shown = new short[total];
            System.arraycopy(options, 0, shown, 0, total);
            Game.openList((byte) 1, new int[]{2, unit.type}, shown, DataUtil.formatText((short) 205, new Object[]{new Short((short) (66 + unit.type))}),
                    (byte) 2);
            return;
        }
    }

    /**
     * Only stats 0 to 13 are cleared; stats 14 to 16, the type 0 unit's id and landmass and the
     * city frame, are kept.
     */
    public static void clearSideStats(byte side) {
        for (byte index = 0; index < 14; index++) {
            Map.sideStats[side][index] = 0;
        }
    }

    /**
     * Runs the turn-start upkeep for each unit of a side. Status 1 or 2 units stacked over a
     * carrier go aboard it. Each unit except type 0 pays its strength from the score, and a unit
     * homed in its own city may heal one point. A unit at 0 strength is removed, and the others
     * get full moves and count down their work.
     */
    public static void updateSide(byte side) {
        Vector units = (Vector) unitsBySide.get(sideNames[side]);
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Entity unit = (Entity) cellsById.get(units.elementAt(i));
                if (unit.cargo == null && (unit.status == 1 || unit.status == 2) && cellOwners[unit.x][unit.y] < 0 && side == unit.side) {
                    // units stacked under a carrier go aboard it
                    Vector group = (Vector) stackedGroups.get(new Short(cellOwners[unit.x][unit.y]));
                    for (int member = 0; member < group.size(); member++) {
                        Entity carrier = unitAt(((Short) group.elementAt(member)).shortValue());
                        if (carrier.cargo != null) {
                            if (member != 0) {
                                break;
                            }
                            removeFromStack(unit.x, unit.y, unit.id);
                            carrier.cargo.addElement(new Short(unit.id));
                            unit.status = 6;
                            unit.carrierId = carrier.id;
                        }
                    }
                }
                if (unit.type != 0) {
                    // With a score of 10 and three units of strength 4, the score goes 10, 6, 2;
                    // the third cannot pay, so it drops to strength 3 and both scores go to 0.
                    if (unitScores[side] < unit.strength) {
                        unit.strength--;
                        unitScores[side] = 0;
                        unitHalfScores[side] = 0;
                    } else {
                        unitScores[side] -= unit.strength;
                        unitHalfScores[side] -= unit.strength;
                    }
                }
                City home = cityById(unit.homeId);
                if (home != null) {
                    // A unit below full strength, homed in an own city larger than 1, regains one
                    // point, paid by one point of city size and one of each score.
                    if (home.side == unit.side && home.size > 1 && unitScores[side] > 0 && unit.strength < Map.unitTypes[unit.type][6]) {
                        unit.strength++;
                        home.size--;
                        unitScores[side]--;
                        unitHalfScores[side]--;
                    }
                } else {
                    // A home city that no longer exists resets homeId to 0.
                    unit.homeId = 0;
                }
                if (unit.strength == 0) {
                    if (unit.side == playerSide) {
                        queueMessage((short) 184, new Object[]{unit}, null);
                    }
                    removeUnitFully(unit, -1);
                    // the next unit has moved into this place of the list
                    i--;
                } else {
                    unit.moves = (byte) (Map.unitTypes[unit.type][0] * 9);
                    // workLeft counts down one per turn, and a status 3 unit becomes status 4 only
                    // when none is left: a value of 2 takes three turn starts.
                    if (unit.workLeft > 0) {
                        unit.workLeft--;
                    } else {
                        switch (unit.status) {
                            case 3:
                                unit.status = 4;
                                break;
                            default:
                                break;
                        }
                    }
                    if (side == playerSide) {
                        // Stat 0 counts the player's surviving units and stat 3 sums their
                        // strength, the upkeep the score box compares with.
                        Map.sideStats[playerSide][0]++;
                        Map.sideStats[playerSide][3] += unit.strength;
                    }
                }
            }
            return;
        }
    }

    public static void rebuildTurnLabel() {
        // The label is the loaded prefix followed by the turn number, rebuilt whenever turnCounter
        // changes.
        turnLabel = DataUtil.concat(turnPrefix, DataUtil.textBytes(String.valueOf(turnCounter)));
    }
}
