/*
 * Represents a constant pool entry with tag 7 that holds only a name index. The index is read as
 * an unsigned short from a stream or given directly, and is written back as the tag byte followed
 * by the index. Hash and equality both depend on the index alone, so two entries with the same
 * index match in hashed collections.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ClassInfo extends ConstantInfo {

    final int nameIndex;
    private final int hash;

    ClassInfo(DataInputStream dis) throws IOException {
        nameIndex = dis.readUnsignedShort();
        // Computed once because nameIndex is final; getClass() here is always ClassInfo, since the
        // class is final.
        hash = (getClass().hashCode() * 31) ^ (nameIndex * 37);
    }

    ClassInfo(int _i) {
        nameIndex = _i;
        hash = (getClass().hashCode() * 31) ^ (nameIndex * 37);
    }

    @Override
    public final int getTag() {
        return 7;
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(7);
        dos.writeShort(nameIndex);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClassInfo)) {
            return false;
        }
        ClassInfo _c = (ClassInfo) obj;
        if (nameIndex == _c.nameIndex) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("Class_Info: name=").append(nameIndex).toString();
    }
}
