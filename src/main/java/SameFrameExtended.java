/*
 * Stack map frame variant that reads its data exactly as ChopFrame does.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SameFrameExtended extends ChopFrame {

    /*package*/ SameFrameExtended(DataInputStream input, int tag) throws IOException {
        super(input, tag);
    }
}
