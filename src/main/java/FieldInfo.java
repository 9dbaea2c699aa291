import java.io.DataInputStream;
import java.io.IOException;

public final class FieldInfo
{ 
  /**
   * All three fields are read as unsigned 16-bit values, so each lies in 0..65535.
   */
  public int accessFlags, nameIndex, descriptorIndex;

  int attributeCount;
  Attribute[] attributes;

  /**
   * Reads the field header, then exactly attributeCount attributes, in stream order.
   */
  public FieldInfo(DataInputStream dis, ConstantInfo[] constants)
    throws IOException
  {
  	accessFlags = dis.readUnsignedShort();
  	nameIndex = dis.readUnsignedShort();
  	descriptorIndex = dis.readUnsignedShort();
  	attributeCount = dis.readUnsignedShort();
  	attributes = new Attribute[attributeCount];
  	for (int i = 0; i < attributeCount; i++)
      attributes[i] = Attribute.read(dis, constants);
  }

  /**
   * Builds a field with no attributes; attributes stays null, not an empty array.
   */
  public FieldInfo(int accessFlags, int nameIndex, int descriptorIndex)
  {
    this.accessFlags = accessFlags;
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;

    attributeCount = 0;
    // ClassFile.write loops on attributeCount, so this null array is never read.
    attributes = null;
  }
}
