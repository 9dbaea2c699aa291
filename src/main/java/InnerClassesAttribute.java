import java.io.DataInputStream;
import java.io.IOException;

/**
 * A InnerClasses attribute, kept as its bytes.
 */
public final class InnerClassesAttribute extends UnknownAttribute
{
  InnerClassesAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
  }
}
