/*
 * Holds a line number table attribute. After the parent constructor reads the common header, a
 * two-byte count and that many entries follow, and write emits them back in the same layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LineNumberTableAttribute extends NamedAttribute {

    private int entryCount;
    private LineNumberEntry[] entries;

    LineNumberTableAttribute(DataInputStream dis, int nameIndex) throws IOException {
        super(dis, nameIndex);
        entryCount = dis.readUnsignedShort();
        entries = new LineNumberEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new LineNumberEntry(dis);
        }
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeShort(entryCount);
        for (int i = 0; i < entryCount; i++) {
            LineNumberEntry entry = entries[i];
            // Each entry is two 16-bit values, start pc then line number.
            dos.writeShort(entry.startPc);
            dos.writeShort(entry.lineNumber);
        }
    }
}
