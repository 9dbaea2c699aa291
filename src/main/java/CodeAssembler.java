/*
 * Turns text instructions, one per line, into JVM bytecode held in an internal byte buffer.
 * Strings, numbers, classes, fields and methods are added to the given ClassFile's constant pool,
 * and the returned indexes are written as operands. assemble picks an encoding from each opcode's
 * instruction length, and codeLength follows the bytes emitted so the switch helpers can pad to a
 * four-byte boundary. getCodeBytes and getText read the buffer and then close it, so they are
 * meant to be called after assemble.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public final class CodeAssembler {
    
    /**
     * Pool that receives every constant an operand needs; its add methods return the index that is
     * written into the code.
     */
    private ClassFile constantPool;
    /**
     * Bytes emitted so far across all assemble calls. It must equal the offset from the start of
     * the code, or the switch padding lands in the wrong place.
     */
    int codeLength;
    
    private ByteBuffer buffer = new ByteBuffer(1024);
    
    public CodeAssembler(ClassFile cp) {
        this.constantPool = cp;
        codeLength = 0;
    }
    
     /**
      * Each line is a mnemonic followed by operands separated by single spaces. instructionLength
      * gives the instruction's total byte length (1 to 6); the variable-length switches use 170 and
      * 171.
      */
     public final void assemble(String code) throws IOException {
        // DataOutputStream writes multi-byte values big-endian, which is the byte order of class
        // file operands.
        DataOutputStream dos = new DataOutputStream(buffer);
        String[] lines = StringUtil.split(code.trim(), "\n");
        for (int i=0; i< lines.length; i++) {
            String[] values = StringUtil.split(lines[i].trim(), " ");
            int opcode = Opcodes.opcodeOf(values[0].trim());
            // The length decides the operand layout, and within one length the opcode itself picks
            // the branch.
            switch (Opcodes.instructionLength(opcode)) {
                case 1:
                    dos.writeByte(opcode);
                    codeLength++;
                    break;
                case 2:
                    // Maps the element type name to the JVM atype code, for example int to 10 and
                    // boolean to 4.
                    if (opcode == 188) { // newarray atype
                        dos.writeByte(opcode);
                        if (values[1].trim().equals("byte")) {
                            dos.writeByte(8);
                        } else if (values[1].trim().equals("char")) {
                            dos.writeByte(5);
                        } else if (values[1].trim().equals("short")) {
                            dos.writeByte(9);
                        } else if (values[1].trim().equals("int")) {
                            dos.writeByte(10);
                        } else if (values[1].trim().equals("float")) {
                            dos.writeByte(6);
                        } else if (values[1].trim().equals("long")) {
                            dos.writeByte(11);
                        } else if (values[1].trim().equals("double")) {
                            dos.writeByte(7);
                        } else if (values[1].trim().equals("boolean")) {
                            dos.writeByte(4);
                        }
                    } else if (opcode == 18) { // ldc
                        dos.writeByte(opcode);
                        // A quoted operand becomes a String constant taken between the first and
                        // last quote, with each ^n turned into a newline because a line cannot
                        // hold one. Otherwise a '.' means a float and anything else means an int.
                        // For example, ldc "a^nb" adds the string a, newline, b. The index goes
                        // out as one byte, so only its low 8 bits are kept.
                        if (lines[i].lastIndexOf('"') != -1) {
                            int k1 = lines[i].indexOf('"');
                            int k2 = lines[i].lastIndexOf('"');
                            String str = lines[i].substring(k1 + 1, k2);
                            str = StringUtil.replace(str, "^n", "\n");
                            int index = constantPool.addString(str);
                            dos.writeByte(index);
                        } else if (values[1].lastIndexOf('.') != -1) {
                            Float fl = new Float(Float.parseFloat(values[1].trim()));
                            dos.writeByte(constantPool.addFloat(fl));
                        } else {
                            Integer val = new Integer(Integer.parseInt(values[1].trim()));
                            dos.writeByte(constantPool.addInteger(val));
                        }
                    } else { // others
                        dos.writeByte(opcode);
                        // One numeric operand is written as a single byte; writeByte keeps the low
                        // 8 bits, so -1 is stored as 0xFF.
                        dos.writeByte(Integer.parseInt(values[1].trim()));
                    }
                    codeLength += 2;
                    break;
                case 3:
                    if (Opcodes.isFieldAccess(opcode)) {
                        dos.writeByte(opcode);
                        // The first operand is owner/name split at the last '/', and the second is
                        // the descriptor. For example, java/lang/System/out Ljava/io/PrintStream;
                        // gives owner java/lang/System and name out.
                        String owner = values[1].substring(0, values[1].lastIndexOf('/'));
                        String name = values[1].substring(values[1].lastIndexOf('/') + 1).trim();
                        String descriptor = values[2].trim();
                        FieldSpec fs = new FieldSpec(
                            new Utf8Key(descriptor),
                            name,
                            new Utf8Key(owner)
                        );
                        
                        // The field reference index becomes a two-byte operand.
                        int index = constantPool.addFieldRef(fs);
                        dos.writeShort(index);
                    } else if (Opcodes.isMethodInvoke(opcode)) { // invoke
                        dos.writeByte(opcode);
                        writeInvokeRef(dos, values);
                    }  else if (Opcodes.isJump(opcode)) {
                        dos.writeByte(opcode);
                        // The number is written as given, so it must already be the signed branch
                        // offset relative to this instruction; no labels are resolved.
                        dos.writeShort(Integer.parseInt(values[1].trim()));
                    } else if (opcode == 0x84) { // iinc
                        // iinc takes a local variable index and a signed increment, one byte each.
                        dos.writeByte(opcode);
                        dos.writeByte(Integer.parseInt(values[1].trim()));
                        dos.writeByte(Integer.parseInt(values[2].trim()));
                    } else if (opcode == 19) { // ldc_w
                        dos.writeByte(opcode);
                        // Same operand rules as ldc, but the pool index is written as two bytes.
                        if (lines[i].lastIndexOf('"') != -1) { // String constant
                            int k1 = lines[i].indexOf('"');
                            int k2 = lines[i].lastIndexOf('"');
                            String str = lines[i].substring(k1 + 1, k2);
                            str = StringUtil.replace(str, "^n", "\n");
                            int index = constantPool.addString(str);
                            dos.writeShort(index);
                        }  else if (values[1].lastIndexOf('.') != -1) {
                            Float fl = new Float(Float.parseFloat(values[1].trim()));
                            dos.writeShort(constantPool.addFloat(fl));
                        } else {
                            Integer val = new Integer(Integer.parseInt(values[1].trim()));
                            dos.writeShort(constantPool.addInteger(val));
                        } 
                    } else if (opcode == 20) { // ldc2_w
                        dos.writeByte(opcode);
                        // A '.' selects a double constant and anything else a long; a quoted
                        // operand still adds a String constant.
                        if (lines[i].lastIndexOf('"') != -1) {
                            int k1 = lines[i].indexOf('"');
                            int k2 = lines[i].lastIndexOf('"');
                            String str = lines[i].substring(k1 + 1, k2);
                            str = StringUtil.replace(str, "^n", "\n");
                            int index = constantPool.addString(str);
                            dos.writeShort(index);
                        } else if (values[1].lastIndexOf('.') != -1) {
                            Double df = new Double(Double.parseDouble(values[1].trim()));
                            dos.writeShort(constantPool.addDouble(df));
                        } else {
                            Long val = new Long(Long.parseLong(values[1].trim()));
                            dos.writeShort(constantPool.addLong(val));
                        }
                    } else if (opcode == 17) { // sipush
                        // sipush carries its value directly as a 16-bit immediate rather than a
                        // pool index.
                        dos.writeByte(opcode);
                        dos.writeShort(Integer.parseInt(values[1].trim()));
                    } else { // class reference
                        // Every other three-byte opcode takes a class name, resolved to a class
                        // constant index.
                        dos.writeByte(opcode);
                        Utf8Key name = new Utf8Key(values[1].trim());
                        dos.writeShort(constantPool.addClass(name));
                    }
                    codeLength += 3;
                    break;
                case 4:
                    {
                        // The four-byte form writes a class constant index followed by a one-byte
                        // count from the second operand.
                        dos.writeByte(opcode);
                        Utf8Key type = new Utf8Key(values[1]);
                        dos.writeShort(constantPool.addClass(type));
                        dos.writeByte(Integer.parseInt(values[2].trim()));
                        codeLength += 4;
                        break;
                    }
                case 5:
                    // The five-byte form is an interface method call; the helper writes the
                    // remaining four bytes.
                    dos.writeByte(opcode);
                    writeInvokeInterface(dos, values);
                    codeLength += 5;
                    break;
                case 6:
                    dos.writeByte(opcode);
                    // 0x84 is the iinc opcode, so this is the wide form with a 16-bit local index
                    // and a 16-bit increment.
                    dos.writeByte(0x84);
                    dos.writeShort(Integer.parseInt(values[1]));
                    dos.writeShort(Integer.parseInt(values[2]));
                    codeLength += 6;
                    break;
                case 170:
                    // 170 and 171 are the tableswitch and lookupswitch opcodes themselves.
                    // codeLength counts the opcode byte first because the padding that follows
                    // depends on the offset after it.
                    dos.writeByte(opcode);
                    codeLength++;
                    writeTableSwitch(dos, values);
                    break;
                case 171:
                    dos.writeByte(opcode);
                    codeLength++;
                    writeLookupSwitch(dos, values);
                default:
                    break;
            }
        }
        dos.close();
    }

    /**
     * Writes the padding, default offset, low and high keys, and the jump offsets of a table
     * switch. The operands are a default and a comma list of key:offset pairs; for example, 10
     * 0:20,1:30,2:40 gives low 0, high 2 and three offsets.
     */
    private void writeTableSwitch(DataOutputStream dos, String[] values) throws IOException {
        int tmp = codeLength;
        // Writes zero bytes until codeLength is a multiple of 4, at most three of them. With the
        // opcode at 5, codeLength is 6, and two zeros bring it to 8.
        while (codeLength < tmp + 4) {
            if (codeLength % 4 == 0) {
                break;
            }
            dos.writeByte(0);
            codeLength++;
        }

        dos.writeInt(Integer.parseInt(values[1].trim()));

        String[] tokens = StringUtil.split(values[2].trim(), ",");
        int index = tokens[0].indexOf(':');
        // low and high come from the first and last keys only, so the keys must be ascending and
        // contiguous for the offset count to match high - low + 1.
        int low = Integer.parseInt(tokens[0].substring(0, index));
        index = tokens[tokens.length - 1].indexOf(':');
        int high = Integer.parseInt(tokens[tokens.length - 1].substring(0, index));
        dos.writeInt(low);
        dos.writeInt(high);
        for (int i = 0; i < tokens.length; i++) {
            index = tokens[i].indexOf(':');
            int offset = Integer.parseInt(tokens[i].substring(index + 1));
            dos.writeInt(offset);
        }

        // Accounts for default, low, high and the high - low + 1 offsets, four bytes each; keys 0
        // to 2 add 4 * 6 = 24.
        codeLength += 4 * (high - low + 4);
    }

    /**
     * Uses the same padding as the table switch, then writes the default, the pair count and each
     * key with its offset, four bytes apiece, counted as they are written. Pairs keep the order
     * given; for example, 99 1:10,5:20 writes 2 pairs, 24 bytes after padding.
     */
    private void writeLookupSwitch(DataOutputStream dos, String[] values) throws IOException {
        int tmp = codeLength;
        while (codeLength < tmp + 4) {
            if (codeLength % 4 == 0) {
                break;
            }
            dos.writeByte(0);
            codeLength++;
        }

        dos.writeInt(Integer.parseInt(values[1]));
        codeLength += 4;
        String[] tokens = StringUtil.split(values[2].trim(), ",");
        int nPairs = tokens.length;
        dos.writeInt(nPairs);
        codeLength += 4;
        for (int i = 0; i < nPairs; i++) {
            int index = tokens[i].indexOf(':');
            int key = Integer.parseInt(tokens[i].substring(0, index));
            int offset = Integer.parseInt(tokens[i].substring(index + 1));

            dos.writeInt(key);
            dos.writeInt(offset);
            codeLength += 8;
        }
    }
    
    private void writeInvokeRef(DataOutputStream dos, String[] values) throws IOException {
        // MemberSpec parses the operand into owner, name, parameter types and return type. The
        // parameters are split into one descriptor each before the method reference is added.
        MemberSpec ref = new MemberSpec(values[1].trim());

        Utf8Key className = new Utf8Key(ref.owner);
        Utf8Key descriptor = new Utf8Key(ref.returnType);
        String[] arguments = splitDescriptor(ref.params);
        Utf8Key[] argKeys = new Utf8Key[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            argKeys[i] = new Utf8Key(arguments[i]);
        }
        MethodSpec method = new MethodSpec(className, descriptor, ref.name, argKeys);
        dos.writeShort(constantPool.addMethodRef(method));
    }

    private void writeInvokeInterface(DataOutputStream dos, String[] values) throws IOException {
        MemberSpec mref = new MemberSpec(values[1].trim());
        // Same construction as writeInvokeRef, except that the owner key is built with true as its
        // second argument.
        Utf8Key className = new Utf8Key(mref.owner, true);
        Utf8Key descriptor = new Utf8Key(mref.returnType);
        String[] arguments = splitDescriptor(mref.params);
        Utf8Key[] argKeys = new Utf8Key[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            argKeys[i] = new Utf8Key(arguments[i]);
        }
        MethodSpec method = new MethodSpec(className, descriptor, mref.name, argKeys);
        dos.writeShort(constantPool.addMethodRef(method));
        dos.writeByte(Integer.parseInt(values[2].trim())); // count
        // The byte after the count is written as zero, as the JVM requires for invokeinterface.
        dos.writeByte(0);
    }
    
    /**
     * Splits a run of parameter descriptors into single types. It puts a space after a primitive
     * letter or ';' when the next character starts a new type, then splits on spaces. For example,
     * I[Ljava/lang/String;J becomes I [Ljava/lang/String; J, three tokens.
     */
    private static String[] splitDescriptor(String args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.length(); i++) {
            char ch = args.charAt(i);
            // The last character has no successor, so it is appended as is.
            if (i < args.length() - 1) {
                char ch2 = args.charAt(i + 1);
                if (ch == 'B' || ch == 'I' || ch == 'J' || ch == 'Z' || ch  =='C' 
                    || ch == 'D' || ch == 'S' || ch == 'F' || ch == ';') {
                    if (ch2 ==  'B' || ch2 == 'I' || ch2 == 'J' || ch2 == 'Z' || ch2 == 'C'
                        || ch2 == 'D' || ch2 == 'S' || ch2 == 'F' || ch2 == 'L'
                        || ch2 == '[') {
                        sb.append(ch);
                        sb.append(' ');
                    } else {
                        sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            } else {
                sb.append(ch);
            }
        }
        return StringUtil.split(sb.toString(), " ");
    }
  
    public final int[] getCodeBytes() {
        // Only the first count bytes are code; masking with 0xff turns each signed byte into 0 to
        // 255. The buffer is closed afterward, and any exception from that is ignored.
        byte[] bytes = buffer.buf;
        int[] codes = new int[buffer.count];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = bytes[i] & 0xff;
        }
        try {buffer.close();} catch (Exception ex) {}
        return codes;
    }
    
    public final String getText() {
        // Same close-and-ignore step as getCodeBytes; the text comes from the buffer's own
        // toString.
        String str = buffer.toString();
        try {buffer.close();}catch (Exception ex) {}
        return str;
    }
}
