import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered reader over another stream. position counts the bytes handed out or skipped so far.
 */
public final class ArchiveStream extends InputStream {
    private int position;
    private InputStream source;
    private byte[] buffer;
    private int bufferStart;
    private int bufferedCount;

    // construct a new buffered input stream
    public ArchiveStream(InputStream is) throws IOException {
        this.source = is;
        this.position = 0;
        this.buffer = new byte[ 65536 ];
        this.bufferStart = 0;
        this.bufferedCount = 0;
        this.fill();
    }

    // fill the buffer so that it is as full as possible
    private void fill() throws IOException {
        // if the buffer is in use, and the start is not 0, move data back
        // to index 0 to fill more space at the end
        if (this.bufferedCount > 0 && this.bufferStart > 0) {
            System.arraycopy(this.buffer, this.bufferStart,
                    this.buffer, 0, this.bufferedCount);
        }
        // set the next buffer index to 0
        this.bufferStart = 0;

        // try to fill the buffer
        int count;
        int capacity = buffer.length;
        // Stops once the buffer is full or the source returns 0 or -1. Read errors reach the
        // caller.
        while ((this.bufferedCount < capacity) && ((count = source.read(buffer, this.bufferedCount, capacity - this.bufferedCount)) > 0)) {
            this.bufferedCount += count;
        }
    }

    public final void close() throws IOException {
        // Reads after close fail, since the buffer is gone.
        buffer = null;
        source.close();
    }

    // skip over n bytes; fewer are skipped when the source ends early
    public final long skip(long numberOfBytes) throws IOException {
        // if n == 0, this is a no-op
        if (numberOfBytes <= 0) {
            return 0;
        }

        int original;

        // if the number of bytesToSkip is less than the number of buffered bytes,
        // we can handle it here.
        if (this.bufferedCount >= numberOfBytes) {
            // Example: with 100 bytes buffered, skipping 40 leaves 60, starting 40 further in.
            this.bufferStart += numberOfBytes;
            this.bufferedCount -= numberOfBytes;
            this.position += numberOfBytes;
            return numberOfBytes;
        } // if not, then we need to allow the source stream to handle the skip
        else {
            original = this.position;
            // The buffered bytes count as skipped. Source reads then land at the start of the
            // buffer, overwriting it.
            int remaining = (int) numberOfBytes - this.bufferedCount;
            int len = 0;
            while ((remaining > 0) && ((len = source.read(buffer)) > 0)) {
                remaining -= len;
                this.position += len;
            }
            if (remaining < 0) {
                // keep the bytes read past the skipped range
                this.bufferedCount = -remaining;
                // The overshoot sits at the end of the last read. Example: skipping 70000 with
                // 1000 buffered leaves 3464 after one full read; the next 65536-byte read keeps
                // 62072 bytes from index 3464.
                this.bufferStart = len - this.bufferedCount;
                this.position = (int) numberOfBytes + original;
                return numberOfBytes;
            }
            this.bufferedCount = 0;
            this.bufferStart = 0;
            this.fill();
            // The source ended early, so only the bytes actually passed over are counted and
            // returned.
            this.position = original + (int) numberOfBytes - remaining;
            return numberOfBytes - remaining;
        }
    }

    // read count bytes into buffer starting at offset
    public final int read(byte[] outputBuffer, int offset, int byteCount) throws IOException {
        // if there is enough data already in the buffer to handle the
        // request, copy it to the buffer and adjust.
        if (byteCount <= this.bufferedCount) {
            if (this.bufferedCount > byteCount) {
                // copy data from existing buffer
                System.arraycopy(this.buffer, this.bufferStart,
                        outputBuffer, offset, byteCount);
                this.bufferStart += byteCount;
                this.bufferedCount -= byteCount;
                this.position += byteCount;
            } // the request takes exactly what is buffered
            else {
                // copy current buffered data
                int totalRead = 0;
                if (this.bufferedCount > 0) {
                    System.arraycopy(this.buffer, this.bufferStart,
                            outputBuffer, offset,
                            this.bufferedCount);
                    // The counts are equal in this branch, so this is 0. Nothing more is read from
                    // the source and the buffer is refilled.
                    totalRead = byteCount - this.bufferedCount;
                    offset += this.bufferedCount;
                    this.position += this.bufferedCount;
                }
                // clear the buffer
                this.bufferedCount = 0;
                this.bufferStart = 0;

                // read remaining data
                int readCount;
                while ((totalRead > 0)
                        && ((readCount = source.read(outputBuffer, offset, totalRead)) > 0)) {
                    totalRead -= readCount;
                    this.position += readCount;
                    offset += readCount;
                }

                // refill the buffer
                this.fill();
            }
            return byteCount;
        } // read count is larger than the buffered data, just do
        // a straight copy, and refill buffer
        else {
            // copy current buffered data
            int totalRead = 0;
            if (this.bufferedCount > 0) {
                // Only the part not served from the buffer is requested from the source.
                byteCount = byteCount - this.bufferedCount;
                totalRead = this.bufferedCount;
                System.arraycopy(this.buffer, this.bufferStart, outputBuffer,
                        offset, totalRead);

                offset += this.bufferedCount;
                this.bufferedCount = 0;
                this.bufferStart = 0;
            }

            // read data straight through; an end of stream does not reduce
            // the count of bytes already copied
            int readCount = source.read(outputBuffer, offset, byteCount);
            // Only one source read is made, so fewer bytes than asked may be returned. With
            // nothing copied, the source result is returned unchanged, -1 at its end.
            if (readCount > 0 || totalRead == 0) {
                totalRead += readCount;
            }
            this.position += Math.max(totalRead, 0);

            // refill buffer
            this.fill();

            return totalRead;
        }
    }

    // read an array of bytes in good buffered style
    public final int read(byte[] output) throws IOException {
        return this.read(output, 0, output.length);
    }

    // read the next byte from buffer, 0 to 255, or -1 at the end of the source
    public final int read() throws IOException {
        // if there isn't any data ready, fill the buffer
        if (this.bufferedCount <= 0) {
            // fill the buffer.
            this.fill();
        }
        if (this.bufferedCount <= 0) {
            return -1;
        }

        ++this.position;
        --this.bufferedCount;
        return buffer[this.bufferStart++] & 0xff;
    }
}
