import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SingleIndexAttribute extends Attribute2
{
  private ConstantRef[] entries;

  SingleIndexAttribute(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    // Always exactly one entry, which is read and written without a count.
    this.entries = new ConstantRef[1];
    this.entries[0] = ConstantRef.read(in);
  }

  final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(this.tag);
    this.entries[0].write(out);
  }
}
