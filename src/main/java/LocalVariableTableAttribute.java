import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each entry is five unsigned shorts: start pc, length, name index, descriptor index and slot.
 * They are written back in the order read.
 */
public final class LocalVariableTableAttribute extends NamedAttribute {

    private int entryCount;
    private ExceptionEntry[] entries;

    LocalVariableTableAttribute(DataInputStream dis, int nameIndex) throws IOException {
        super(dis, nameIndex);
        entryCount = dis.readUnsignedShort();
        entries = new ExceptionEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new ExceptionEntry(dis);
        }
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeShort(entryCount);
        for (int i = 0; i < entryCount; i++) {
            ExceptionEntry e = entries[i];
            dos.writeShort(e.startPc);
            dos.writeShort(e.length);
            dos.writeShort(e.nameIndex);
            dos.writeShort(e.descriptorIndex);
            dos.writeShort(e.index);
        }
    }
}
