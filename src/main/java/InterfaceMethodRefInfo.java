/*
 * A MethodRefInfo that reads and stores the same class and NameAndType indices but reports tag 11
 * and its own label. ClassFile.addMethodRef creates it when the owner key marks an interface.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * InterfaceMethodref constant, tag 11: a method ref whose class is an interface.
 */
public final class InterfaceMethodRefInfo extends MethodRefInfo {

    InterfaceMethodRefInfo(DataInputStream dis) throws IOException {
        super(dis);
    }

    InterfaceMethodRefInfo(int classIndex, int nameTypeIndex) {
        super(classIndex, nameTypeIndex);
    }

    @Override
    public final int getTag() {
        return 11;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("InterfaceMethodRef_Info: class=").append(classIndex).append(" , nameAndType=").append(nameAndTypeIndex).toString();
    }
}
