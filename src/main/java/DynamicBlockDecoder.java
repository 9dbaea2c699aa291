/**
 * Reads the code-length part of a DEFLATE dynamic block header as a resumable state machine, so
 * input can arrive in pieces. decode peeks bits with readBits, which gives a negative value when
 * too few are buffered, and consumes them with skipBits only after a successful peek. It returns
 * false to be called again with more input, and all progress is kept in the fields. In order it
 * reads the literal, distance and code-length-code counts and the 3-bit code-length-code lengths,
 * builds a small HuffmanTable from them, then decodes literal and distance lengths with run-length
 * repeats. Once decode has returned true, getLiteralTree and getDistanceTree split the collected
 * lengths into the two tables.
 */
final class DynamicBlockDecoder {

    /**
     * Slot in codeLengthLengths that each successive 3-bit value is written to.
     */
    private static final int[] codeLengthOrder =
    {0x10, 0x11, 0x12, 0x0, 0x8, 0x7, 0x9, 0x6, 0xa, 0x5, 0xb, 0x4, 0xc, 0x3, 0xd, 0x2, 0xe, 0x1, 0xf};

    private HuffmanTable codeLengthDecoder;
    private byte[] codeLengthLengths;
    private byte[] codeLengths;

    /**
     * 0 to 5, one per header step; the cases fall through on purpose, and a return leaves state at
     * the step to resume.
     */
    private int state;
    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    private int totalCount;
    /**
     * Repeat symbol minus 16: 0 repeats the previous length, while 1 and 2 repeat zeros with 3- or
     * 7-bit counts.
     */
    private int repeatExtra;
    private int index;
    private byte lastLength;

    public final boolean decode(BitReader reader) {

        do {
            while (true) {
                int bits;
                switch (this.state) {
                    case 0: {
                        this.literalCount = reader.readBits(5);
                        if (this.literalCount < 0) {
                            return false;
                        }
                        // The 5-bit field is stored as count minus 257, so 0 means 257
                        // literal/length codes.
                        this.literalCount += 257;
                        reader.skipBits(5);
                        this.state = 1;
                    }
                    case 1: {
                        this.distanceCount = reader.readBits(5);
                        if (this.distanceCount < 0) {
                            return false;
                        }

                        // Stored as count minus 1; totalCount sizes one array holding literal
                        // lengths followed by distance lengths.
                        ++this.distanceCount;
                        reader.skipBits(5);
                        this.totalCount = this.literalCount + this.distanceCount;
                        this.codeLengths = new byte[this.totalCount];
                        this.state = 2;
                    }
                    case 2: {
                        
                        this.codeLengthCount = reader.readBits(4);
                        if (this.codeLengthCount < 0) {
                            return false;
                        }
                        this.codeLengthCount += 4;
                        reader.skipBits(4);
                        this.codeLengthLengths = new byte[19];
                        this.index = 0;
                        this.state = 3;
                    }
                    case 3: {
                        while (this.index < this.codeLengthCount) {
                            if ((bits = reader.readBits(3)) < 0) {
                                return false;
                            }
                            reader.skipBits(3);
                            this.codeLengthLengths[codeLengthOrder[this.index]] = (byte) bits;
                            ++this.index;
                        }

                        this.codeLengthDecoder = new HuffmanTable(codeLengthLengths, 19);
                        this.codeLengthLengths = null;
                        this.index = 0;
                        this.state = 4;
                    }
                    case 4: {
                        int number;
                        // The mask test accepts only symbols 0 to 15, which are stored directly as
                        // lengths and also remembered for a later repeat. Negative results mean
                        // more input is needed, and larger ones are repeat codes.
                        while (((number = this.codeLengthDecoder.decode(reader)) & -16) == 0) {
                            this.lastLength = (byte) (this.codeLengths[this.index++] = (byte) number);
                            if (this.index == this.totalCount) {
                                return true;
                            }
                        }
                        if (number < 0) {
                            return false;
                        }
                        // Symbols 17 and 18 repeat zero, not the previous length.
                        if (number >= 17) {
                            this.lastLength = 0;
                        }
                        this.repeatExtra = number - 16;
                        this.state = 5;
                    }
                    case 5: {
                        // Extra bits are 2, 3 or 7 for repeatExtra 0, 1 or 2, with bases 3, 3 and
                        // 11. Example: symbol 18 with extra bits 5 writes 16 zeros.
                        bits = this.repeatExtra > 1 ? 7 : this.repeatExtra + 2;
                        int repeatCount;
                        if ((repeatCount = reader.readBits(bits)) < 0) {
                            return false;
                        }

                        reader.skipBits(bits);
                        repeatCount += (this.repeatExtra > 1 ? 11 : 3);
                        // A run past the end of the length array is rejected rather than
                        // truncated.
                        if (repeatCount > this.totalCount - this.index) {
                            throw new IllegalStateException("Invalid repeat count");
                        }
                        for (; repeatCount-- > 0;) {
                            this.codeLengths[this.index++] = this.lastLength;
                        }

                        if (this.index == this.totalCount) {
                            return true;
                        }

                        this.state = 4;
                        break;
                    }
                }
            }

        } while (true);
    }

    /**
     * Valid only after decode has returned true; takes the first literalCount lengths.
     */
    public final HuffmanTable getLiteralTree() {
        byte[] literalLengths = new byte[this.literalCount];
        System.arraycopy(this.codeLengths, 0, literalLengths, 0, this.literalCount);
        return new HuffmanTable(literalLengths, this.literalCount);
    }

    /**
     * Takes the distanceCount lengths that follow the literal lengths in the same array.
     */
    public final HuffmanTable getDistanceTree() {
        byte[] distanceLengths = new byte[this.distanceCount];
        System.arraycopy(this.codeLengths, this.literalCount, distanceLengths, 0, this.distanceCount);
        return new HuffmanTable(distanceLengths, this.distanceCount);
    }

}
