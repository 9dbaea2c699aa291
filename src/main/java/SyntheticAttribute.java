import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Synthetic attribute, kept as its bytes.
 */
public final class SyntheticAttribute extends UnknownAttribute
{
  SyntheticAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    // The format gives this attribute a zero length, but any length that was read is kept and
    // written back.
    super(in, nameIndex);
  }
}
