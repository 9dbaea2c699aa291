import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds two unsigned 16-bit indexes, each from 0 to 65535, read in stream order.
 */
public final class IndexPair {

    int firstIndex;
    int secondIndex;

    IndexPair(DataInputStream input) throws IOException {
        this.firstIndex = input.readUnsignedShort();
        this.secondIndex = input.readUnsignedShort();
    }
}
