import java.util.Vector;

public final class Entity implements ConstantsTable {

    public short targetX;
    public short targetY;
    public short homeId;
    public byte strength;
    public short experience;
    public short id;
    public byte landmass;
    public byte workLeft;
    public final byte side;
    public byte status;
    public byte moves;
    public short carrierId;
    public final byte type;
    public Vector cargo;
    public byte seenBy;
    public short x;
    public short y;

    public Entity(byte side, short x, short y, byte type, byte status, short homeId) {
        this.targetX = -1;
        this.targetY = -1;
        this.side = side;
        this.x = x;
        this.y = y;
        this.type = type;
        this.status = status;
        this.homeId = homeId;
        this.strength = 1;
        // A new entity starts with strength 1, one move (9 ninths) and no work left, with no
        // target (-1, -1).
        this.moves = 9;
        this.workLeft = 0;
        // cargo is created only for types whose column 10 in Map.unitTypes is 4. For every other
        // type it stays null, so check it before use.
        if (Map.unitTypes[type][10] == 4) {
            this.cargo = new Vector();
        }
    }
}
