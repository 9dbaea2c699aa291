/*
 * Holds a Float pool constant, read and written as tag 4 followed by the 4-byte value. Equality
 * and the hash both come from the raw bits, so ClassFile.add can find and reuse an equal entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constant pool Float entry, tag 4, holding a 4-byte value.
 */
public final class FloatInfo extends ConstantInfo {

    float value;
    private final int hash;

    FloatInfo(DataInputStream dis) throws IOException {
        value = dis.readFloat();
        // Mixing in the class hash makes a float and an int with the same bits, such as 1.0f and
        // 1065353216, unlikely to share a hash.
        hash = (getClass().hashCode() * 31) ^ (Float.floatToIntBits(value) * 37);
    }

    FloatInfo(float v) {
        value = v;
        hash = (getClass().hashCode() * 31) ^ (Float.floatToIntBits(value) * 37);
    }

    @Override
    public final int getTag() {
        return 4;
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(4);
        dos.writeFloat(value);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    /**
     * Compares the raw bits, as the hash does, so 0.0 and -0.0 stay apart and NaN equals NaN.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FloatInfo)) {
            return false;
        }
        return Float.floatToIntBits(value) == Float.floatToIntBits(((FloatInfo) obj).value);
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("Float_Info: ").append(value).toString();
    }
}
