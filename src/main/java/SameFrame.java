import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A same_frame (tags 0 to 63): the tag alone.
 */
public final class SameFrame extends StackMapFrame
{
  /**
   * For tags 0 to 63 the tag is itself the offset delta, so it is the only byte.
   */
  SameFrame(int tag)
  {
    this.tag = tag;
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
  }
}
