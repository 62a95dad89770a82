import java.util.Vector;

/**
 * Unit and terrain tables, per-side records, city yields, paths and landmasses, and the play of
 * the computer sides.
 */
final class Map {

    /**
     * One row per unit type. Columns: 0 moves, 1 attack, 2 defence, 3 domain (0 water, 1 land,
     * 2 both), 4 work to produce (City.unitWork), 5 unused, 6 strength and carrier capacity,
     * 7 unit type research needed, 8 building needed (12 = none), 9 unused, 10 4 = carrier.
     * Type 0 needs itself, so it never shows in the research list.
     */
    static final byte[][] unitTypes = {
        {1, 1, 2, 1, 0, 0, 6, 0, 12, 0, 0},      // 0 leader
        {1, 0, 1, 1, 30, 0, 3, 1, 12, 0, 0},     // 1 settlers, found cities
        {1, 0, 1, 1, 20, 0, 3, 1, 12, 0, 0},     // 2 workers, build forts
        {1, 2, 2, 1, 20, 0, 4, 1, 12, 0, 0},     // 3 warriors
        {1, 3, 2, 1, 30, 0, 4, 3, 12, 0, 0},     // 4 archers
        {2, 3, 1, 1, 30, 0, 4, 3, 12, 0, 0},     // 5 horsemen
        {1, 4, 2, 1, 40, 0, 5, 4, 12, 0, 0},     // 6 swordsmen
        {1, 2, 4, 1, 40, 0, 5, 3, 12, 0, 0},     // 7 pikemen
        {2, 5, 3, 1, 50, 0, 6, 5, 12, 0, 0},     // 8 knights
        {1, 6, 1, 1, 50, 0, 4, 6, 12, 0, 0},     // 9 catapult
        {1, 4, 6, 1, 60, 0, 6, 7, 12, 0, 0},     // 10 musketeers
        {1, 8, 1, 1, 60, 0, 5, 9, 12, 0, 0},     // 11 cannon
        {2, 6, 3, 1, 60, 0, 6, 8, 12, 0, 0},     // 12 cavalry
        {1, 5, 8, 1, 70, 0, 7, 10, 12, 0, 0},    // 13 riflemen
        {1, 10, 2, 1, 70, 0, 6, 11, 12, 0, 0},   // 14 artillery
        {1, 6, 10, 1, 80, 0, 8, 13, 12, 0, 0},   // 15 infantry
        {3, 10, 5, 1, 90, 0, 8, 12, 12, 0, 0},   // 16 tanks
        {3, 12, 8, 1, 100, 0, 9, 16, 12, 0, 0},  // 17 armour
        {4, 8, 3, 2, 90, 0, 6, 16, 12, 0, 0},    // 18 helicopter, land and water
        {2, 8, 12, 1, 100, 0, 9, 15, 12, 0, 0},  // 19 mechanised infantry
        {2, 1, 1, 0, 30, 0, 3, 3, 20, 0, 4},     // 20 galley, carries 3
        {3, 4, 3, 0, 50, 0, 5, 20, 20, 0, 0},    // 21 frigate
        {4, 2, 4, 0, 60, 0, 6, 21, 20, 0, 4},    // 22 transport, carries 6
        {4, 12, 10, 0, 100, 0, 10, 21, 20, 0, 0} // 23 battleship
    };

