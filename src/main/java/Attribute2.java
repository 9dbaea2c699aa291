import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of a StackMapTable; tag is its frame type byte.
 */
public abstract class Attribute2
{
  int tag;

  abstract void write(DataOutputStream out) throws IOException;
}
