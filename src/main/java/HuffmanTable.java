/**
 * A canonical deflate Huffman code built from code lengths. Codes up to 9 bits are found in one
 * lookup by the next 9 input bits (read LSB-first); longer codes are found by walking the lengths.
 */
final class HuffmanTable {
    static final HuffmanTable FIXED_LITERAL;
    /**
     * The fixed distance code has 30 symbols.
     */
    static final HuffmanTable FIXED_DISTANCE = new HuffmanTable(DeflateTables.fixedDistLengths, 30);

    static {
        // Symbols 286 and 287 never occur but hold 8-bit codes, so the 9-bit codes start at 400.
        byte[] lengths = new byte[288];
        System.arraycopy(DeflateTables.fixedLitLengths, 0, lengths, 0, 286);
        lengths[286] = lengths[287] = 8;
        FIXED_LITERAL = new HuffmanTable(lengths, 288);
    }

    // symbol << 4 | length for each 9-bit lookahead that starts with a code of up to 9 bits, else 0
    private short[] fast = new short[512];
    // number of codes of each length 0..15
    private int[] counts = new int[16];
    // symbols ordered by code length, then by symbol value
    private short[] symbols;
    private int maxLength;

    HuffmanTable(byte[] lengths, int count) {
        int i;
        for (i = 0; i < count; i++) {
            // Unused symbols have length 0 and are counted too; the line after clears that count
            // so they take no codes.
            counts[lengths[i]]++;
        }
        counts[0] = 0;
        int[] nextCode = new int[16];
        int[] offsets = new int[16];
        int code = 0;
        for (i = 1; i < 16; i++) {
            // First code of each length: lengths {2,1,3,3} give 0 for length 1, 2 (10) for length
            // 2 and 6 (110) for length 3.
            code = (code + counts[i - 1]) << 1;
            nextCode[i] = code;
            offsets[i] = offsets[i - 1] + counts[i - 1];
            if (counts[i] != 0) {
                maxLength = i;
            }
        }
        // offsets[15] + counts[15] is the number of symbols with a nonzero length.
        symbols = new short[offsets[15] + counts[15]];
        for (i = 0; i < count; i++) {
            int len = lengths[i];
            if (len == 0) {
                continue;
            }
            symbols[offsets[len]++] = (short) i;
            if (len <= 9) {
                // The first code bit is the lowest input bit, so the code is reversed.
                int reversed = DeflateTables.reverseBits(nextCode[len] << (16 - len)) & 0xffff;
                // Fills every 9-bit slot whose low len bits match the code: a 7-bit code fills 4
                // slots, a 9-bit code 1.
                for (int j = reversed; j < 512; j += 1 << len) {
                    fast[j] = (short) (i << 4 | len);
                }
            }
            nextCode[len]++;
        }
    }

    /**
     * Returns the next symbol, or -1 without consuming any bits when the input ends before the code
     * does.
     */
    final int decode(BitReader input) {
        int available = maxLength;
        int bits = input.readBits(available);
        if (bits < 0) {
            // readBits fails whenever it would need a refill, so try the bits already buffered.
            available = input.bitCount;
            bits = input.readBits(available);
        }
        // An entry is never 0 for a real code, since its length is at least 1, so 0 means a code
        // longer than 9 bits.
        int entry = fast[bits & 511];
        if (entry != 0) {
            // The short code needs more bits than are buffered, so nothing is consumed.
            if ((entry & 15) > available) {
                return -1;
            }
            input.skipBits(entry & 15);
            return entry >> 4;
        }
        // canonical walk: first is the first code of length len, index its place in symbols
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= available; len++) {
            code |= (bits >> (len - 1)) & 1;
            // Codes of one length are consecutive, so code - first is the symbol's place among
            // that length.
            if (code - first < counts[len]) {
                input.skipBits(len);
                return symbols[index + code - first];
            }
            index += counts[len];
            first = (first + counts[len]) << 1;
            code <<= 1;
        }
        // Running out of bits with codes still possible means the input ended, not that the code
        // is invalid.
        if (available < maxLength) {
            return -1;
        }
        throw new IllegalStateException("Invalid code");
    }
}
