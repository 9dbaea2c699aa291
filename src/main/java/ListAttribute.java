import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ListAttribute extends Attribute2
{
  private int headerValue;
  private ConstantRef[] items;

  ListAttribute(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.headerValue = in.readUnsignedShort();
    // the item count is encoded in the tag (tag - 251)
    this.items = new ConstantRef[this.tag - 251];
    for (int i = 0; i < this.items.length; i++)
      this.items[i] = ConstantRef.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
    out.writeShort(this.headerValue);
    for (int i = 0; i < this.items.length; i++)
      this.items[i].write(out);
  }
}
