import java.util.Vector;

public final class Entity implements ConstantsTable {

    public short targetX;
    public short targetY;
    public short target;
    public byte state;
    public short speed;
    public short ammo;
    public byte rank;
    public byte phase;
    public final byte kind;
    public byte level;
    public byte frame;
    public short damage;
    public final byte type;
    public Vector children;
    public byte facing;
    public short x;
    public short y;

    public Entity(byte kind, short x, short y, byte type, byte level, short hp) {
        this.targetX = -1;
        this.targetY = -1;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.type = type;
        this.level = level;
        this.target = hp;
        this.state = 1;
        // A new entity starts in state 1, frame 9 and phase 0, with no target (-1, -1).
        this.frame = (byte)9;
        this.phase = 0;
        // children is created only for types whose column 10 in Map.unitTypes is 4. For every other
        // type it stays null, so check it before use.
        if (Map.unitTypes[type][10] == 4) {
            this.children = new Vector();
        }
    }
}
