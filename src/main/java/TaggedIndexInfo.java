/*
 * Verification type entry that carries a two-byte index: it reads the index from the stream and
 * writes the tag byte followed by the index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TaggedIndexInfo extends VerificationTypeInfo {

    private int index;

    /*package*/ TaggedIndexInfo(DataInputStream input, int tag) throws IOException {
        this.tag = tag;
        this.index = input.readUnsignedShort();
    }

    public final void write(DataOutputStream output) throws IOException {
        output.writeByte(this.tag);
        output.writeShort(this.index);
    }

}
