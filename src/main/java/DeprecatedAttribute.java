import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Deprecated attribute, kept as its bytes.
 */
public final class DeprecatedAttribute extends UnknownAttribute
{
  /**
   * Reads nothing of its own; the superclass keeps the body bytes.
   */
  DeprecatedAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
  }
}
