import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame holding only an unsigned 16-bit offset delta after its tag (chop frames, and
 * same_frame_extended through SameFrameExtended).
 */
public class ChopFrame extends StackMapFrame
{
  private int offsetDelta;

  ChopFrame(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    // Unsigned, so the delta lies in 0..65535.
    this.offsetDelta = in.readUnsignedShort();
  }

  final void write(DataOutputStream out) throws IOException
  {
    // Written in read order, tag then delta, three bytes in all.
    out.writeByte(this.tag);
    out.writeShort(this.offsetDelta);
  }
}
