import java.util.Vector;

/**
 * Mutable game state, held in public fields that callers change directly.
 */
final class GameBoard {

    public final byte[][] grid;
    public short score;
    public byte lastDirection;
    public byte pendingDirection;
    public final byte[] visited;
    public final Vector history;
    public short turnsLeft;
    public short lives;
    public byte state;
    public final byte[] data;
    public short width;
    public byte mode;
    public final short[] timers;
    public short energy;
    public byte flags;
    public byte target;
    public byte phase;
    public final short rows;
    public final short columns;

    GameBoard(byte mode, short rows, short columns, short width, byte[] data) {
        this.mode = mode;
        this.width = width;
        this.rows = rows;
        this.columns = columns;
        // The caller's array is stored as is, without a copy, so later changes by the caller show
        // through here.
        this.data = data;
        this.history = new Vector();
        // A 3x3 grid where -1 marks an empty cell.
        this.grid = new byte[][]{new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}, new byte[]{-1, -1, -1}};
        // One slot for each entry of ShapeDrawer.shapes.
        this.visited = new byte[ShapeDrawer.shapes.length];
        this.timers = new short[]{(short)0, (short)0, (short)0, (short)0, (short)0, (short)0};
        // -1 means no target and no direction has been set yet.
        this.target = -1;
        this.lastDirection = -1;
        this.pendingDirection = -1;
    }
}
