import java.util.Vector;

/**
 * Mutable game state, held in public fields that callers change directly.
 */
final class City {

    public final byte[][] grid;
    public short rank;
    public byte lastDirection;
    public byte pendingDirection;
    public final byte[] timers;
    public final Vector garrison;
    public short turnsLeft;
    public short ammo;
    public byte state;
    public final byte[] state_text;
    public short width;
    public byte mode;
    public final short[] data;
    public short energy;
    public byte productionOrder;
    public byte productionType;
    public byte phase;
    public final short rows;
    public final short columns;

    City(byte mode, short rows, short columns, short width, byte[] data) {
        this.mode = mode;
        this.width = width;
        this.rows = rows;
        this.columns = columns;
        // The caller's array is stored as is, without a copy, so later changes by the caller show
        // through here.
        this.state_text = data;
        this.garrison = new Vector();
        // A 3x3 grid where -1 marks an empty cell.
        this.grid = new byte[][]{new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}};
        // One slot for each entry of ShapeDrawer.shapes.
        this.timers = new byte[ShapeDrawer.shapes.length];
        this.data = new short[]{(short)0, (short)0, (short)0, (short)0, (short)0, (short)0};
        // -1 means no target and no direction has been set yet.
        this.productionType = -1;
        this.lastDirection = -1;
        this.pendingDirection = -1;
    }
}
