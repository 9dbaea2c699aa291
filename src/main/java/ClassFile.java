/*
 * Parses a class file from a stream into fields, in the fixed order of the format, lets the
 * constant pool be searched and grown, and writes the same layout back. Each pool entry sits in
 * entries at its own pool index. The add methods only append, so indices already held by fields,
 * methods, attributes and other constants stay valid. The add helpers build nested constants from
 * the inside out: they add each Utf8 first so the outer constant can hold its index, and they
 * reuse any equal entry. The text getters cast each entry to the kind its index is expected to
 * hold.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The whole class file: versions, the constant pool, access flags, this and super classes,
 * interfaces, fields, methods and class attributes. Written back unedited, it gives the same bytes.
 */
public final class ClassFile {

    int magic;
    int minorVersion;
    int majorVersion;
    /**
     * Index-aligned with the pool: index 0 and the second slot of a long or double are null.
     */
    ConstantInfo[] entries;
    int accessFlags;
    int thisClass;
    int superClass;
    int[] interfaces;
    FieldInfo[] fields;
    MemberInfo[] methods;
    int methodCount;
    Attribute[] attributes;

    public ClassFile(DataInputStream dis) throws IOException {
        magic = dis.readInt();
        minorVersion = dis.readUnsignedShort();
        majorVersion = dis.readUnsignedShort();
        // The count read here is the pool count. It is one more than the number of usable slots
        // because index 0 is never filled, which is why the loop starts at 1.
        entries = new ConstantInfo[dis.readUnsignedShort()];
        for (int i = 1; i < entries.length; i++) {
            int tag = dis.readUnsignedByte();
            switch (tag) {
                case 1: entries[i] = new Utf8Constant(dis); break;
                case 3: entries[i] = new IntegerInfo(dis); break;
                case 4: entries[i] = new FloatInfo(dis); break;
                // The i++ after storing skips the next slot. A long read at index 5 takes 5 and 6,
                // the next entry goes into 7, and slot 6 stays null.
                case 5: entries[i++] = new LongConstant(dis); break;
                case 6: entries[i++] = new DoubleInfo(dis); break;
                case 7: entries[i] = new ClassInfo(dis); break;
                case 8: entries[i] = new StringConstant(dis); break;
                case 9: entries[i] = new FieldRefInfo(dis); break;
                case 10: entries[i] = new MethodRefInfo(dis); break;
                case 11: entries[i] = new InterfaceMethodRefInfo(dis); break;
                case 12: entries[i] = new NameAndTypeInfo(dis); break;
                // Any other tag stops the read with the tag and index in the message, because the
                // size of that entry cannot be known.
                default: throw new IOException("Unknown constant tag " + tag + " at " + i);
            }
        }
        accessFlags = dis.readUnsignedShort();
        thisClass = dis.readUnsignedShort();
        superClass = dis.readUnsignedShort();
        interfaces = new int[dis.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = dis.readUnsignedShort();
        }
        fields = new FieldInfo[dis.readUnsignedShort()];
        for (int i = 0; i < fields.length; i++) {
            // By the time fields are read the pool is complete, since the pool comes earlier in
            // the stream.
            fields[i] = new FieldInfo(dis, entries);
        }
        // write loops up to methodCount, not methods.length, so any change to the method array
        // must update this count as well.
        methodCount = dis.readUnsignedShort();
        methods = new MemberInfo[methodCount];
        for (int i = 0; i < methodCount; i++) {
            methods[i] = new MemberInfo(dis, entries);
        }
        attributes = new Attribute[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = Attribute.read(dis, entries);
        }
    }

