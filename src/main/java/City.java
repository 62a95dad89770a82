import java.util.Vector;

/**
 * A city: its cell, owner, size, yields, the 3x3 building grid with its site, and the unit it
 * produces, held in public fields that callers change directly.
 */
final class City {

    /**
     * Indexed [x][y], column first: the city screen reads cell n at grid[(n - 1) % 3][(n - 1) /
     * 3], so cell 6 is grid[2][1].
     */
    public final byte[][] grid;
    public short landmass;
    public byte siteX;
    public byte siteY;
    public final byte[] buildingCounts;
    public final Vector garrison;
    public short id;
    public short landCells;
    /**
     * Above 0 while the site's building goes up, below 0 while it is pulled down; the city screen
     * shows its absolute value.
     */
    public byte siteWork;
    public final byte[] name;
    public short size;
    public byte side;
    public final short[] yields;
    public short unitWork;
    public byte productionOrder;
    public byte productionType;
    public byte seenBy;
    public final short x;
    public final short y;

    City(byte side, short x, short y, short size, byte[] name) {
        this.side = side;
        this.size = size;
        this.x = x;
        this.y = y;
        // The caller's array is stored as is, without a copy, so later changes by the caller show
        // through here.
        this.name = name;
        this.garrison = new Vector();
        // A 3x3 grid where -1 marks an empty cell.
        this.grid = new byte[][]{new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}};
        // One slot for each entry of ShapeDrawer.buildingTypes.
        this.buildingCounts = new byte[ShapeDrawer.buildingTypes.length];
        // Six yields, all shown in index order on the city screen's first row.
        this.yields = new short[]{0, 0, 0, 0, 0, 0};
        // -1 means no unit in production and no building site yet.
        this.productionType = -1;
        this.siteX = -1;
        this.siteY = -1;
    }
}
