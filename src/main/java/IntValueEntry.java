import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A 16-bit key paired with a signed 32-bit value.
 */
abstract class IntValueEntry extends Attribute
{
  private int key;
  protected int value;

  /**
   * The key has already been consumed by the caller; only the four-byte value is read here.
   */
  IntValueEntry(DataInputStream dis, int keydata)
    throws IOException
  {
  	this.key = keydata;
  	value = dis.readInt();
  }

  IntValueEntry(int keydata, int valuedata)
  {
  	key = keydata;
  	value = valuedata;
  }

  @Override
  public void write(DataOutputStream dos)
    throws IOException
  {
  	// The key is written in 16 bits, so only its low 16 bits are kept.
  	dos.writeShort(key);
  	dos.writeInt(value);
  }
}
