import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DualTableAttribute extends Attribute2
{
  private int firstCount;
  private int secondCount;
  private ConstantRef[] firstItems;
  private int thirdCount;
  private ConstantRef[] secondItems;

  DualTableAttribute(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    // firstCount is kept only to be written back unchanged.
    this.firstCount = in.readUnsignedShort();
    // secondCount, not firstCount, sizes the first list.
    this.secondCount = in.readUnsignedShort();
    this.firstItems = new ConstantRef[this.secondCount];
    for (int i = 0; i < this.secondCount; i++) {
      this.firstItems[i] = ConstantRef.read(in);
    }
    this.thirdCount = in.readUnsignedShort();
    this.secondItems = new ConstantRef[this.thirdCount];
    for (int i = 0; i < this.thirdCount; i++)
      this.secondItems[i] = ConstantRef.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
    // Write order must mirror the constructor's read order so that a round trip gives identical
    // bytes.
    out.writeShort(this.firstCount);
    out.writeShort(this.secondCount);
    for (int i = 0; i < this.secondCount; i++) {
      this.firstItems[i].write(out);
    }
    out.writeShort(this.thirdCount);
    for (int i = 0; i < this.thirdCount; i++)
      this.secondItems[i].write(out);
  }
}
