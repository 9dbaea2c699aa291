import java.io.DataInputStream;
import java.io.IOException;

/**
 * One LineNumberTable entry: start pc and line number, unsigned 16-bit values in stream order.
 */
public final class LineNumberEntry {

    int startPc;
    int lineNumber;

    LineNumberEntry(DataInputStream input) throws IOException {
        // Both are read unsigned, so values from 32768 to 65535 stay positive.
        this.startPc = input.readUnsignedShort();
        this.lineNumber = input.readUnsignedShort();
    }
}
