/*
 * Reads and writes a stack map frame that adds locals. The frame is the tag, an unsigned 16-bit
 * offset delta, then one verification type for each added local, and write puts them back in the
 * order they were read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AppendFrame extends StackMapFrame
{
  private int offsetDelta;
  private VerificationTypeInfo[] locals;

  AppendFrame(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.offsetDelta = in.readUnsignedShort();
    // the local count is encoded in the tag (tag - 251)
    this.locals = new VerificationTypeInfo[this.tag - 251];
    // Tag 253, for example, gives 253 - 251 = 2 types to read.
    for (int i = 0; i < this.locals.length; i++)
      this.locals[i] = VerificationTypeInfo.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
    out.writeShort(this.offsetDelta);
    for (int i = 0; i < this.locals.length; i++)
      this.locals[i].write(out);
  }
}
