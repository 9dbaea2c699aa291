/*
 * Represents a method reference constant with tag 10, whose class and name-and-type indexes are
 * read, stored and written by MemberRefInfo; only the tag and text form are added here.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MethodRefInfo extends MemberRefInfo {

    MethodRefInfo(DataInputStream dis) throws IOException {
        super(dis);
    }

    MethodRefInfo(int classIndex, int nameTypeIndex) {
        super(classIndex, nameTypeIndex);
    }

    @Override
    public int getTag() {
        return 10;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("MethodRef_Info: class=").append(classIndex).append(" , nameAndType=").append(nameAndTypeIndex).toString();
    }
}
