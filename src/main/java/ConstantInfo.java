import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A constant pool entry: its tag byte and how it writes itself.
 */
public abstract class ConstantInfo
{
  /**
   * The tag byte that write emits first; ClassFile treats tags 5 and 6 as two-slot entries.
   */
  public abstract int getTag();

  public abstract void write(DataOutputStream d)
    throws IOException;
}
