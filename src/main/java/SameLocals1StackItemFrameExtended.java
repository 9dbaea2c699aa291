import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame holding one 16-bit offset delta and one stack entry.
 */
public final class SameLocals1StackItemFrameExtended extends StackMapFrame
{
  private int offsetDelta;
  private VerificationTypeInfo[] stack;

  SameLocals1StackItemFrameExtended(DataInputStream dis, int tag)
    throws IOException
  {
  	this.tag = tag;
  	// Unlike tags 64 to 127, tag 247 carries an explicit delta, which comes before the stack
  	// entry.
  	offsetDelta = dis.readUnsignedShort();
  	stack = new VerificationTypeInfo[1];
  	stack[0] = VerificationTypeInfo.read(dis);
  }

  /**
   * Writes the tag as a single byte, then the offset delta and the stack entry, as read.
   */
  final void write(DataOutputStream dos)
    throws IOException
  {
  	dos.writeByte(tag);
  	// writeShort keeps the low 16 bits, matching the unsigned short that was read.
  	dos.writeShort(offsetDelta);
  	stack[0].write(dos);
  }
}
