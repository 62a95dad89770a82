/**
 * Holds one message: its id, argument objects and icon ints, all fixed at construction.
 */
final class Record {

    final short messageId;
    final int[] icons;
    final Object[] args;

    Record(short messageId, Object[] args, int[] icons) {
        this.messageId = messageId;
        this.icons = icons;
        this.args = args;
    }
}
