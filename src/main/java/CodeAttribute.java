import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A method's Code attribute: stack and locals sizes, the bytecode, the exception table
 * (exceptionHandlers) and its own attributes. The length is counted afresh on write, since the
 * code and the table may have been edited.
 */
public final class CodeAttribute extends NamedAttribute {

    int maxStack;
    int maxLocals;
    /** The code as unsigned byte values 0..255, exactly code length long. */
    int[] code;
    /** The exception table, never null. */
    ExceptionHandler[] exceptionHandlers;
    private Attribute[] attributes;

    CodeAttribute(DataInputStream dis, int nameIndex, ConstantInfo[] constants) throws IOException {
        super(dis, nameIndex);
        maxStack = dis.readUnsignedShort();
        maxLocals = dis.readUnsignedShort();
        // The code length is a 4-byte count, unlike the other counts here.
        code = new int[dis.readInt()];
        for (int i = 0; i < code.length; i++) {
            // Each byte is stored unsigned, so values lie in 0..255.
            code[i] = dis.readUnsignedByte();
        }
        exceptionHandlers = new ExceptionHandler[dis.readUnsignedShort()];
        for (int i = 0; i < exceptionHandlers.length; i++) {
            exceptionHandlers[i] = new ExceptionHandler(dis);
        }
        attributes = new Attribute[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = Attribute.read(dis, constants);
        }
    }

    /**
     * Empty: no code, no handlers, no attributes, for a new method.
     */
    CodeAttribute(int nameIndex) {
        // Length 0 is only a placeholder; write counts the real length.
        super(nameIndex, 0);
        code = new int[0];
        exceptionHandlers = new ExceptionHandler[0];
        attributes = new Attribute[0];
    }

    /**
     * Keeps the first count entries of arr in a new array; a null arr or count 0 leaves an empty
     * table.
     */
    final void setExceptionHandlers(ExceptionHandler[] arr, int count) {
        if (arr == null) {
            count = 0;
        }
        // A count larger than arr makes arraycopy throw.
        exceptionHandlers = new ExceptionHandler[count];
        if (count > 0) {
            System.arraycopy(arr, 0, exceptionHandlers, 0, count);
        }
    }

    /**
     * Takes the first length values of code as the new bytecode.
     */
    final void setCode(int[] code, int length) {
        this.code = new int[length];
        // A length larger than the given array makes arraycopy throw; a shorter one truncates.
        System.arraycopy(code, 0, this.code, 0, length);
    }

    @Override
    public final void write(DataOutputStream dos) throws IOException {
        // The body is built in memory first so its length is known before the header goes out.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(maxStack);
        body.writeShort(maxLocals);
        body.writeInt(code.length);
        for (int i = 0; i < code.length; i++) {
            body.writeByte(code[i]);
        }
        body.writeShort(exceptionHandlers.length);
        for (int i = 0; i < exceptionHandlers.length; i++) {
            ExceptionHandler e = exceptionHandlers[i];
            body.writeShort(e.startPc);
            body.writeShort(e.endPc);
            body.writeShort(e.handlerPc);
            body.writeShort(e.catchType);
        }
        body.writeShort(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].write(body);
        }
        // Flush before size, so every byte written through body is counted.
        body.flush();
        // The length must be set before super.write emits the header ahead of the body.
        length = bytes.size();
        super.write(dos);
        dos.write(bytes.toByteArray());
    }
}
