import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SameLocals1StackItemFrame extends StackMapFrame
{
  private VerificationTypeInfo[] stack;

  SameLocals1StackItemFrame(DataInputStream in, int tag)
    throws IOException
  {
    // For tags 64 to 127 the offset delta is the tag minus 64, so no delta bytes follow.
    this.tag = tag;
    // Always exactly one stack entry, which is read and written without a count.
    this.stack = new VerificationTypeInfo[1];
    this.stack[0] = VerificationTypeInfo.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    // Written back in read order: the tag, then the single entry.
    out.writeByte(this.tag);
    this.stack[0].write(out);
  }
}
