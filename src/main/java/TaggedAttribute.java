import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute holding one 16-bit index and one constant reference.
 */
public final class TaggedAttribute extends Attribute2
{
  private int index;
  private ConstantRef[] value;

  TaggedAttribute(DataInputStream dis, int tag)
    throws IOException
  {
  	this.tag = tag;
  	index = dis.readUnsignedShort();
  	value = new ConstantRef[1];
  	value[0] = ConstantRef.read(dis);
  }

  /**
   * Writes the tag as a single byte, then the index and value, in the order they were read.
   */
  final void write(DataOutputStream dos)
    throws IOException
  {
  	dos.writeByte(tag);
  	dos.writeShort(index);
  	value[0].write(dos);
  }
}
