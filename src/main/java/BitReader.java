/**
 * Reads a byte array least-significant-bit first through a 32-bit buffer that is refilled two
 * bytes at a time. Callers peek with readBits, consume with skipBits, and switch to raw byte
 * copies with alignToByte and readBytes.
 */
public final class BitReader
{
  byte[] input;
  int readPos = 0;
  int end = 0;

  int bitBuffer = 0; int bitCount = 0;

  // peeks at the next bitCount bits without consuming them; -1 if not enough input
  public final int readBits(int count)
  {
    if (this.bitCount < count) {
      if (this.readPos == this.end) {
        return -1;
      }

      // refill 16 bits, little-endian
      this.bitBuffer |= (this.input[this.readPos++] & 0xFF | (this.input[this.readPos++] & 0xFF) << 8) << this.bitCount;
      this.bitCount += 16;
    }
    // Example: with bitCount 3 and count 9, sixteen bits are refilled above the 3 held, leaving
    // 19, and the result is bitBuffer & 0x1FF.
    return this.bitBuffer & (1 << count) - 1;
  }

  public final void skipBits(int count) {
    this.bitBuffer >>>= count;
    this.bitCount -= count;
  }

  public final int remainingBytes() {
    return this.end - this.readPos + (this.bitCount >> 3);
  }

  public final void alignToByte() {
    // Drops bitCount mod 8 bits, so 13 held bits lose 5 and keep 8.
    this.bitBuffer >>= (this.bitCount & 0x7);

    this.bitCount &= -8;
  }

  public final boolean atEnd() {
    if (this.readPos == this.end) {
      return true;
    }
    return false;
  }

  public final int readBytes(byte[] output, int offset, int length)
  {
    int copied = 0;

    // Whole bytes still in the bit buffer go out before any direct copy from input.
    while ((this.bitCount > 0) && (length > 0)) {
      output[(offset++)] = ((byte)this.bitBuffer);
      this.bitBuffer >>>= 8;
      this.bitCount -= 8;
      length--; copied++;
    }
    if (length == 0) {
      return copied;
    }
    int available = Math.min(length, this.end - this.readPos);
    System.arraycopy(this.input, this.readPos, output, offset, available);
    this.readPos += available;

    if ((this.readPos - this.end & 0x1) != 0) {
      this.bitBuffer = (this.input[(this.readPos++)] & 0xFF);
      this.bitCount = 8;
    }
    return copied + available;
  }
}
