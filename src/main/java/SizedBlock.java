public final class SizedBlock extends IndexEntry {
    /**
     * Only passes the size on to IndexEntry and adds no state of its own.
     */
    SizedBlock(int size) {
        super(size);
    }
}
