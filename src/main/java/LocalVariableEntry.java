/*
 * Reads one LocalVariableTable entry from a DataInputStream as five unsigned 16-bit values.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One LocalVariableTable entry: five unsigned shorts in stream order.
 */
public final class LocalVariableEntry
{
  int startPc;
  int length;
  int nameIndex;
  int descriptorIndex;
  int index;

  LocalVariableEntry(DataInputStream in)
    throws IOException
  {
    // Each readUnsignedShort takes two big-endian bytes, so these five reads must keep the table's
    // field order.
    this.startPc = in.readUnsignedShort();
    this.length = in.readUnsignedShort();
    this.nameIndex = in.readUnsignedShort();
    this.descriptorIndex = in.readUnsignedShort();
    this.index = in.readUnsignedShort();
  }
}
