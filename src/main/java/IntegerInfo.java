/*
 * Holds an Integer pool constant, read and written as tag 3 followed by a 4-byte big-endian value.
 * Equality is by value, so ClassFile.add reuses an existing equal entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constant pool Integer entry, tag 3, holding a 4-byte value.
 */
public final class IntegerInfo extends ConstantInfo {

    int value;
    private final int hash;

    IntegerInfo(DataInputStream dis) throws IOException {
        value = dis.readInt();
        // The multiply may wrap on overflow, which does no harm to a hash; value 2, for example,
        // contributes 74.
        hash = (getClass().hashCode() * 31) ^ (value * 37);
    }

    IntegerInfo(int v) {
        value = v;
        hash = (getClass().hashCode() * 31) ^ (value * 37);
    }

    @Override
    public final int getTag() {
        return 3;
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(3);
        dos.writeInt(value);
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
        if (!(obj instanceof IntegerInfo)) {
            return false;
        }
        return value == ((IntegerInfo) obj).value;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("Integer_Info: ").append(value).toString();
    }
}
