/*
 * Constant-pool field reference that keeps MemberRefInfo's parsing, writing and equality and
 * supplies tag 9.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FieldRefInfo extends MemberRefInfo {

    FieldRefInfo(DataInputStream input) throws IOException {
        super(input);
    }

    FieldRefInfo(int clsIndex, int nameAndTypeIndex) {
        super(clsIndex, nameAndTypeIndex);
    }

    /**
     * MemberRefInfo writes this tag first and compares it in equals.
     */
    public final int getTag() {
        return 9;
    }

    public final String toString() {
        return new StringBuffer().append("FieldRef_Info: class=").append(this.classIndex).append(" , nameAndType=").append(this.nameAndTypeIndex).toString();
    }

}
