/*
 * Reads and writes a full stack map frame. The frame is the tag, an unsigned 16-bit offset delta,
 * a counted list of local types, then a counted list of stack types, each written back in the
 * order read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FullFrame extends StackMapFrame
{
  private int offsetDelta;
  private int localCount;
  private VerificationTypeInfo[] locals;
  private int stackCount;
  private VerificationTypeInfo[] stack;

  FullFrame(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.offsetDelta = in.readUnsignedShort();
    this.localCount = in.readUnsignedShort();
    this.locals = new VerificationTypeInfo[this.localCount];
    for (int i = 0; i < this.localCount; i++) {
      this.locals[i] = VerificationTypeInfo.read(in);
    }
    // The stack count follows all the locals in the stream, so every local must be read before it.
    this.stackCount = in.readUnsignedShort();
    this.stack = new VerificationTypeInfo[this.stackCount];
    for (int i = 0; i < this.stackCount; i++)
      this.stack[i] = VerificationTypeInfo.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
    out.writeShort(this.offsetDelta);
    // The stored counts, not the array lengths, decide how many types are written.
    out.writeShort(this.localCount);
    for (int i = 0; i < this.localCount; i++) {
      this.locals[i].write(out);
    }
    out.writeShort(this.stackCount);
    for (int i = 0; i < this.stackCount; i++)
      this.stack[i].write(out);
  }
}
