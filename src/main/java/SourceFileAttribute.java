/*
 * Reads one unsigned 16-bit index after whatever the superclass constructor reads, and writes the
 * superclass data before the index so the read order is kept.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SourceFileAttribute extends NamedAttribute {
    private int sourceFileIndex;

    SourceFileAttribute(DataInputStream dis, int l) throws IOException {
        super(dis, l);
        this.sourceFileIndex = dis.readUnsignedShort();
    }

    public final void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeShort(this.sourceFileIndex);
    }
}
