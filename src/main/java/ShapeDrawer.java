import javax.microedition.lcdui.Graphics;

/**
 * Research tables of the sides (unit types and buildings), the building table, the research list, the unit details
 * dialog and the dialog frame.
 */
final class ShapeDrawer {

    /**
     * One row per building id. Columns: 0 unrest factor (read for 8..11 only), 1 building left
     * after a demolition (-1 = empty), 2 work to build (city size is taken off each turn),
     * 3 score cost in tens, 4 the City.yields index the building adds to (0 size cap, 1 score,
     * 2 funds, 3 research, 4 growth, 5 defence %), 5 the amount added there, 6 funds cost in tens,
     * 7 unit type research needed (1 = none), 8 building needed (12 = none), 9 1 = stands on a
     * water cell, 0 = on land.
     */
    static final byte[][] buildingTypes = {
        {1, -1, 30, 1, 4, 1, 3, 1, 5, 0},      // 0 granary
        {1, -1, 30, 1, 2, 2, 3, 1, 12, 0},     // 1 market
        {1, -1, 30, 1, 3, 2, 3, 1, 12, 0},     // 2 library
        {1, -1, 30, 1, 5, 25, 3, 1, 12, 0},    // 3 barracks
        {1, -1, 40, 2, 5, 50, 3, 1, 3, 0},     // 4 walls
        {1, -1, 20, 0, 1, 2, 2, 1, 12, 0},     // 5 farm
        {1, -1, 40, 1, 2, 3, 3, 1, 7, 0},      // 6 mine
        {1, -1, 30, 1, 1, 2, 3, 1, 12, 0},     // 7 workshop
        {5, -1, 80, 3, 0, 10, 7, 1, 9, 0},     // 8 temple: unrest 8..11, the lowest id in a city counts
        {4, -1, 60, 2, 0, 10, 5, 1, 10, 0},    // 9 arena
        {3, -1, 45, 2, 0, 5, 4, 1, 11, 0},     // 10 church
        {2, -1, 30, 1, 0, 5, 3, 1, 1, 0},      // 11 courthouse
        {1, -1, 15, 0, 0, 5, 1, 1, 12, 0},     // 12 houses, known to every side
        {1, -1, 60, 2, 0, 20, 6, 1, 12, 0},    // 13 aqueduct
        {1, -1, 50, 2, 2, 4, 5, 1, 1, 0},      // 14 bank
        {1, -1, 50, 2, 3, 3, 5, 1, 2, 0},      // 15 school
        {1, -1, 50, 2, 2, 2, 4, 1, 6, 0},      // 16 forge
        {1, -1, 40, 1, 1, 3, 4, 1, 5, 0},      // 17 mill
        {1, -1, 70, 3, 1, 5, 7, 1, 16, 0},     // 18 factory
        {1, -1, 90, 3, 3, 5, 8, 1, 15, 0},     // 19 university
        {1, -1, 40, 2, 1, 1, 4, 1, 12, 1},     // 20 harbour, sea units are launched here
        {1, -1, 40, 1, 2, 2, 3, 1, 20, 1},     // 21 lighthouse
        {1, -1, 70, 3, 5, 100, 6, 1, 4, 0},    // 22 castle
        {1, -1, 80, 3, 0, 10, 8, 1, 14, 0},    // 23 palace
        {1, -1, 120, 6, 3, 10, 12, 1, 19, 0}   // 24 wonder: finishing it ends the game
    };
    /** Per unit type and per building: a mask of the sides that own it. */
    static final byte[] unitTypeOwners = new byte[Map.unitTypes.length];
    /**
     * One bit per side in each byte, tested with DataUtil.hasBit(mask, side) for the 8 sides these
     * tables allow.
     */
    static final byte[] buildingOwners = new byte[buildingTypes.length];
    /** Per side: what researchTargets names, 0 nothing, 1 a unit type, 2 a building. */
    static final short[] researchKinds = new short[8];
    /** Per side two unit types and two buildings it may not research; -1 = none. */
    static final byte[][] bannedUnitTypes = new byte[8][2];
    /**
     * A listed id is skipped by isResearchable. -1 never matches, as ids start at 0.
     */
    static final byte[][] bannedBuildings = new byte[8][2];
    /**
     * startBuilding pays from this ten times column 6 of the building's row. Walls, for one, cost
     * 30.
     */
    static final int[] fundsBySide = new int[8];
    /** Prefixes of the score (1) and funds (2) boxes; 5 marks a garrisoned city or a guarding unit. */
    static final String[] labels = {"", "S", "$", "", "", "*"};
    /** Research cost per side kind; it grows with every item already gained. */
    static final short[] costs = {40, 32, 25, 20, 16};

