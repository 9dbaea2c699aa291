/*
 * Represents a Utf8 constant-pool entry with tag 1 holding a string, read and written with
 * DataInput's length-prefixed modified UTF-8. Its hash is computed once from the class and the
 * string, and equality compares the strings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Utf8Constant extends ConstantInfo
{
  String value;
  private final int hash;

  Utf8Constant(DataInputStream in)
    throws IOException
  {
    // readUTF takes a two-byte length followed by that many encoded bytes, and throws on malformed
    // input.
    this.value = in.readUTF();
    // The hash is fixed here, so assigning value later would break the match between equals and
    // hashCode.
    this.hash = (getClass().hashCode() * 31 ^ this.value.hashCode() * 37);
  }

  Utf8Constant(String value) {
    this.value = value;
    this.hash = (getClass().hashCode() * 31 ^ this.value.hashCode() * 37);
  }

  public final int getTag()
  {
    return 1;
  }

  public final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(1);
    out.writeUTF(this.value);
  }

  public final int hashCode()
  {
    return this.hash;
  }

  public final boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Utf8Constant)) {
      return false;
    }
    return this.value.equals(((Utf8Constant)other).value);
  }

  public final String toString()
  {
    return new StringBuffer().append("Utf8_Info: ").append(this.value).toString();
  }
}
