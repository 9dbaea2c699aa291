/*
 * Represents a string constant-pool entry with tag 8 that refers to another pool entry by a 16-bit
 * index. It reads and writes the tag byte followed by that index. Its hash is fixed at
 * construction, and equality compares only the index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StringConstant extends ConstantInfo {
  final int index;
  private final int hash;

  StringConstant(DataInputStream in)
    throws IOException
  {
    this.index = in.readUnsignedShort();
    // The hash is computed once; index is final, so it cannot go stale.
    this.hash = (getClass().hashCode() * 31 ^ this.index * 37);
  }

  StringConstant(int index) {
    this.index = index;
    this.hash = (getClass().hashCode() * 31 ^ this.index * 37);
  }

  public final int getTag()
  {
    return 8;
  }

  public final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(8);
    // writeShort keeps only the low 16 bits of index, matching the unsigned short that was read.
    out.writeShort(this.index);
  }

  public final int hashCode()
  {
    return this.hash;
  }

  public final boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof StringConstant)) {
      return false;
    }
    return this.index == ((StringConstant)other).index;
  }

  public final String toString()
  {
    return new StringBuffer().append("String_Info: string=").append(this.index).toString();
  }
}
