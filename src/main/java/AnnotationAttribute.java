import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads a list of entries whose type is chosen by a one-byte tag.
 */
public final class AnnotationAttribute extends NamedAttribute {

    private int count;
    private Attribute2[] entries;

    /*package*/ AnnotationAttribute(DataInputStream input, int tag) throws IOException {
        super(input, tag);
        
        this.count = input.readUnsignedShort();
        this.entries = new Attribute2[this.count];
        
        for (int i = 0; i < this.count; ++i) {
            
            int t = input.readUnsignedByte();
            Attribute2 ae = null;
            
            // Tags 0 to 63 carry no further bytes, so nothing more is read for them.
            if (t >= 0 && t <= 63) {
                ae = new ConstValue(t);
            } else if (t >= 64 && t <= 127) {
                ae = new SingleIndexAttribute(input, t);
            } else if (t == 247) {
                ae = new TaggedAttribute(input, t);
            } else if (t >= 248 && t <= 250) {
                ae = new NumericElementValue(input, t);
            } else if (t == 251) {
                ae = new TaggedValue(input, t);
            } else if (t >= 252 && t <= 254) {
                ae = new ListAttribute(input, t);
            } else if (t == 255) {
                ae = new DualTableAttribute(input, t);
            }
            
            this.entries[i] = ae;
        }
        
    }
    
    public final void write(DataOutputStream output) throws IOException {
        super.write(output);
        // The count is written back as the unsigned short it was read as.
        output.writeShort(this.count);
        for (int i = 0; i < this.count; ++i) {
            this.entries[i].write(output);
        }
    }

}
