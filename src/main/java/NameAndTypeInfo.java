/*
 * Constant-pool name-and-type entry with tag 12, holding a name index and a descriptor index. Both
 * are read as two unsigned shorts in that order and written back after the tag. Its hash code is
 * fixed at construction, and equality compares both indexes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameAndTypeInfo extends ConstantInfo {

    /*package*/ final int nameIndex;
    /*package*/ final int descriptorIndex;

    private final int hash;

    /*package*/NameAndTypeInfo(DataInputStream input) throws IOException {

        // The name index is read first, and write emits the fields in the same order.
        int nameIndex = input.readUnsignedShort();
        int descriptorIndex = input.readUnsignedShort();
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
        // Multiplication binds before XOR, so each index is scaled by its own factor before mixing
        // with the class hash.
        this.hash = getClass().hashCode() * 31 ^ this.nameIndex * 37 ^ this.descriptorIndex * 41;
    }

    /*package*/NameAndTypeInfo(int n, int descriptorIndex) {
        this.nameIndex = n;
        this.descriptorIndex = descriptorIndex;
        this.hash = getClass().hashCode() * 31 ^ this.nameIndex * 37 ^ this.descriptorIndex * 41;
    }

    public final int getTag() {
        return 12;
    }

    public final void write(DataOutputStream output) throws IOException {
        // Tag written directly and kept equal to getTag's value.
        output.writeByte(12);
        output.writeShort(this.nameIndex);
        output.writeShort(this.descriptorIndex);
    }

    public final int hashCode() {
        return this.hash;
    }

    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof NameAndTypeInfo)) {
            return false;
        }

        return this.nameIndex == ((NameAndTypeInfo) object).nameIndex && this.descriptorIndex == ((NameAndTypeInfo) object).descriptorIndex;

    }

    public final String toString() {
        // Prints the descriptor index before the name index.
        return new StringBuffer().append("NameAndType_Info: descriptor=").append(this.descriptorIndex).append(" , name=").append(this.nameIndex).toString();
    }

}
