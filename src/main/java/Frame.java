import java.io.DataInputStream;
import java.io.IOException;

public final class Frame
{ 
  /**
   * All three fields are read as unsigned 16-bit values, so each lies in 0..65535.
   */
  public int frameType, duration, flags;

  int itemCount;
  Attribute[] items;

  /**
   * Reads the frame header, then exactly itemCount attributes, in stream order.
   */
  public Frame(DataInputStream dis, ConstantInfo[] locals)
    throws IOException
  {
  	frameType = dis.readUnsignedShort();
  	duration = dis.readUnsignedShort();
  	flags = dis.readUnsignedShort();
  	itemCount = dis.readUnsignedShort();
  	items = new Attribute[itemCount];
  	for (int i = 0; i < itemCount; i++)
      items[i] = Attribute.read(dis, locals);
  }

  /**
   * Builds a frame with no items; items stays null, not an empty array.
   */
  public Frame(int frame, int duration, int flags)
  {
    this.frameType = frame;
    this.duration = duration;
    this.flags = flags;

    itemCount = 0;
    items = null;
  }
}
