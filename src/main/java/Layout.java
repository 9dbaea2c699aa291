import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something that knows its encoded size and can write itself.
 */
public abstract class Layout
{
  public abstract int getSize();

  public abstract void write(DataOutputStream d)
    throws IOException;
}
