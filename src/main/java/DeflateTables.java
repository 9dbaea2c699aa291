/**
 * Builds the fixed Huffman code tables for Deflate once, at class load: codes and bit lengths for
 * 286 literal/length symbols and 30 distance symbols. Each code is placed left-aligned in 16 bits
 * and then bit-reversed, so it matches bits taken least-significant first.
 */
final class DeflateTables
{
  // bit-reversed values of 0..15
  private static final byte[] nibbleReverse = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
  private static short[] fixedLitCodes;
  private static short[] fixedDistCodes;
  static byte[] fixedLitLengths;
  static byte[] fixedDistLengths;

  // fixed Huffman codes, stored bit-reversed for LSB-first reading
  static
  {
    int i;
    byte[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    fixedLitCodes = new short[286];
    fixedLitLengths = new byte[286];
    i = 0;
    while (i < 144) {
      // Example: symbol 0 is code 48 in 8 bits; 48 << 8 is 0x3000, which reverseBits turns into
      // 0x000C.
      DeflateTables.fixedLitCodes[i] = reverseBits(48 + i << 8);
      DeflateTables.fixedLitLengths[(i++)] = 8;
    }
    while (i < 256) {
      DeflateTables.fixedLitCodes[i] = reverseBits(256 + i << 7);
      DeflateTables.fixedLitLengths[(i++)] = 9;
    }
    while (i < 280) {
      DeflateTables.fixedLitCodes[i] = reverseBits(i - 256 << 9);
      DeflateTables.fixedLitLengths[(i++)] = 7;
    }
    while (i < 286) {
      DeflateTables.fixedLitCodes[i] = reverseBits(i - 88 << 8);
      DeflateTables.fixedLitLengths[(i++)] = 8;
    }

    DeflateTables.fixedDistCodes = new short[30];
    DeflateTables.fixedDistLengths = new byte[30];
    for (i = 0; i < 30; i++) {
      DeflateTables.fixedDistCodes[i] = reverseBits(i << 11);
      DeflateTables.fixedDistLengths[i] = 5;
    }
  }

  // reverses the lower 16 bits
  static short reverseBits(int value) {
    // Reverses each nibble by table and swaps the nibble order; the top nibble is not masked, so
    // value must lie in 0..65535.
    return (short)(nibbleReverse[(value & 0xF)] << 12 | nibbleReverse[(value >> 4 & 0xF)] << 8 | nibbleReverse[(value >> 8 & 0xF)] << 4 | nibbleReverse[(value >> 12)]);
  }
}
