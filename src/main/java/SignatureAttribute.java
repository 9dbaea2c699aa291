import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Signature attribute, kept as its bytes.
 */
public final class SignatureAttribute extends UnknownAttribute
{
  SignatureAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    // The body stays raw bytes. The signature index inside it is never decoded.
    super(in, nameIndex);
  }
}
