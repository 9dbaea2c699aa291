import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A StackMapTable: frames whose kind is chosen by their one-byte frame type.
 */
public final class StackMapTableAttribute extends NamedAttribute {

    private int count;
    private StackMapFrame[] frames;

    /*package*/ StackMapTableAttribute(DataInputStream input, int nameIndex) throws IOException {
        // Reads the four-byte length. The frames are then parsed instead of being kept as bytes.
        super(input, nameIndex);
        
        this.count = input.readUnsignedShort();
        this.frames = new StackMapFrame[this.count];
        
        for (int i = 0; i < this.count; ++i) {
            
            // Frames have different sizes, so they can only be read one after another, each shaped
            // by its own type byte.
            int frameType = input.readUnsignedByte();
            // Types 128 to 246 match no branch, so their slot stays null.
            StackMapFrame frame = null;
            
            // Frame types 0 to 63 carry no further bytes, so nothing more is read for them.
            if (frameType >= 0 && frameType <= 63) {
                frame = new SameFrame(frameType);
            } else if (frameType >= 64 && frameType <= 127) {
                frame = new SameLocals1StackItemFrame(input, frameType);
            } else if (frameType == 247) {
                frame = new SameLocals1StackItemFrameExtended(input, frameType);
            } else if (frameType >= 248 && frameType <= 250) {
                frame = new ChopFrame(input, frameType);
            } else if (frameType == 251) {
                frame = new SameFrameExtended(input, frameType);
            } else if (frameType >= 252 && frameType <= 254) {
                frame = new AppendFrame(input, frameType);
            } else if (frameType == 255) {
                frame = new FullFrame(input, frameType);
            }
            
            this.frames[i] = frame;
        }
        
    }
    
    public final void write(DataOutputStream output) throws IOException {
        // The length read is written back unchanged. It matches the output only while every frame
        // writes back the bytes it read.
        super.write(output);
        // The count is written back as the unsigned short it was read as.
        output.writeShort(this.count);
        for (int i = 0; i < this.count; ++i) {
            this.frames[i].write(output);
        }
    }

}
