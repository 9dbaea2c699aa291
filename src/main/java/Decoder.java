/**
 * Inflates deflate data incrementally. inflate returns when input runs out or the output buffer is
 * full, and the next call resumes from mode. Modes: 0 zlib header, 1 dictionary id, 2 block
 * header, 3-5 stored block, 6 dynamic tables, 7-10 literal, length and distance codes, 11
 * checksum, 12 done.
 */
public final class Decoder {
    // Base lengths and extra bit counts for the length codes 257..285
    private static final int[] lengthBase = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258,};
    /**
     * Example: length code 266 is index 9, with base 13 and 1 extra bit, so the length is 13 or
     * 14.
     */
    private static final int[] lengthExtraBits = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0,};

    // Base distances and extra bit counts for the distance codes 0..29
    private static final int[] distanceBase = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577,};
    /**
     * Example: distance code 4 has base 5 and 1 extra bit, so the distance is 5 or 6.
     */
    private static final int[] distanceExtraBits = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13,};

    // Reads the code tables of a dynamic block
    private DynamicBlockDecoder dynamicTree;
    // Huffman tables of the current block
    private HuffmanTable literalTree;
    private HuffmanTable distanceTree;
    /**
     * 32768-byte ring buffer. position is the next write slot and count is the decoded bytes not
     * yet handed out.
     */
    private SlidingWindow window;
    private BitReader bitInput;

    // current state, 0..12
    private int mode;
    // header or checksum bytes collected so far
    private int bitBuffer;
    // bits still to be read for the dictionary id, the checksum or extra bits
    private int bitCount;
    // (Stored Block) The remaining length of this stored block
    private int storedBlockLength;
    // Indicate this is the last block of the entire data stream
    private boolean lastBlock;
    private int totalOut;
    private int totalIn;
    // Adler-32 checksum of the output
    private Adler32 checksumState;
    // length of the current match
    private int matchLength;
    // distance of the current match
    private int matchDistance;

    // true for raw deflate data without a zlib header
    private boolean noHeader = true;

    public Decoder() {
        checksumState = new Adler32();
        bitInput = new BitReader();
        window = new SlidingWindow();
        // With noHeader set, decoding starts at the block header.
        mode = noHeader ? 2 : 0;
    }

    /**
     * Returns true, if the stream was finished
     */
    public final boolean isFinished() {
        // The stream is finished only when its end was reached and every decoded byte has been
        // copied out.
        return mode == 12 && window.count == 0;
    }

    /**
     * Returns the number of bytes left in the input buffer.
     */
    public final int getAvailableIn() {
        return bitInput.remainingBytes();
    }

    /**
     * Returns the total number of input bytes consumed.
     */
    public final int getTotalIn() {
        // Bytes handed to setInput minus those not yet read.
        return totalIn - bitInput.remainingBytes();
    }

    /**
     * Returns the total number of bytes produced.
     */
    public final int getTotalOut() {
        return totalOut;
    }

    /**
     * Inflates into the given buffer.
     *
     * @return the number of bytes inflated, which is <= capacity.
     */
    public final int inflate(byte[] buf, int offset, int capacity) {
        if (capacity <= 0) {
            return 0;
        }

        int copied = 0;
        boolean again;
        do {
            if (mode != 11) /* dont copy bytes in this mode */ {
                /* Copy first pending bytes from window */
                SlidingWindow w = window;
                int size = capacity;
                int out = offset;
                int end = w.position;
                // Pending bytes end just before position. Copying only part of them moves end
                // forward from their start.
                if (size > w.count) {
                    size = w.count;
                } else {
                    end = (w.position - w.count + size) & 0x7fff;
                }
                int total = size;
                int wrapped = size - end;
                // Example: position 100 with 300 pending gives wrapped 200, so
                // window[32568..32767] is copied first, then window[0..99].
                if (wrapped > 0) {
                    // the pending bytes wrap around the end of the window
                    System.arraycopy(w.window, 32768 - wrapped, buf, out, wrapped);
                    out += wrapped;
                    size = end;
                }
                System.arraycopy(w.window, end - size, buf, out, size);
                w.count -= total;

                // update the Adler-32 checksum over the copied bytes
                int remaining = total;
                int pos = offset;
                int s1 = checksumState.checksum & 0xffff;
                int s2 = checksumState.checksum >>> 16;
                while (remaining > 0) {
                    // Chunks of 3800 bytes keep s2 below 2^31 before reducing modulo 65521.
                    int chunk = Math.min(3800, remaining);
                    remaining -= chunk;
                    while (--chunk >= 0) {
                        s2 += s1 += buf[pos++] & 0xff;
                    }
                    s1 %= 65521;
                    s2 %= 65521;
                }
                checksumState.checksum = s2 << 16 | s1;

                offset += total;
                copied += total;
                totalOut += total;
                // Returns as soon as the caller's buffer is full. Undecoded input waits for the
                // next call.
                if ((capacity -= total) == 0) {
                    return copied;
                }
            }

            again = false;
            int value;
            step:
            switch (mode) {
                case 0:
                    // A negative result means too few bits are buffered. mode is kept so the next
                    // call retries.
                    if ((value = bitInput.readBits(16)) < 0) {
                        break;
                    }
                    bitInput.skipBits(16);
                    // The swap gives CMF in the high byte and FLG in the low byte. 0x20 is FLG's
                    // preset dictionary flag.
                    if (((value << 8 | value >> 8) & 0xffff & 0x20) == 0) {
                        mode = 2;
                    } else {
                        // a preset dictionary id follows
                        mode = 1;
                        bitCount = 32;
                    }
                    again = true;
                    break;
                // Stays in this mode. needsDictionary reports once all four bytes are in bitBuffer.
                case 1:
                    // collect the dictionary id
                    while (bitCount > 0 && (value = bitInput.readBits(8)) >= 0) {
                        bitInput.skipBits(8);
                        bitBuffer = (bitBuffer << 8) | value;
                        bitCount -= 8;
                    }
                    break;

                case 2:
                    if (lastBlock) {
                        // Raw data has no trailing checksum.
                        if (noHeader) {
                            mode = 12;
                            break;
                        }
                        /* Read Final ADLER32 Checksum */
                        bitInput.alignToByte();
                        bitCount = 32;
                        mode = 11;
                        again = true;
                        break;
                    }
                    // Bit 0 marks the last block, and bits 1-2 give the block type.
                    if ((value = bitInput.readBits(3)) < 0) {
                        break;
                    }
                    bitInput.skipBits(3);
                    if ((value & 1) != 0) {
                        lastBlock = true;
                    }
                    switch (value >> 1) {
                        case 0: // stored
                            bitInput.alignToByte();
                            mode = 3;
                            break;
                        case 1: // fixed
                            literalTree = HuffmanTable.FIXED_LITERAL;
                            distanceTree = HuffmanTable.FIXED_DISTANCE;
                            mode = 7;
                            break;
                        case 2: // dynamic
                            dynamicTree = new DynamicBlockDecoder();
                            mode = 6;
                            break;
                        default: // 3 is reserved: not deflate data
                            throw new RuntimeException("Invalid block type 3");
                    }
                    again = true;
                    break;
                case 3:
                    // Cases 3 to 5 fall through in order. Leaving on too little input keeps mode
                    // at the step to resume.
                    if ((storedBlockLength = bitInput.readBits(16)) < 0) {
                        break;
                    }
                    bitInput.skipBits(16);
                    mode = 4;

                case 4:
                    // skip the complement of the stored length
                    if (bitInput.readBits(16) < 0) {
                        break;
                    }
                    bitInput.skipBits(16);
                    mode = 5;

                case 5: /* COPY_STORED */ {
                    /* Copy bytes from input to window */
                    SlidingWindow w = window;
                    BitReader reader = bitInput;
                    // Limited by what is left of the block, free window space and whole bytes of
                    // input.
                    int n = Math.min(Math.min(storedBlockLength, 32768 - w.count), reader.remainingBytes());
                    int p = 32768 - w.position;
                    if (n > p) {
                        /* The data will wrap around to the beginning of the window */
                        value = reader.readBytes(w.window, w.position, p);
                        // The part at the window start is read only if the end part was filled
                        // completely.
                        if (value == p) {
                            value += reader.readBytes(w.window, 0, n - p);
                        }
                    } else {
                        value = reader.readBytes(w.window, w.position, n);
                    }
                    w.position = ((w.position + value) & 0x7fff);
                    w.count += value;
                    storedBlockLength -= value;
                    if (storedBlockLength == 0) {
                        mode = 2;
                        again = true;
                        break; // Not final block
                    }
                    /* more to come ... */
                    again = !bitInput.atEnd();
                    break;
                }
                case 6:
                    // decode returns false until the whole code description has been read.
                    // After that, decoding continues in the same call.
                    if (!dynamicTree.decode(bitInput)) {
                        break;
                    }
                    literalTree = dynamicTree.getLiteralTree();
                    distanceTree = dynamicTree.getDistanceTree();
                    mode = 7;

                case 7:
                case 8:
                case 9:
                case 10: /* DECODE */ {
                    SlidingWindow w = window;
                    // Decoding stops while fewer than 258 slots are free, the longest match, so a
                    // match never overwrites bytes not yet copied out.
                    int space = 32768 - w.count;
                    decode:
                    while (space >= 258) {
                        switch (mode) {
                            case 7:
                                // Values 0..255 are literals, 256 ends the block and 257 and up
                                // start a match. A negative value asks for more input.
                                while (((value = literalTree.decode(bitInput)) & ~0xff) == 0) {
                                    // literal byte
                                    w.count++;
                                    w.window[w.position++] = (byte) value;
                                    w.position &= 0x7fff;
                                    if (--space < 258) {
                                        break decode;
                                    }
                                }
                                if (value < 257) {
                                    if (value < 0) {
                                        // more input needed
                                        break step;
                                    }
                                    // end of block
                                    distanceTree = null;
                                    literalTree = null;
                                    mode = 2;
                                    break decode;
                                }
                                matchLength = lengthBase[value - 257];
                                bitCount = lengthExtraBits[value - 257];

                            case 8:
                                if (bitCount > 0) {
                                    // mode is set before reading, so a call interrupted here
                                    // resumes at the extra bits.
                                    mode = 8;
                                    if ((value = bitInput.readBits(bitCount)) < 0) {
                                        break step;
                                    }
                                    bitInput.skipBits(bitCount);
                                    matchLength += value;
                                }
                                mode = 9;

                            case 9: /* DIST */
                                if ((value = distanceTree.decode(bitInput)) < 0) {
                                    break step;
                                }
                                matchDistance = distanceBase[value];
                                bitCount = distanceExtraBits[value];

                            case 10: /* DISTBITS */
                                if (bitCount > 0) {
                                    mode = 10;
                                    if ((value = bitInput.readBits(bitCount)) < 0) {
                                        break step;
                                    }
                                    bitInput.skipBits(bitCount);
                                    matchDistance += value;
                                }
                                // copy the match inside the window
                                int len = matchLength;
                                int dist = matchDistance;
                                w.count += len;
                                int from = (w.position - dist) & 0x7fff;
                                int limit = 32768 - len;
                                // Fast path when neither the source nor the target range crosses
                                // the window end.
                                if (from <= limit && w.position < limit) {
                                    // System.arraycopy copies as if through a temporary array. A
                                    // distance shorter than the length must therefore go byte by
                                    // byte to repeat the pattern: distance 1 with length 5 writes
                                    // one byte five times.
                                    if (len <= dist) {
                                        System.arraycopy(w.window, from, w.window, w.position, len);
                                        // position < limit keeps position + len below 32768, so no
                                        // mask is needed.
                                        w.position += len;
                                    } else {
                                        // overlapping run
                                        while (len-- > 0) {
                                            w.window[w.position++] = w.window[from++];
                                        }
                                    }
                                } else {
                                    /* wrap around */
                                    while (len-- > 0) {
                                        w.window[w.position++] = w.window[from++];
                                        w.position &= 0x7fff;
                                        from &= 0x7fff;
                                    }
                                }
                                // matchLength still holds the full length, while len was counted
                                // down.
                                space -= matchLength;
                                mode = 7;
                        }
                    }
                    again = true;
                    break;
                }
                case 11:
                    /* Read Final ADLER32 Checksum */
                    while (bitCount > 0) {
                        if ((value = bitInput.readBits(8)) < 0) {
                            break step;
                        }
                        bitInput.skipBits(8);
                        bitBuffer = (bitBuffer << 8) | value;
                        bitCount -= 8;
                    }
                    mode = 12;
                    break;
                case 12:
                default:
                    break;
            }
        } while (again || this.window.count > 0 && mode != 11);
        return copied;
    }

    /**
     * Returns true once a preset dictionary id has been read.
     */
    public final boolean needsDictionary() {
        return (mode == 1) && (bitCount == 0);
    }

    /**
     * Returns true, if the input buffer is empty. You should then call
     * setInput().
     */
    public final boolean needsInput() {
        return bitInput.atEnd();
    }

    /**
     * Resets the inflater so that a new stream can be decompressed. All
     * pending input and output will be discarded.
     */
    public final void reset() {
        mode = noHeader ? 2 : 0;
        totalOut = totalIn = 0;
        bitInput.bitCount = 0;
        bitInput.bitBuffer = 0;
        bitInput.end = 0;
        bitInput.readPos = 0;
        window.position = 0;
        window.count = 0;
        dynamicTree = null;
        literalTree = null;
        distanceTree = null;
        lastBlock = false;
        // Adler-32 starts at 1.
        checksumState.checksum = 1;
    }

    /**
     * Sets new input data for the decoder. The array is used directly, not
     * copied.
     */
    public final void setInput(byte[] byteStream, int bsLength) {
        BitReader reader = this.bitInput;
        int readPos = 0;
        byte[] bytes = byteStream;

        // Input always starts at index 0 of the array.
        reader.end = readPos + bsLength;

        // Moving one byte into the bit buffer leaves an even number in the array. Bits already
        // buffered stay below it.
        if ((bsLength & 1) != 0) {
            // odd length: move the first byte into the bit buffer
            reader.bitBuffer |= (bytes[0] & 0xFF) << reader.bitCount;
            readPos++;
            reader.bitCount += 8;
        }
        reader.input = bytes;
        reader.readPos = readPos;
        this.totalIn += bsLength;
    }
}
