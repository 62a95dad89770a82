final class Record {

    final short code;
    final int[] values;
    final Object[] args;

    /**
     * Both arrays are kept by reference, not copied.
     */
    Record(short code, Object[] args, int[] values) {
        this.code = code;
        this.values = values;
        this.args = args;
    }
}
