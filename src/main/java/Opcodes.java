/**
 * The JVM opcode table: mnemonics as javap spells them, indexed by opcode 0..201, and the total
 * byte length of each instruction.
 */
public final class Opcodes {

    /**
     * The array index is the opcode, so the order must follow the JVM numbering exactly, ending
     * with jsr_w at 201.
     */
    static final String[] MNEMONICS = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
        "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
        "fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0",
        "lload_1", "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0",
        "dload_1", "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload",
        "laload", "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
        "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
        "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3",
        "dstore_0", "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
        "astore_3", "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore",
        "sastore", "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul",
        "dmul", "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg",
        "fneg", "dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior",
        "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l",
        "f2d", "d2i", "d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
        "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne",
        "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
        "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
        "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
        "invokespecial", "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray",
        "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "monitorenter",
        "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w"
    };

    /**
     * The opcode of a mnemonic, or -1 when there is none; "wide&iinc" gives wide (196).
     */
    public static int opcodeOf(String mnemonic) {
        // The popup hands out wide as "wide&iinc", so that text has to map back to 196.
        if (mnemonic.equals("wide&iinc")) {
            return 196;
        }
        // Linear scan. The names are distinct, so the first match is the only match.
        for (int i = 0; i < MNEMONICS.length; i++) {
            if (MNEMONICS[i].equals(mnemonic)) {
                return i;
            }
        }
        return -1;
    }

    public static String getMnemonic(int opcode) {
        // An out-of-range opcode gives a placeholder such as "?202" instead of throwing.
        return opcode >= 0 && opcode < MNEMONICS.length ? MNEMONICS[opcode] : "?" + opcode;
    }

    /**
     * Total bytes of the instruction, opcode included (1 to 6); 0xAA and 0xAB for the two
     * switches, whose length depends on their operands; 0 for an unknown opcode. Wide counts as
     * wide iinc (6 bytes), the one wide form the text holds.
     */
    public static int instructionLength(int opcode) {
        switch (opcode) {
            // One operand byte: bipush, ldc, the indexed loads and stores, ret and newarray.
            case 16: case 18: case 21: case 22: case 23: case 24: case 25:
            case 54: case 55: case 56: case 57: case 58: case 169: case 188:
                return 2;
            // Two operand bytes: sipush, ldc_w, ldc2_w, iinc, new, anewarray, checkcast and
            // instanceof.
            case 17: case 19: case 20: case 132: case 187: case 189: case 192: case 193:
                return 3;
            // multianewarray: a two-byte class index and a one-byte dimension count.
            case 197:
                return 4;
            // invokeinterface and invokedynamic carry four operand bytes, and goto_w and jsr_w
            // carry a four-byte offset.
            case 185: case 186: case 200: case 201:
                return 5;
            case 196:
                return 6;
            case 170:
            case 171:
                // Callers must check for 170 and 171 before treating the result as a length.
                return opcode;
        }
        // The 16-bit branches and the field and plain invoke instructions (178 to 184) all take
        // two operand bytes.
        if (isJump(opcode) || opcode >= 178 && opcode <= 184) {
            return 3;
        }
        // Every other valid opcode has no operands. A negative opcode or one above 201 gives 0.
        return opcode >= 0 && opcode < MNEMONICS.length ? 1 : 0;
    }

    /**
     * The format of the instruction at code[i]: wide followed by iinc is 6, any other wide its
     * real length (4); otherwise instructionLength.
     */
    public static int getFormat(int[] code, int i) {
        if (code[i] == 196) {
            // Wide iinc is wide, iinc, a two-byte index and a two-byte constant. Other wide forms
            // are wide, opcode and a two-byte index. The bounds check stops a wide at the array
            // end from reading past it.
            return i + 1 < code.length && code[i + 1] == 132 ? 6 : 4;
        }
        return instructionLength(code[i]);
    }

    /**
     * The branches with a two-byte offset: if*, goto, jsr, ifnull and ifnonnull.
     */
    public static boolean isJump(int opcode) {
        // 153 to 168 runs from ifeq through jsr. ret (169) is left out because its operand is a
        // local index, not an offset.
        return opcode >= 153 && opcode <= 168 || opcode == 198 || opcode == 199;
    }

    public static boolean isFieldAccess(int opcode) {
        // getstatic, putstatic, getfield and putfield.
        return opcode >= 178 && opcode <= 181;
    }

    /**
     * invokevirtual, invokespecial and invokestatic (invokeinterface has its own format).
     */
    public static boolean isMethodInvoke(int opcode) {
        return opcode >= 182 && opcode <= 184;
    }
}
