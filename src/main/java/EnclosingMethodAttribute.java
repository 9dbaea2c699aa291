import java.io.DataInputStream;
import java.io.IOException;

/**
 * A EnclosingMethod attribute, kept as its bytes.
 */
public final class EnclosingMethodAttribute extends UnknownAttribute
{
  /**
   * Reads nothing of its own; the superclass keeps the body bytes.
   */
  EnclosingMethodAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
  }
}