    public final void write(DataOutputStream dos) throws IOException {
        dos.writeInt(magic);
        dos.writeShort(minorVersion);
        dos.writeShort(majorVersion);
        // entries.length is written as the pool count. It stays correct after add because add
        // grows the array by the spare slot of a long or double too.
        dos.writeShort(entries.length);
        for (int i = 1; i < entries.length; i++) {
            // Null slots are the second halves of longs and doubles; they have no bytes of their
            // own.
            if (entries[i] != null) {
                entries[i].write(dos);
            }
        }
        dos.writeShort(accessFlags);
        dos.writeShort(thisClass);
        dos.writeShort(superClass);
        dos.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            dos.writeShort(interfaces[i]);
        }
        dos.writeShort(fields.length);
        for (int i = 0; i < fields.length; i++) {
            FieldInfo f = fields[i];
            // Field and method headers are written here, in the same order the FieldInfo and
            // MemberInfo constructors read them.
            dos.writeShort(f.accessFlags);
            dos.writeShort(f.nameIndex);
            dos.writeShort(f.descriptorIndex);
            // The count comes from attributeCount, not from the array. A field built with no
            // attributes therefore writes 0 even though its attributes array is null.
            writeAttributes(dos, f.attributes, f.attributeCount);
        }
        dos.writeShort(methodCount);
        for (int i = 0; i < methodCount; i++) {
            MemberInfo m = methods[i];
            dos.writeShort(m.accessFlags);
            dos.writeShort(m.nameIndex);
            dos.writeShort(m.descriptorIndex);
            writeAttributes(dos, m.attributes, m.attributeCount);
        }
        writeAttributes(dos, attributes, attributes.length);
    }

    private static void writeAttributes(DataOutputStream dos, Attribute[] attrs, int count) throws IOException {
        dos.writeShort(count);
        for (int i = 0; i < count; i++) {
            attrs[i].write(dos);
        }
    }

    /**
     * Gives the index of an entry equal to c, appending c (two slots for a long or double) when
     * the pool has none.
     */
    public final int add(ConstantInfo c) {
        // Checks every slot from index 1 by calling c.equals, so whether an entry is reused
        // depends on c's equals; the first match wins.
        for (int i = 1; i < entries.length; i++) {
            if (c.equals(entries[i])) {
                return i;
            }
        }
        int index = entries.length;
        int tag = c.getTag();
        // A long or double grows the array by two so its second slot exists and stays null. With
        // 10 slots, a long goes in at 10 and the length becomes 12.
        ConstantInfo[] grown = new ConstantInfo[index + (tag == 5 || tag == 6 ? 2 : 1)];
        System.arraycopy(entries, 0, grown, 0, index);
        grown[index] = c;
        entries = grown;
        // The new index is the old length, and the new length is the next pool count that write
        // puts out.
        return index;
    }

    public final String getUtf8(int index) {
        // The cast fails with ClassCastException when the index holds anything but a Utf8Constant.
        return ((Utf8Constant) entries[index]).value;
    }

    public final String getClassName(int index) {
        return getUtf8(((ClassInfo) entries[index]).nameIndex);
    }

    /**
     * The operand text of ldc, ldc_w and ldc2_w, as CodeAssembler reads it back: a string in
     * quotes with each newline as ^n, a float or double always with a '.', an int or long plain.
     */
    public final String getConstantText(int index) {
        ConstantInfo c = entries[index];
        switch (c.getTag()) {
            case 3:
                return String.valueOf(((IntegerInfo) c).value);
            case 4: {
                float f = ((FloatInfo) c).value;
                // Infinity has no '.'; a value past the float range parses back to it.
                if (f == Float.POSITIVE_INFINITY) {
                    return "1.0E39";
                }
                return f == Float.NEGATIVE_INFINITY ? "-1.0E39" : String.valueOf(f);
            }
            case 5:
                return String.valueOf(((LongConstant) c).value);
            case 6: {
                double d = ((DoubleInfo) c).value;
                // Same as the float case: 1.0E309 is past the double range, so it reads back as
                // infinity while still having a '.'.
                if (d == Double.POSITIVE_INFINITY) {
                    return "1.0E309";
                }
                return d == Double.NEGATIVE_INFINITY ? "-1.0E309" : String.valueOf(d);
            }
            case 7:
                // A Class constant gives its name without quotes, as found in its Utf8.
                return getClassName(index);
            case 8:
                // The Utf8 behind the String constant is quoted, so a text with a newline between
                // a and b becomes "a^nb" including the quotes.
                return new StringBuffer().append('"')
                        .append(StringUtil.replace(getUtf8(((StringConstant) c).index), "\n", "^n"))
                        .append('"').toString();
            default:
                return c.toString();
        }
    }

    /**
     * A Methodref or InterfaceMethodref as one token: owner/name(params)return.
     */
    public final String getMethodRefText(int index) {
        MemberRefInfo ref = (MemberRefInfo) entries[index];
        // Name and descriptor are joined with no separator. Owner java/io/PrintStream, name
        // println and descriptor (I)V give java/io/PrintStream/println(I)V.
        NameAndTypeInfo nt = (NameAndTypeInfo) entries[ref.nameAndTypeIndex];
        return new StringBuffer().append(getClassName(ref.classIndex)).append('/')
                .append(getUtf8(nt.nameIndex)).append(getUtf8(nt.descriptorIndex)).toString();
    }

    public final int addString(String text) {
        // The Utf8 is added first so that the String constant can hold its index. Both adds reuse
        // equal entries when they are found.
        return add(new StringConstant(add(new Utf8Constant(text))));
    }

    public final int addInteger(Integer value) {
        return add(new IntegerInfo(value.intValue()));
    }

    public final int addFloat(Float value) {
        return add(new FloatInfo(value.floatValue()));
    }

    /**
     * When no equal long is present, the new one takes two pool slots.
     */
    public final int addLong(Long value) {
        return add(new LongConstant(value.longValue()));
    }

    public final int addDouble(Double value) {
        return add(new DoubleInfo(value.doubleValue()));
    }

    public final int addClass(Utf8Key name) {
        return add(new ClassInfo(add(new Utf8Constant(name.text))));
    }

    public final int addFieldRef(FieldSpec field) {
        // The owner Class is added before the NameAndType, so when both are new the Class entries
        // get the lower indices.
        int owner = addClass(field.owner);
        return add(new FieldRefInfo(owner, addNameAndType(field.name, field.descriptor.text)));
    }

    /**
     * An owner key made with isInterface true names an interface, so its ref is an InterfaceMethodref.
     */
    public final int addMethodRef(MethodSpec method) {
        int owner = addClass(method.owner);
        int nameType = addNameAndType(method.name, method.descriptor);
        if (method.owner.isInterface) {
            return add(new InterfaceMethodRefInfo(owner, nameType));
        }
        return add(new MethodRefInfo(owner, nameType));
    }

    private int addNameAndType(String name, String descriptor) {
        // The name is added before the descriptor, so when both strings are new the name gets the
        // lower index.
        int nameIndex = add(new Utf8Constant(name));
        return add(new NameAndTypeInfo(nameIndex, add(new Utf8Constant(descriptor))));
    }
}
