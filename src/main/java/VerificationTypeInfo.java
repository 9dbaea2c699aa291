import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A verification type of a StackMapTable frame. Tags 7 (object) and 8 (uninitialized) carry an
 * unsigned 16-bit index; every other tag is the single byte alone.
 */
public abstract class VerificationTypeInfo
{
  int tag;

  static VerificationTypeInfo read(DataInputStream in)
    throws IOException
  {
    int tag = in.readUnsignedByte();
    // Only these two tags are followed by a two-byte index. Reading it here keeps the stream lined
    // up for the next entry.
    if (tag == 7 || tag == 8)
      return new TaggedIndexInfo(in, tag);
    return new SimpleTypeInfo(tag);
  }

  public void write(DataOutputStream out) throws IOException
  {
    // On its own this is enough for every tag but 7 and 8.
    out.writeByte(this.tag);
  }
}
