/*
 * Base for constant-pool member references holding a class index and a name-and-type index. Both
 * are read as two unsigned shorts and written back after the subclass's tag byte. Equality
 * requires the same tag and both indexes, and the hash code is fixed at construction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*package*/ abstract class MemberRefInfo extends ConstantInfo {

    /*package*/ final int classIndex;
    /*package*/ final int nameAndTypeIndex;

    /**
     * Computed once, which is possible because both indexes are final.
     */
    private final int hash;

    MemberRefInfo(DataInputStream input) throws IOException {
        this.classIndex = input.readUnsignedShort();
        this.nameAndTypeIndex = input.readUnsignedShort();
        // Multiplication binds tighter than XOR, so this is (class hash * 31) ^ (classIndex * 37)
        // ^ (nameAndTypeIndex * 41).
        this.hash = getClass().hashCode() * 31 ^ this.classIndex * 37 ^ this.nameAndTypeIndex * 41;
    }

    MemberRefInfo(int classIndex, int nameAndTypeIndex) {
        this.classIndex = classIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
        this.hash = getClass().hashCode() * 31 ^ this.classIndex * 37 ^ this.nameAndTypeIndex * 41;
    }

    public final void write(DataOutputStream output) throws IOException {
        // The tag byte is written first.
        output.writeByte(this.getTag());
        output.writeShort(this.classIndex);
        output.writeShort(this.nameAndTypeIndex);
    }

    public int hashCode() {
        return this.hash;
    }

    public boolean equals(Object object) {

        if (object == this) {
            return true;
        }
        if (!(object instanceof MemberRefInfo)) {
            return false;
        }
        // Subclasses with equal indexes but different tags are not equal.
        if (this.getTag() != ((MemberRefInfo) object).getTag()) {
            return false;
        }

        return this.classIndex == ((MemberRefInfo) object).classIndex && this.nameAndTypeIndex == ((MemberRefInfo) object).nameAndTypeIndex;
    }
}
