import java.io.DataInputStream;
import java.io.IOException;

/**
 * Kept for tag 251 only; all of its reading is inherited.
 */
public final class TaggedValue extends NumericElementValue {

    /*package*/ TaggedValue(DataInputStream input, int tag) throws IOException {
        super(input, tag);
    }
}
