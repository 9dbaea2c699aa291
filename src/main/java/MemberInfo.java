/*
 * Models a field or method entry: access flags, name and descriptor indexes, and attributes,
 * either read from a stream with the constant pool or built from given values. setCode,
 * getExceptionHandlers and setExceptionHandlers each act only on the first Code attribute in the
 * array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MemberInfo {

    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;
    
    ExceptionHandler[] exceptionHandlers;
    
    public MemberInfo(DataInputStream dis, ConstantInfo[] constants) throws IOException {
        accessFlags = dis.readUnsignedShort();
        nameIndex = dis.readUnsignedShort();
        descriptorIndex = dis.readUnsignedShort();
        attributeCount = dis.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int i = 0; i < attributeCount; i++) {
            attributes[i] = Attribute.read(dis, constants);
        }
    }

    public MemberInfo(int acFlags, int nmIndex, int dsIndex, Attribute[] attrs) {
        accessFlags = acFlags;
        nameIndex = nmIndex;
        descriptorIndex = dsIndex;
        // attributeCount is set to 2 whatever the array length, and every loop here runs to
        // attributeCount, so attrs needs at least two elements.
        attributeCount = 2;
        attributes = attrs;
    }
    
    /**
     * Skips parameter types up to ')' and then passes the code to the first Code attribute. It does
     * nothing if there is none. A descriptor without ')' ends in IllegalStateException.
     */
    public final void setCode(int[] code, int length, ClassFile cp) {
        String desc = cp.getUtf8(descriptorIndex);

        for (int i = 0; i < desc.length(); i++) {
            char ch = desc.charAt(i);
            switch (ch) {
                case ')':
                    for (int x = 0; x < attributeCount; x++) {
                        if (attributes[x] instanceof CodeAttribute) {
                            ((CodeAttribute) attributes[x]).setCode(code, length);
                            return;
                        }
                    }
                    return;
                // Array dimensions are skipped, and an object element type falls through into the
                // 'L' case to skip its class name. For ([Ljava/lang/String;I)V the walk reaches
                // ')' at index 21.
                case '[':
                    do {
                        i++;
                        ch = desc.charAt(i);
                    } while (ch == '[');
                    if (ch != 'L') {
                        break;
                    }
                case 'L':
                    // A descriptor cut off before ';' makes charAt throw
                    // StringIndexOutOfBoundsException.
                    do {
                        i++;
                        ch = desc.charAt(i);
                    } while (ch != ';');
                    break;
            }
        }
        throw new IllegalStateException("Invalid method descriptor");
    }
    
    /**
     * Returns null when there is no Code attribute.
     */
    public final ExceptionHandler[] getExceptionHandlers() {
        for (int c=0; c < attributeCount; c++) {
            if (attributes[c] instanceof CodeAttribute) {
                return ((CodeAttribute)attributes[c]).exceptionHandlers;
            }
        }
        return null;
    }
    
    public final void setExceptionHandlers(ExceptionHandler[] handlers, int count) {
        // With no Code attribute, the handlers are dropped without notice.
        for (int c=0; c < attributeCount; c++) {
            if (attributes[c] instanceof CodeAttribute) {
                ((CodeAttribute)attributes[c]).setExceptionHandlers(handlers, count);
                return;
            }
        }
    }
}
