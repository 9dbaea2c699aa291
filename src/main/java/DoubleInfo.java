/*
 * Represents a constant pool entry with tag 6 holding a double, read with readDouble or given
 * directly, and written back as the tag byte and eight bytes. Its hash is fixed at construction
 * from the raw bit pattern, matching how equals compares values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DoubleInfo extends ConstantInfo {

    double value;
    private final int hash;

    DoubleInfo(DataInputStream dis) throws IOException {
        value = dis.readDouble();
        long v = Double.doubleToLongBits(value);
        // Both halves of the 64-bit pattern enter the hash, the low word times 37 and the high
        // word times 41, so values differing only in high bits still hash apart.
        hash = (getClass().hashCode() * 31) ^ ((int) v * 37) ^ (((int) (v >>> 32)) * 41);
    }

    DoubleInfo(double v) {
        value = v;
        long l = Double.doubleToLongBits(value);
        hash = (getClass().hashCode() * 31) ^ ((int) l * 37) ^ (((int) (l >>> 32)) * 41);
    }

    @Override
    public final int getTag() {
        return 6;
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(6);
        dos.writeDouble(value);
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
        if (!(obj instanceof DoubleInfo)) {
            return false;
        }
        DoubleInfo _d = (DoubleInfo) obj;
        // Compares the raw bits, as the hash does, so 0.0 and -0.0 stay apart and NaN equals NaN.
        if (Double.doubleToLongBits(value) == Double.doubleToLongBits(_d.value)) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("Double_Info: ").append(value).toString();
    }
}