    /**
     * One row per terrain code. Columns: 0 move cost (also turns to build a fort), 1 defence bonus
     * in sixths, 2 score, 3 funds and 4 research yield of the cell, 5 base frame and 6 overlay
     * frame of sheet 0. Codes 0..42 are water (1 is shallow, the rest open sea); 43..47 are land.
     */
    static final byte[][] terrainTypes = new byte[48][];
    /**
     * Per side: refreshStats fills 0, 3, 9 and 13; playSide keeps its place in the unit list in 5
     * and 6. Other entries are left as they are here.
     */
    static final short[][] sideStats = new short[8][17];
    /** Per side 0..4: the strength step of a computer side; the player is always 2. */
    static final byte[] sideKinds = new byte[8];
    /** dx and dy per direction: 1 south, 3 west, 5 north, 7 east; the even ones are diagonals. */
    static final byte[][] dirOffsets = {{1, 0, -1, -1, -1, 0, 1, 1}, {1, 1, 1, 0, -1, -1, -1, 0}};
    static final byte[] startXs = new byte[5];
    static final byte[] startYs = new byte[5];
    /** Landmass id + 1 per cell (x * height + y), built for the terrain in landmassTerrain. */
    private static byte[] landmasses;
    /**
     * The terrain array the ids were built for, compared by reference: a newly loaded array
     * rebuilds them, but cells changed inside the same array do not.
     */
    private static byte[][] landmassTerrain;
    /** First step + 1 for every cell the last findPath reached (9 = the start). */
    private static byte[] steps;

    static {
        // Codes 0..42 share this one row object, so changing an element here changes all of them,
        // and shallow water only differs because it gets its own row below.
        byte[] sea = {1, 0, 1, 0, 0, 15, 15};
        for (int code = 0; code < 43; code++) {
            terrainTypes[code] = sea;
        }
        terrainTypes[1] = new byte[]{1, 0, 1, 1, 0, 16, 16};  // shallow water
        terrainTypes[43] = new byte[]{1, 0, 2, 1, 1, 17, 17}; // grassland
        terrainTypes[44] = new byte[]{2, 3, 1, 2, 1, 17, 0};  // forest
        terrainTypes[45] = new byte[]{2, 3, 1, 1, 2, 17, 1};  // hills
        terrainTypes[46] = new byte[]{3, 6, 0, 1, 2, 2, 2};   // mountains
        terrainTypes[47] = new byte[]{1, 0, 0, 1, 1, 3, 3};   // desert
    }

    /**
     * Attack (1) or defence (2) with one point more for every two victories (at most 10); any
     * other column as in the table.
     */
    static byte unitStat(Entity unit, int stat) {
        // For example, archers (attack 3) with 7 victories attack at 3 + 3 = 6; from 20 victories
        // on, the bonus stays at 10.
        return (byte) (unitTypes[unit.type][stat] + (stat == 1 || stat == 2 ? Math.min(unit.experience, 20) / 2 : 0));
    }

    /**
     * Raising a unit's level buys it one victory, for ten score per victory it already has plus
     * ten.
     */
    static void levelUp(Entity unit) {
        // For example, a unit with 3 victories costs 40 score for its fourth.
        int cost = 10 * (unit.experience + 1);
        if (Board.unitScores[unit.side] >= cost) {
            Board.unitScores[unit.side] -= cost;
            // Both score counters drop by the full cost.
            Board.unitHalfScores[unit.side] -= cost;
            unit.experience++;
        }
    }

    /**
     * The landmass a land cell belongs to (0, 1, ...), or -1 on water. The ids are worked out
     * once for each loaded terrain.
     */
    static byte landmassAt(short x, short y) {
        int height = Board.boardHeight;
        if (landmassTerrain != Board.terrain) {
            landmassTerrain = Board.terrain;
            landmasses = new byte[Board.boardWidth * height];
            byte next = 0;
            for (int cell = 0; cell < landmasses.length; cell++) {
                // Ids are stored plus one, so 0 marks a cell that no earlier search has reached.
                if (landmasses[cell] == 0 && Board.isLand(cell / height, cell % height)) {
                    next++;
                    // a search with no target reaches the whole landmass
                    findPath((short) (cell / height), (short) (cell % height), (short) -1, (short) -1, 9999, false, (byte) 0, (byte) 1);
                    for (int i = 0; i < landmasses.length; i++) {
                        if (steps[i] != 0) {
                            landmasses[i] = next;
                        }
                    }
                }
            }
        }
        // Water cells hold 0, so they must not use the stored value minus one; they get -1 here.
        return Board.isLand(x, y) ? (byte) (landmasses[x * height + y] - 1) : -1;
    }

