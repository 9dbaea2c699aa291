import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute whose body nobody reads: its bytes are kept as read and written back unchanged.
 * The attributes named below extend it with only a constructor.
 */
public class UnknownAttribute extends NamedAttribute
{
  /**
   * Exactly length bytes, never parsed.
   */
  private byte[] body;

  UnknownAttribute(DataInputStream in, int nameIndex)
    throws IOException
  {
    super(in, nameIndex);
    // length is the body length just read.
    this.body = new byte[this.length];
    // readFully throws EOFException on a short stream instead of keeping a partial body.
    in.readFully(this.body);
  }

  public final void write(DataOutputStream out) throws IOException
  {
    super.write(out);
    // The body follows the six header bytes written by super.
    out.write(this.body);
  }
}
