/*
 * Holds a local variable table attribute. After the parent constructor reads the common header, a
 * two-byte count and that many entries follow, and write replays them in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LocalVariableTableAttribute extends NamedAttribute {

    private int entryCount;
    private LocalVariableEntry[] entries;

    LocalVariableTableAttribute(DataInputStream dis, int nameIndex) throws IOException {
        super(dis, nameIndex);
        entryCount = dis.readUnsignedShort();
        entries = new LocalVariableEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new LocalVariableEntry(dis);
        }
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeShort(entryCount);
        for (int i = 0; i < entryCount; i++) {
            LocalVariableEntry e = entries[i];
            // Each entry is five 16-bit values: start pc, length, name index, descriptor index and
            // slot index.
            dos.writeShort(e.startPc);
            dos.writeShort(e.length);
            dos.writeShort(e.nameIndex);
            dos.writeShort(e.descriptorIndex);
            dos.writeShort(e.index);
        }
    }
}
