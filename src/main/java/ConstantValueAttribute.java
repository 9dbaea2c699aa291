import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ConstantValue attribute, kept as its bytes.
 */
public final class ConstantValueAttribute extends UnknownAttribute
{
  /**
   * Reads nothing of its own; the superclass keeps the body bytes.
   */
  ConstantValueAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
  }
}
