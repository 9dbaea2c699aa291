/**
 * Renders an int array holding one bytecode byte per element as text, one instruction per line
 * indented by two spaces. For each instruction it asks Opcodes for a format code and for
 * mnemonics, then decodes operands by format. Formats 1 to 6 are the instruction's byte length,
 * and 170 and 171 are the two variable-length switch forms handled by helper methods.
 * Constant-pool operands are resolved through the ClassFile passed to the constructor, either
 * through its text helpers or by walking its entries array directly. Every branch advances the
 * shared index i past the whole instruction so the loop lands on the next opcode.
 */
public final class Disassembler {

    /**
     * Despite its name this holds the whole ClassFile; its entries array and its getConstantText,
     * getMethodRefText and getClassName methods supply operand text.
     */
    private ClassFile constantPool;
    
    public Disassembler(ClassFile constantPool) {
        this.constantPool = constantPool;
    }

    /**
     * The array must start at an opcode. Each element is expected to be a 0 to 255 byte value,
     * because multi-byte operands are rebuilt with shifts and ORs that assume no sign bits.
     */
    public final String disassemble(int[] code) {
        
        StringBuffer strBuf = new StringBuffer();
        int i = 0;
        
        while (i < code.length) {
            strBuf.append("  ");
            // The format decides how many elements a case consumes: format n consumes n elements
            // for n from 1 to 6. 170 and 171 use the count returned by their helper.
            int format = Opcodes.getFormat(code, i);

            switch (format) {
                case 1:
                    strBuf.append(Opcodes.getMnemonic(code[i++]));
                    strBuf.append("\n");
                    break;
                case 2:
                    switch (code[i]) {
                        case 188: {
                            strBuf.append(Opcodes.getMnemonic(code[i++]));
                            strBuf.append(" ");

                            // Operand values 4 through 11 are printed as the type names below.
                            switch (code[i]) {
                                case 4: strBuf.append("boolean"); i++; break;
                                case 5: strBuf.append("char"); i++; break;
                                case 6: strBuf.append("float"); i++; break;
                                case 7: strBuf.append("double"); i++; break;
                                case 8: strBuf.append("byte"); i++; break;
                                case 9: strBuf.append("short"); i++; break;
                                case 10: strBuf.append("int"); i++; break;
                                case 11: strBuf.append("long"); i++; break;
                            }
                            strBuf.append("\n");
                            break;
                        }
                        case 18: {
                            strBuf.append(Opcodes.getMnemonic(code[i++]));
                            strBuf.append(" ");
                            // The operand is a single element used directly as a constant-pool
                            // index, so it can only reach entries 0 to 255.
                            int cpIndex = code[i++];                            
                            strBuf.append(this.constantPool.getConstantText(cpIndex));
                            strBuf.append("\n");
                            break;
                        }
                        default: {
                            strBuf.append(Opcodes.getMnemonic(code[i++]));
                            strBuf.append(" ");
                            strBuf.append(String.valueOf(code[i++]));
                            strBuf.append("\n");
                            break;
                        }
                    }
                    break;
                case 3: {
                    // Operands are big-endian, and Java evaluates the left operand first, so the
                    // high byte is read before the low byte: elements 1, 2 give index 258.
                    if (code[i] == 19 || code[i] == 20) {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        int cpIndex = (code[i++] << 8) | code[i++];
                        strBuf.append(this.constantPool.getConstantText(cpIndex));
                        strBuf.append("\n");                        
                    } else if (Opcodes.isFieldAccess(code[i])) {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        int cpIndex = (code[i++] << 8) | code[i++];
                        // The field reference is resolved by hand: from the class entry's name,
                        // then through the name-and-type entry's name and descriptor. It is
                        // printed as class/name descriptor. Any entry of an unexpected kind fails
                        // the cast.
                        FieldRefInfo fieldRef = (FieldRefInfo) this.constantPool.entries[cpIndex];
                        int nameIndex = ((ClassInfo)this.constantPool.entries[fieldRef.classIndex]).nameIndex;
                        NameAndTypeInfo nameType = (NameAndTypeInfo) this.constantPool.entries[fieldRef.nameAndTypeIndex];
                        strBuf.append(((Utf8Constant)this.constantPool.entries[nameIndex]).value + "/" + ((Utf8Constant)this.constantPool.entries[nameType.nameIndex]).value + " " + ((Utf8Constant)this.constantPool.entries[nameType.descriptorIndex]).value);
                        strBuf.append("\n");
                    } else if (Opcodes.isMethodInvoke(code[i])) {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        int cpIndex = (code[i++] << 8) | code[i++];
                        strBuf.append(this.constantPool.getMethodRefText(cpIndex));
                        strBuf.append("\n");
                    } else if (Opcodes.isJump(code[i]) || code[i] == 17) {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        // signed 16-bit operand
                        int argument = (short) (code[i++] << 8) | code[i++];
                        strBuf.append(String.valueOf(argument));
                        strBuf.append("\n");
                    } else if (code[i] == 132) {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        strBuf.append(String.valueOf(code[i++]));
                        strBuf.append(" ");
                        strBuf.append(String.valueOf(code[i++]));
                        strBuf.append("\n");
                    } else {
                        strBuf.append(Opcodes.getMnemonic(code[i++]));
                        strBuf.append(" ");
                        int cpIndex = (code[i++] << 8) | code[i++];
                        strBuf.append(this.constantPool.getClassName(cpIndex));
                        strBuf.append("\n");
                    }
                    break;
                }
                // Two-byte class reference followed by a one-byte count.
                case 4: {
                    strBuf.append(Opcodes.getMnemonic(code[i++]));
                    strBuf.append(' ');
                    int cpIndex = (code[i++] << 8) | code[i++];
                    strBuf.append(this.constantPool.getClassName(cpIndex));
                    strBuf.append(' ');
                    strBuf.append(String.valueOf(code[i++]));
                    strBuf.append("\n");
                    break;
                }
                // Two-byte method reference and a one-byte count, then one more byte that is
                // consumed without being printed.
                case 5:
                    strBuf.append(Opcodes.getMnemonic(code[i++]));
                    strBuf.append(" ");
                    int cpIndex = (code[i++] << 8) | code[i++];
                    strBuf.append(this.constantPool.getMethodRefText(cpIndex));
                    strBuf.append(" ");
                    strBuf.append(String.valueOf(code[i++]));
                    i += 1; // skip the trailing zero byte
                    strBuf.append("\n");
                    break;
                case 6: {
                    // Two opcode elements are printed joined by '&', followed by two unsigned
                    // 16-bit values.
                    strBuf.append(Opcodes.getMnemonic(code[i++]) + "&"+ Opcodes.getMnemonic(code[i++]));
                    strBuf.append(' ');
                    strBuf.append(code[i++] << 8 | code[i++]);
                    strBuf.append(' ');
                    strBuf.append(String.valueOf(code[i++] << 8 | code[i++]));
                    strBuf.append("\n");
                    break;
                }
                case 170: {
                    strBuf.append(Opcodes.getMnemonic(code[i++]));
                    strBuf.append(' ');
                    // The helper returns every element it used after the opcode, padding included,
                    // so adding it puts i on the next instruction.
                    i += appendTableSwitch(strBuf, code, i);
                    break;
                }
                case 171: {
                    strBuf.append(Opcodes.getMnemonic(code[i++]));
                    strBuf.append(' ');
                    i += appendLookupSwitch(strBuf, code, i);
                    break;
                }
            }
        }

        return strBuf.toString();
    }
        
