import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Attribute {
        public abstract void write(DataOutputStream out) throws IOException;

        // The attribute name index must point to a Utf8 constant, otherwise null is returned
        public static Attribute read(DataInputStream in, ConstantInfo[] constants)
                throws IOException {
        	
        	int nameIndex = in.readUnsignedShort();
        	
        	// getTag() returns the constant's tag byte, and 1 is the Utf8 tag, so the cast below
        	// only runs on a Utf8Constant. An index past the end of the pool throws instead of
        	// returning null.
        	if (constants[nameIndex].getTag() == 1){
				String name;
				// The name is matched exactly and case-sensitively. The first match decides which
				// class parses the rest of the attribute.
				if ((name = ((Utf8Constant) constants[nameIndex]).value).equals("SourceFile"))
				{
					return new SourceFileAttribute(in, nameIndex);
				}
				if (name.equals("ConstantValue"))
				{
					return new ConstantValueAttribute(in, nameIndex);
				}
				if (name.equals("Code"))
				{
					return new CodeAttribute(in, nameIndex, constants);
				}
				if (name.equals("StackMapTable"))
				{
					return new StackMapTableAttribute(in, nameIndex);
				}
				if (name.equals("Exceptions"))
				{
					return new ExceptionAttribute(in, nameIndex);
				}
				if (name.equals("InnerClasses"))
				{
					return new InnerClassesAttribute(in, nameIndex);
				}
				if (name.equals("EnclosingMethod"))
				{
					return new EnclosingMethodAttribute(in, nameIndex);
				}
				if (name.equals("Synthetic"))
				{
					return new SyntheticAttribute(in, nameIndex);
				}
				if (name.equals("Signature"))
				{
					return new SignatureAttribute(in, nameIndex);
				}
				if (name.equals("LineNumberTable"))
				{
					return new LineNumberTableAttribute(in, nameIndex);
				}
				if (name.equals("LocalVariableTable"))
				{
					return new LocalVariableTableAttribute(in, nameIndex);
				}
				if (name.equals("Deprecated"))
				{
					return new DeprecatedAttribute(in, nameIndex);
				}
				// Any Utf8 name not listed above falls back to UnknownAttribute.
				return new UnknownAttribute(in, nameIndex);
        	}
        	 // Reached only when the name index does not refer to a Utf8 constant. Callers must
        	 // handle null.
        	 return null;}
        }
