public final class SizedBlock extends SimpleTypeInfo {
    /**
     * Only passes the size on to SimpleTypeInfo and adds no state of its own.
     */
    SizedBlock(int size) {
        super(size);
    }
}
