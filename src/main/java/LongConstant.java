/*
 * Represents a 64-bit long constant-pool entry with tag 5, read from or written as the tag byte
 * followed by eight bytes. Its hash is computed once from the class and both 32-bit halves of the
 * value, and equality compares only the value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongConstant extends ConstantInfo {
  long value;
  private final int hash;

  LongConstant(DataInputStream in)
    throws IOException
  {
    this.value = in.readLong();
    // Both the low and high halves go into the hash, so longs differing only in their upper 32
    // bits still tend to hash apart.
    this.hash = (getClass().hashCode() * 31 ^ (int)this.value * 37 ^ (int)(this.value >>> 32) * 41);
  }

  LongConstant(long value) {
    this.value = value;
    this.hash = (getClass().hashCode() * 31 ^ (int)this.value * 37 ^ 
      (int)(this.value >>> 32) * 41);
  }

  public final int getTag()
  {
    return 5;
  }

  public final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(5);
    out.writeLong(this.value);
  }

  public final int hashCode()
  {
    return this.hash;
  }

  public final boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof LongConstant)) {
      return false;
    }
    // Equal values give equal hashes, since the hash depends only on the class and the value.
    return this.value == ((LongConstant)other).value;
  }

  public final String toString()
  {
    return new StringBuffer().append("Long_Info: ").append(this.value).toString();
  }
}
