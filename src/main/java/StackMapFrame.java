import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of a StackMapTable; tag is its frame type byte.
 */
public abstract class StackMapFrame
{
  /**
   * For tags 0 to 127 this also encodes the offset delta.
   */
  int tag;

  abstract void write(DataOutputStream out) throws IOException;
}