    /**
     * i points just past the opcode. The loop moves to the first index that is a multiple of 4,
     * measured from the start of the array: with the opcode at 5, i = 6 skips to 8. Next come
     * three signed big-endian 32-bit words, default, low and high. Then high - low + 1 offsets are
     * printed as key:offset separated by commas, so low 1, high 3 gives 1:a,2:b,3:c.
     */
    private static int appendTableSwitch(StringBuffer str, int[] code, int i) {
        
        int ins = i;
        int n;
        
        // skip padding up to the next 4-byte boundary
        for (n = i; n < ins + 4; n++) {
            if (n % 4 == 0) {
                break;
            }
        }
        
        i = n;
        int defaultOffset = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
        i += 4;
        str.append(String.valueOf(defaultOffset));
        str.append(' ');
        int low = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
        i += 4;
        int high = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
        i += 4;
        
        for (n = 0; n < high - low + 1; n++) {
            int v = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
            i += 4;
            str.append(String.valueOf(low + n));
            str.append(":");
            str.append(String.valueOf(v));
            
            if (n < high - low) {
                str.append(',');
            }
        }
        
        str.append("\n");
        // The returned count covers padding and all words, measured from the first element after
        // the opcode.
        return i - ins;
    }

    /**
     * Same padding rule as appendTableSwitch. The loop bound uses i before it is reassigned, so it
     * is the same limit. After the default word comes a pair count, then that many match:offset
     * pairs of 32-bit words.
     */
    private static int appendLookupSwitch(StringBuffer str, int[] code, int i) {
        
        int ins = i;
        int n;
        
        // skip padding up to the next 4-byte boundary
        for (n = i; n < i + 4; ++n) {
            if (n % 4 == 0) {
                break;
            }
        }
        
        i = n;
        int defaultOffset = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
        i += 4;
        str.append(String.valueOf(defaultOffset));
        str.append(' ');
        int npairs = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
        i += 4;
        
        for (n = 0; n < npairs; ++n) {
            int v = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
            i += 4;
            str.append(String.valueOf(v));
            str.append(':');
            v = code[i] << 24 | code[i+1] << 16 | code[i+2] << 8 | code[i+3];
            i += 4;
            str.append(String.valueOf(v));
            
            if (n < npairs - 1) {
                str.append(',');
            }
            
        }
        
        str.append("\n");
        return i - ins;
    }
}
