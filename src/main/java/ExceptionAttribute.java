import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An Exceptions attribute: the pool indices of the classes a method declares it throws.
 */
public final class ExceptionAttribute extends NamedAttribute
{
  private int[] classIndices;

  /**
   * The count comes first, then one unsigned 16-bit pool index per class.
   */
  ExceptionAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
    this.classIndices = new int[in.readUnsignedShort()];
    for (int i = 0; i < this.classIndices.length; i++)
      this.classIndices[i] = in.readUnsignedShort();
  }

  /**
   * An empty table: the body is the zero count alone, two bytes.
   */
  ExceptionAttribute(int nameIndex)
  {
    // Length 2 matches what write emits for an empty table: the zero count alone.
    super(nameIndex, 2);
    this.classIndices = new int[0];
  }

  public final void write(DataOutputStream out) throws IOException
  {
    // The header goes first, then the count and the indices.
    super.write(out);
    out.writeShort(this.classIndices.length);
    for (int i = 0; i < this.classIndices.length; i++)
      out.writeShort(this.classIndices[i]);
  }
}