    /**
     * Opens the research list (style 5): the unit types, then the buildings, that the player may
     * research now, in the order Board.handleEvent counts them. With nothing left it opens nothing
     * and lets the next message show.
     */
    static void showResearchList(int mode) {
        // The numbering is the one isResearchable uses: unit types first, then the buildings right
        // after them.
        byte side = Board.playerSide;
        short[] names = new short[unitTypeOwners.length + buildingOwners.length];
        int[][] icons = new int[names.length][];
        int count = 0;
        for (int item = 0; item < names.length; item++) {
            if (isResearchable(item, side)) {
                boolean unit = item < unitTypeOwners.length;
                int id = unit ? item : item - unitTypeOwners.length;
                // Text ids: 66 + id names a unit type and 100 + id a building. CityScreenTest
                // takes these offsets off to get the id back.
                names[count] = (short) ((unit ? 66 : 100) + id);
                // Icon pairs are {kind, id}, 2 for a unit type and 1 for a building. The rival's
                // Wonder message shows {1, 24}.
                icons[count++] = new int[]{unit ? 2 : 1, id};
            }
        }
        // With no row to show, the flag is cleared so the message queue is not held behind a list
        // that never opens.
        if (count == 0) {
            Board.popupShown = false;
            return;
        }
        // Only the filled rows are passed on. The tail of names and icons past count is left
        // unset.
        short[] shownNames = new short[count];
        int[][] shownIcons = new int[count][];
        System.arraycopy(names, 0, shownNames, 0, count);
        System.arraycopy(icons, 0, shownIcons, 0, count);
        Game.openTable((byte) 5, false, null, shownNames, null, shownIcons, null, (short) 134, (byte) mode);
    }

    /**
     * True when the side may choose item to research now: the unit types, then the buildings, as
     * the research list counts them.
     */
    static boolean isResearchable(int item, byte side) {
        // With n unit types, item n + 3 is building 3. Any change to this split must also change
        // showResearchList.
        boolean unit = item < unitTypeOwners.length;
        int id = unit ? item : item - unitTypeOwners.length;
        byte[] row = unit ? Map.unitTypes[id] : buildingTypes[id];
        byte[] banned = unit ? bannedUnitTypes[side] : bannedBuildings[side];
        // A side never researches what it already owns or what it is banned from. It also needs
        // both prerequisites.
        return banned[0] != id && banned[1] != id && hasPrerequisites(row, side)
                && !DataUtil.hasBit((unit ? unitTypeOwners : buildingOwners)[id], side);
    }

    /** True when the side owns the unit type (column 7) and the building (column 8) that the row needs. */
    static boolean hasPrerequisites(byte[] row, byte side) {
        // Rows of Map.unitTypes go through here too, so their columns 7 and 8 must mean the same
        // as in buildingTypes.
        return DataUtil.hasBit(unitTypeOwners[row[7]], side) && DataUtil.hasBit(buildingOwners[row[8]], side);
    }

    /**
     * True when the side may start the building on the city's empty grid cell: it owns it and both
     * prerequisites, the cell is water or land as column 9 asks, and the costs can be paid.
     */
    static boolean canBuild(City city, int gx, int gy, int building, byte side) {
        // gx and gy run 0..2 over the 3x3 grid whose centre (1, 1) is the city cell. The -1 shifts
        // that onto the board, and wrapCoord wraps it at the edges. Example: a city at x 0 with gx
        // 0 looks at x boardWidth - 1.
        byte[] row = buildingTypes[building];
        // A negative grid value means an empty cell. Costs are in tens, so the castle needs a
        // score of 30 and funds of 60.
        return city.grid[gx][gy] < 0 && DataUtil.hasBit(buildingOwners[building], side) && hasPrerequisites(row, side)
                && Board.unitScores[side] >= row[3] * 10 && fundsBySide[side] >= row[6] * 10
                && (row[9] == 1) != Board.isLand(Board.wrapCoord(city.x - 1 + gx, Board.boardWidth),
                Board.wrapCoord(city.y - 1 + gy, Board.boardHeight));
    }

    /** Makes the cell the city's site of the building, and the side pays its costs. */
    static void startBuilding(City city, int gx, int gy, byte building, byte side) {
        byte[] row = buildingTypes[building];
        // Nothing here checks the cell or the costs, so callers go through canBuild first. The
        // cell holds the building id from now on, and siteX/siteY mark it as the one site still
        // being worked.
        city.grid[gx][gy] = building;
        city.siteX = (byte) gx;
        city.siteY = (byte) gy;
        // each turn Board.processSideTurn takes the size off the work, until 0
        city.siteWork = row[2];
        // the costs of which Board refunds half when it sells a building
        Board.unitScores[side] -= row[3] * 10;
        // Example: a temple takes 30 score and 70 funds here, and leaves siteWork at 80.
        fundsBySide[side] -= row[6] * 10;
    }

    /** Shows the unit's figures and asks whether to raise its level (style 12, "90" = yes). */
    static void showUnitDetails(Entity unit) {
        // Arguments in order: the name text (66 + type), unit stats 1 and 2, strength, column 6 of
        // the type's row, experience. 90 and 91 are the answer texts.
        Game.openDialog((byte) 12, new int[]{2, unit.type}, (short) 218,
                new Object[]{new Short((short) (66 + unit.type)), new Byte(Map.unitStat(unit, 1)), new Byte(Map.unitStat(unit, 2)),
                new Byte(unit.strength), new Byte(Map.unitTypes[unit.type][6]), new Integer(unit.experience)}, new short[]{90, 91}, (short) 135);
    }

    /**
     * True when a city may not be founded here: other units share the settler's cell, and the
     * city would take the cell over from their stack.
     */
    static boolean hasBlocker(int x, int y) {
        return Board.cellOwners[x][y] < 0;
    }

    /** Fills a dialog body with color inside a dark and a light border; the clip is left as is. */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        // drawRect covers w + 1 by h + 1 pixels, hence w - 1 and w - 3. With w 40 the outer line
        // spans x..x+39 and the inner one x+1..x+38, both inside the fill.
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(ConstantsTable.COLOR_DARK_BROWN);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(ConstantsTable.COLOR_TAN);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
}