    /**
     * The sheet 3 frame for the centre of the side's cities: one per side.
     */
    static int cityFrame(byte side) {
        return side;
    }

    /**
     * True when a city centre lies within radius cells of (x, y), edges wrapping.
     */
    static boolean isBlocked(short x, short y, int radius) {
        // A radius of 2 checks a 5x5 square (25 cells), including (x, y) itself.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if (Board.isCity(Board.wrapCoord(x + dx, Board.boardWidth), Board.wrapCoord(y + dy, Board.boardHeight))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Worth of a city on (x, y): the yields of its 3x3 cells. It is 0 on water and, unless start
     * is set (start placement checks for itself), where a city may not be founded. Every side
     * values land alike.
     */
    static int cellScore(short x, short y, byte side, boolean start) {
        // && binds tighter than ||, so with start set only the water test applies.
        if (!Board.isLand(x, y) || !start && (isBlocked(x, y, 2) || ShapeDrawer.hasBlocker(x, y))) {
            return 0;
        }
        int score = 0;
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                // For example, grassland yields 2 + 1 + 1 = 4, so a city ringed by grassland
                // scores 36; a mountain cell adds 3.
                byte[] cell = terrainTypes[Board.terrain[Board.wrapCoord(x + dx, Board.boardWidth)][Board.wrapCoord(y + dy, Board.boardHeight)]];
                score += cell[2] + cell[3] + cell[4];
            }
        }
        return score;
    }

    /**
     * Breadth-first search from (x, y) to (tx, ty) over the cells of the domain (0 water, 1 land,
     * other both), at most limit steps, edges wrapping. The target itself may be of any kind. With
     * avoidUnits, occupied cells are closed except the target and, on land, the side's own cities.
     * Returns the direction of the first step, 8 when already there, 10 when there is no path.
     */
    static byte findPath(short x, short y, short tx, short ty, int limit, boolean avoidUnits, byte side, byte domain) {
        int width = Board.boardWidth;
        int height = Board.boardHeight;
        if (x == tx && y == ty) {
            return 8;
        }
        // Cell indices are kept as shorts, so the board needs at most 32767 cells. Each call
        // replaces steps, and landmassAt reads it afterwards.
        steps = new byte[width * height];
        short[] queue = new short[width * height];
        int head = 0;
        int tail = 1;
        queue[0] = (short) (x * height + y);
        // 9 marks the start as reached without standing for a direction.
        steps[queue[0]] = 9;
        // Each pass handles one breadth-first layer, so limit counts steps. The search also stops
        // when the queue runs dry.
        for (int depth = 0; depth < limit && head < tail; depth++) {
            // end holds the tail as it was when the layer began, so cells queued now wait for the
            // next pass.
            for (int end = tail; head < end; head++) {
                for (int dir = 0; dir < 8; dir++) {
                    short nx = Board.wrapCoord(queue[head] / height + dirOffsets[0][dir], width);
                    short ny = Board.wrapCoord(queue[head] % height + dirOffsets[1][dir], height);
                    int cell = nx * height + ny;
                    // the first step's direction is handed on to every cell reached through it
                    byte step = depth == 0 ? (byte) (dir + 1) : steps[queue[head]];
                    // The target is checked before the domain and unit tests, so a unit can path
                    // onto an enemy, a city or a coast cell.
                    if (nx == tx && ny == ty) {
                        return (byte) (step - 1);
                    }
                    boolean land = Board.isLand(nx, ny);
                    // Domain 0 takes only water, 1 only land, and any other value both. With
                    // avoidUnits set, an own city can be passed through only when the domain is
                    // not water.
                    if (steps[cell] == 0 && (domain == 0 ? !land : domain != 1 || land) && (!avoidUnits || Board.cellOwners[nx][ny] == 0
                            || domain != 0 && Board.isCity(nx, ny) && Board.cityById(Board.cellOwners[nx][ny]).side == side)) {
                        steps[cell] = step;
                        queue[tail++] = (short) cell;
                    }
                }
            }
        }
        // Also returned when limit steps pass without reaching the target.
        return 10;
    }

    /**
     * Fills City.yields: 0 size cap, 1 score, 2 funds, 3 research, 4 growth, 5 defence %. The 3x3
     * cells yield by terrain, each finished building adds buildingTypes column 5 to the yields
     * index in its column 4, and buildingCounts counts the buildings by id. A tenth of the size
     * adds to score and funds.
     */
    static void computeYields(City city) {
        short[] yields = city.yields;
        // For example, 7 land cells give a size cap of 24.
        yields[0] = (short) (10 + 2 * city.landCells);
        // For example, size 35 adds 3 to score and to funds.
        yields[1] = (short) (city.size / 10);
        yields[2] = yields[1];
        yields[3] = 0;
        yields[4] = 1;
        yields[5] = 0;
        // The counts are rebuilt from the grid on every call.
        for (int building = 0; building < city.buildingCounts.length; building++) {
            city.buildingCounts[building] = 0;
        }
        for (int gx = 0; gx < 3; gx++) {
            for (int gy = 0; gy < 3; gy++) {
                byte[] cell = terrainTypes[Board.terrain[Board.wrapCoord(city.x - 1 + gx, Board.boardWidth)][Board.wrapCoord(city.y - 1 + gy, Board.boardHeight)]];
                yields[1] += cell[2];
                yields[2] += cell[3];
                yields[3] += cell[4];
                // Negative grid entries are empty cells.
                byte building = city.grid[gx][gy];
                // the site under construction does not count yet
                if (building >= 0 && (gx != city.siteX || gy != city.siteY)) {
                    city.buildingCounts[building]++;
                    // Column 4 must be a yields index (0..5).
                    yields[ShapeDrawer.buildingTypes[building][4]] += ShapeDrawer.buildingTypes[building][5];
                }
            }
        }
    }

    /**
     * Statistics of every side for the ranking bars: 0 units, 3 their total strength, 9 cities
     * that produce, 13 their total size.
     */
    static void refreshStats() {
        for (int index = 0; index < Board.activeSides.size(); index++) {
            byte side = ((Byte) Board.activeSides.elementAt(index)).byteValue();
            short[] stats = sideStats[side];
            // Only these four are reset; 5 and 6 belong to playSide.
            stats[0] = stats[3] = stats[9] = stats[13] = 0;
            Vector units = (Vector) Board.unitsBySide.get(Board.sideNames[side]);
            for (int i = 0; units != null && i < units.size(); i++) {
                stats[0]++;
                stats[3] += Board.unitAt(((Short) units.elementAt(i)).shortValue()).strength;
            }
            Vector cities = (Vector) Board.citiesBySide.get(Board.sideNames[side]);
            for (int i = 0; cities != null && i < cities.size(); i++) {
                City city = Board.cityById(((Short) cities.elementAt(i)).shortValue());
                // Cities of size 0 count neither here nor in production.
                if (city.size > 0) {
                    stats[9]++;
                    stats[13] += city.size;
                }
            }
        }
    }

    /**
     * Gives a computer unit a new order (status); it drops its target. Used with 2 when it has
     * just taken a city, so it stays there as garrison.
     */
    static void giveOrder(Entity unit, byte order) {
        unit.status = order;
        unit.targetX = -1;
        unit.targetY = -1;
    }

    /**
     * The city a settler founds on its cell, not yet registered.
     */
    static City createCity(Entity unit, byte[] name) {
        return new City(unit.side, unit.x, unit.y, (short) 10, name);
    }

    /**
     * A fort may stand on land outside every city's 3x3 area.
     */
    static boolean canFortify(short x, short y) {
        return Board.isLand(x, y) && !isBlocked(x, y, 1);
    }

    /**
     * Does the next single action of a computer side and returns true while it has more to do
     * this turn. The first call of a turn (stats 5 and 6 cleared) picks research and production;
     * then every active unit acts, one step per call. Stat 6 is the unit being played and stat 5
     * the list position after it; Board lowers 5 when that unit is removed.
     */
    static boolean playSide(byte side) {
        // The neutral side never acts.
        if (side == Board.neutralSide) {
            return false;
        }
        short[] stats = sideStats[side];
        Vector units = (Vector) Board.unitsBySide.get(Board.sideNames[side]);
        // Both are zero only before the side's first action of a turn, so the choices are made
        // once per turn.
        if (stats[5] == 0 && stats[6] == 0) {
            chooseResearch(side);
            chooseProduction(side, units);
            chooseBuildings(side);
        }
        // The unit from the last call keeps acting until playUnit returns false. unitAt gives null
        // once that unit has been removed, for example after founding a city.
        Entity unit = Board.unitAt(stats[6]);
        while (unit == null || !playUnit(unit, side)) {
            // Once the list is used up, false is returned and 5 and 6 stay as they are.
            if (units == null || stats[5] >= units.size()) {
                return false;
            }
            // The position is increased before use, so stat 5 points past the unit being played.
            unit = Board.unitAt(((Short) units.elementAt(stats[5]++)).shortValue());
            stats[6] = unit.id;
        }
        return true;
    }

    /**
     * With nothing pending, picks at random one of the items the research list would offer.
     */
    private static void chooseResearch(byte side) {
        if (ShapeDrawer.researchKinds[side] != 0) {
            return;
        }
        // Unit types come first, then buildings shifted by unitTypes.length. With 24 unit types,
        // item 26 is building 2.
        int[] items = new int[unitTypes.length + ShapeDrawer.buildingTypes.length];
        int count = 0;
        for (int item = 0; item < items.length; item++) {
            if (ShapeDrawer.isResearchable(item, side)) {
                items[count++] = item;
            }
        }
        if (count > 0) {
            int item = items[DataUtil.randomInt(0, count - 1)];
            // Kind 1 is a unit, 2 a building; 0 means nothing pending.
            ShapeDrawer.researchKinds[side] = (short) (item < unitTypes.length ? 1 : 2);
            Board.researchTargets[side] = (short) (item < unitTypes.length ? item : item - unitTypes.length);
        }
    }

    /**
     * Every idle city gets a unit to produce while the score income pays the upkeep: a settler
     * when the side has none (and fewer than 8 cities), a defender when no fighter is inside,
     * otherwise the strongest attacker.
     */
    private static void chooseProduction(byte side, Vector units) {
        Vector cities = (Vector) Board.citiesBySide.get(Board.sideNames[side]);
        int upkeep = 0;
        int income = 0;
        boolean settler = false;
        for (int i = 0; units != null && i < units.size(); i++) {
            Entity unit = Board.unitAt(((Short) units.elementAt(i)).shortValue());
            // Leaders cost nothing; every other unit costs its strength.
            upkeep += unit.type == 0 ? 0 : unit.strength;
            settler |= unit.type == 1;
        }
        for (int i = 0; cities != null && i < cities.size(); i++) {
            City city = Board.cityById(((Short) cities.elementAt(i)).shortValue());
            income += city.yields[1];
            if (city.productionType != -1) {
                // Units already in production count with their table strength.
                upkeep += unitTypes[city.productionType][6];
                settler |= city.productionType == 1;
            }
        }
        for (int i = 0; cities != null && i < cities.size(); i++) {
            City city = Board.cityById(((Short) cities.elementAt(i)).shortValue());
            // The default is the strongest attacker; a missing settler comes first, then a missing
            // defender.
            byte type = bestType(side, 1);
            if (!settler && cities.size() < 8 && DataUtil.hasBit(ShapeDrawer.unitTypeOwners[1], side)) {
                type = 1;
            } else if (guards(city, false) == 0) {
                type = bestType(side, 2);
            }
            // Income must stay strictly above the upkeep. For example, income 20 and upkeep 14
            // allow warriors (4), because 20 > 18.
            if (city.productionType == -1 && city.size > 0 && type != -1 && income > upkeep + unitTypes[type][6]) {
                // The running totals include this choice, so later cities in the loop see it.
                settler |= type == 1;
                upkeep += unitTypes[type][6];
                city.productionType = type;
                city.productionOrder = 1;
                city.unitWork = unitTypes[type][4];
            }
        }
    }

    /**
     * Every city with no site starts a building that the city screen would offer on one of its
     * free cells: the Wonder when it is offered, else the first one offered.
     */
    private static void chooseBuildings(byte side) {
        Vector cities = (Vector) Board.citiesBySide.get(Board.sideNames[side]);
        for (int i = 0; cities != null && i < cities.size(); i++) {
            City city = Board.cityById(((Short) cities.elementAt(i)).shortValue());
            int cell = -1;
            byte choice = -1;
            // the centre (4) is never built on
            for (int at = 0; city.siteX == -1 && at < 9; at++) {
                for (byte building = 0; at != 4 && building < ShapeDrawer.buildingTypes.length; building++) {
                    // Once a building is chosen, only building 24 replaces it, so the last cell
                    // that offers 24 wins.
                    if ((choice == -1 || building == 24) && ShapeDrawer.canBuild(city, at % 3, at / 3, building, side)) {
                        cell = at;
                        choice = building;
                    }
                }
            }
            if (choice != -1) {
                ShapeDrawer.startBuilding(city, cell % 3, cell / 3, choice, side);
            }
        }
    }

    /**
     * The owned land fighter type with the highest value in column (1 attack, 2 defence), or -1.
     */
    private static byte bestType(byte side, int column) {
        byte best = -1;
        // The search starts at 3, skipping leaders, settlers and workers.
        for (byte type = 3; type < unitTypes.length; type++) {
            // Any domain but water counts, so helicopters qualify.
            if (unitTypes[type][3] != 0 && DataUtil.hasBit(ShapeDrawer.unitTypeOwners[type], side)
                    && (best == -1 || unitTypes[type][column] >= unitTypes[best][column])) {
                best = type;
            }
        }
        return best;
    }

    /**
     * The number of fighters (type 3 and up) in the city's garrison; with onGuard only those that
     * stay there (status 2).
     */
    private static int guards(City city, boolean onGuard) {
        int count = 0;
        for (int i = 0; i < city.garrison.size(); i++) {
            Entity unit = Board.unitAt(((Short) city.garrison.elementAt(i)).shortValue());
            if (unit.type > 2 && (!onGuard || unit.status == 2)) {
                count++;
            }
        }
        return count;
    }

    /**
     * One action of an active unit; false when it has nothing more to do this turn. Leaders and
     * the first fighter of an unguarded city stay in it. Settlers found a city on the best spot
     * near them, workers build a fort where they may, and fighters go for their target or the
     * nearest enemy their side knows of. Units with nothing to go for wander.
     */
    private static boolean playUnit(Entity unit, byte side) {
        // Only status 1 units act; a unit set to 2 or 3 here is never played again by this method.
        if (unit.moves <= 0 || unit.status != 1) {
            return false;
        }
        City city = Board.isCity(unit.x, unit.y) ? Board.cityById(Board.cellOwners[unit.x][unit.y]) : null;
        // A leader stays in any city it stands on; a fighter stays only when no fighter there is
        // on guard yet.
        if (city != null && (unit.type == 0 || unit.type > 2 && guards(city, true) == 0)) {
            unit.status = 2;
            return false;
        }
        City home = Board.cityById(unit.homeId);
        if (unit.type == 0 && home != null && home.side == side) {
            unit.targetX = home.x;
            unit.targetY = home.y;
        } else if (unit.type == 1) {
            // the best free spot within 4 cells on the same landmass, two points off per cell away
            int best = 0;
            unit.targetX = -1;
            for (int dx = -4; dx <= 4; dx++) {
                for (int dy = -4; dy <= 4; dy++) {
                    short cx = Board.wrapCoord(unit.x + dx, Board.boardWidth);
                    short cy = Board.wrapCoord(unit.y + dy, Board.boardHeight);
                    int score = cellScore(cx, cy, side, false) - 2 * Math.max(Math.abs(dx), Math.abs(dy));
                    if (score > best && landmassAt(cx, cy) == unit.landmass) {
                        best = score;
                        unit.targetX = cx;
                        unit.targetY = cy;
                    }
                }
            }
            // The settler's own cell has no distance cost, so it wins over an equally good spot.
            if (unit.targetX == unit.x && unit.targetY == unit.y) {
                // found the city here, as order 212 does
                City founded = createCity(unit, DataUtil.newCityName(side));
                Board.removeUnitFully(unit, -1);
                Board.addCity(founded, -1);
                // The new city is known to exactly the sides that had seen the settler.
                founded.seenBy = unit.seenBy;
                // The settler is gone, so on the next call playSide finds no unit and moves on
                // down the list.
                return true;
            }
        } else if (unit.type == 2 && canFortify(unit.x, unit.y)) {
            unit.status = 3;
            // Building the fort takes as many turns as the cell's move cost, for example 3 on
            // mountains.
            unit.workLeft = terrainTypes[Board.terrain[unit.x][unit.y]][0];
            return false;
        } else if (unit.type > 2 && unit.targetX < 0) {
            findEnemy(unit, side);
        }
        if (unit.targetX < 0) {
            // Leaders never wander, so one with no home city to return to ends its turn.
            return unit.type != 0 && move(unit, DataUtil.randomInt(0, 7));
        }
        byte dir = findPath(unit.x, unit.y, unit.targetX, unit.targetY, 40, true, side, unitTypes[unit.type][3]);
        // Both 8 (already there) and 10 (no path within 40 steps) drop the target.
        if (dir > 7) {
            unit.targetX = -1;
            unit.targetY = -1;
            return false;
        }
        return move(unit, dir);
    }

    /**
     * Steps the unit in direction dir; true when it moved or started a fight. A fight or a block
     * makes it choose a new target.
     */
    private static boolean move(Entity unit, int dir) {
        byte result = Board.moveUnit(unit, dirOffsets[0][dir], dirOffsets[1][dir], true);
        if (result == 1 || result == 2) {
            unit.targetX = -1;
            unit.targetY = -1;
        }
        // A blocked step (1) returns false, so playSide moves on to the next unit.
        return result == 2 || result == 3;
    }

    /**
     * Sets the unit's target to the nearest unit or city of another side that its side knows of
     * (12 cells at most, edges wrapping). Land units only look on their own landmass.
     */
    private static void findEnemy(Entity unit, byte side) {
        // Starting at 13 keeps only enemies 12 or fewer cells away.
        int best = 13;
        for (int index = 0; index < Board.activeSides.size(); index++) {
            byte other = ((Byte) Board.activeSides.elementAt(index)).byteValue();
            for (int list = 0; list < 2 && other != side; list++) {
                Vector ids = (Vector) (list == 0 ? Board.unitsBySide : Board.citiesBySide).get(Board.sideNames[other]);
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    short id = ((Short) ids.elementAt(i)).shortValue();
                    Entity enemy = Board.unitAt(id);
                    City city = Board.cityById(id);
                    short x = enemy != null ? enemy.x : city.x;
                    short y = enemy != null ? enemy.y : city.y;
                    int dx = Math.abs(x - unit.x);
                    int dy = Math.abs(y - unit.y);
                    // Distance wraps and takes the larger axis. For example, dx 18 on a width of
                    // 20 counts as 2.
                    int distance = Math.max(Math.min(dx, Board.boardWidth - dx), Math.min(dy, Board.boardHeight - dy));
                    // Units with status 6, and anything the side has not seen, are passed over.
                    // Because the test is strict, the first of several equally near enemies is
                    // kept.
                    if (distance < best && (enemy != null ? enemy.status != 6 && DataUtil.hasBit(enemy.seenBy, side) : DataUtil.hasBit(city.seenBy, side))
                            && (unitTypes[unit.type][3] != 1 || landmassAt(x, y) == unit.landmass)) {
                        best = distance;
                        unit.targetX = x;
                        unit.targetY = y;
                    }
                }
            }
        }
    }
}
