/*
 * Holds one exception-table entry: start, end and handler code offsets plus a catch-type index,
 * either built from given values or read as four unsigned 16-bit fields in that order.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ExceptionHandler
{
  int startPc;
  int endPc;
  int handlerPc;
  int catchType;

  ExceptionHandler(int startPc, int endPc, int handlerPc, int catchType)
  {
    this.startPc = startPc;
    this.endPc = endPc;
    this.handlerPc = handlerPc;
    this.catchType = catchType;
  }

  ExceptionHandler(DataInputStream in)
    throws IOException
  {
    this.startPc = in.readUnsignedShort();
    this.endPc = in.readUnsignedShort();
    this.handlerPc = in.readUnsignedShort();
    this.catchType = in.readUnsignedShort();
  }
}
