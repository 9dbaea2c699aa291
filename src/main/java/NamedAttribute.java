import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute's 16-bit name index paired with its signed 32-bit length.
 */
abstract class NamedAttribute extends Attribute
{
  private int nameIndex;
  /**
   * Protected so subclasses can use it as their body size, as UnknownAttribute does.
   */
  protected int length;

  /**
   * The name index was already read by the caller; only the four-byte length is read here.
   */
  NamedAttribute(DataInputStream dis, int nameIndex)
    throws IOException
  {
  	this.nameIndex = nameIndex;
  	length = dis.readInt();
  }

  /**
   * For attributes built in memory, where the caller supplies the body length.
   */
  NamedAttribute(int nameIndex, int length)
  {
  	this.nameIndex = nameIndex;
  	this.length = length;
  }

  @Override
  public void write(DataOutputStream dos)
    throws IOException
  {
  	// The name index is written in 16 bits, so only its low 16 bits are kept.
  	dos.writeShort(nameIndex);
  	// The stored length is written unchanged, so a subclass whose body changes must update it
  	// first.
  	dos.writeInt(length);
  }
}
