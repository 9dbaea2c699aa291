/*
 * Wraps an InputStream with a byte buffer and mark/reset support. The unread bytes are always
 * buf[pos..count); read, skip and available take bytes from that range and call fill when it is
 * empty. fill either discards consumed bytes or, while a mark is set, keeps every byte from
 * markPos onward by shifting or growing the buffer up to markLimit, so reset can rewind pos to
 * markPos. close clears buf and in, and getBuffer and getInputStream then turn most later calls
 * into an IOException saying the stream is closed.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BufferedStream extends InputStream {
    
    /**
     * Default buffer size used by the one-argument constructor; it is static but not final, so
     * assigning it changes the size of every stream built afterwards.
     */
    private static int CAPACITY = 8192;
    
    /**
     * Becomes null on close; getBuffer relies on that to detect a closed stream.
     */
    private byte[] buf;
    private int pos;
    private int count;
    /**
     * -1 means no mark; fill also sets it back to -1 when the marked data would exceed markLimit.
     */
    private int markPos = -1;
    /**
     * Largest size fill may grow buf to while a mark is held.
     */
    private int markLimit;
    private InputStream in;
    
    /**
     * Doubles as the closed check for operations that need the underlying stream.
     */
    private final InputStream getInputStream() throws IOException {
        InputStream is;
        if ((is = this.in) == null) {
            throw new IOException("Stream closed");
        }
        return is;
    }

    private final byte[] getBuffer() throws IOException {
        byte[] b;
        if ((b = this.buf) == null) {
            throw new IOException("Stream closed");
        }
        return b;
    }
    
    public BufferedStream(InputStream in) {
        this(in, CAPACITY);
    }

    /**
     * The stream is stored before the capacity check, and a null stream is accepted here; only the
     * first operation that reaches getInputStream fails.
     */
    public BufferedStream(InputStream in, int capacity) {
        this.in = in;

        if (capacity <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.buf = new byte[capacity];
    }

    /**
     * With no mark, pos restarts at 0 and earlier bytes are dropped. With a mark and a full buffer
     * there are three cases. If markPos > 0, the bytes from markPos are slid to the front: length
     * 8, markPos 3, pos 8 moves 5 bytes, so pos = 5 and markPos = 0. If the mark is at 0 and the
     * buffer has reached markLimit, the mark is dropped. Otherwise the buffer grows to min(2*pos,
     * markLimit): pos 8, markLimit 12 gives 12 bytes. This always frees room, because that branch
     * runs only when length < markLimit.
     */
    private void fill() throws IOException {
        
        byte[] b = this.getBuffer();
        
        if (this.markPos < 0) {
            this.pos = 0;
        } else {
            
            if (this.pos >= b.length) {
                
                if (this.markPos > 0) {
                    int sz = this.pos - this.markPos;
                    System.arraycopy(b, this.markPos, b, 0, sz);
                    this.pos = sz;
                    this.markPos = 0;
                } else if (b.length >= this.markLimit) {
                    this.markPos = -1;
                    this.pos = 0;
                } else {
                    int nsz = this.pos << 1;
                    byte[] nbuf = nsz > this.markLimit ? new byte[this.markLimit] : new byte[nsz];
                    System.arraycopy(b, 0, nbuf, 0, this.pos);
                    b = this.buf = nbuf;
                }
            }
        }
        
        // count is set to pos before reading, so a read returning -1 or 0 leaves pos == count and
        // callers see no data.
        this.count = this.pos;
        int n = this.getInputStream().read(b, this.pos, b.length - this.pos);
        
        if (n > 0) {
            this.count = n + this.pos;
        }
    }
    
    public final int read() throws IOException {
        
        // Refills at most once; if fill still adds nothing, the end of input is reported as -1.
        if (this.pos >= this.count) {
            this.fill();
            if (this.pos >= this.count) {
                return -1;
            }
        }
        
        // The mask turns a signed byte such as -1 into 255, so the only negative return is the -1
        // end marker.
        return 0xFF & this.getBuffer()[this.pos++];
    }
    
    public final int read(byte[] contents) throws IOException {
        return this.read(contents, 0, contents.length);
    }

    public final int read(byte[] contents, int offset, int length) throws IOException {
        
        // Checks for a closed stream before the arguments are validated.
        this.getBuffer();
        
        // Any negative term sets the sign bit of the OR. offset + length overflowing is caught the
        // same way. Example: offset 2, length 5, array length 6 gives 6 - 7 = -1, so the call
        // throws.
        if ((offset | length | offset + length | contents.length - (offset + length)) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        }

        int n = 0;

        while (true) {
            int n2 = length - n;
            int n3 = offset + n;
            int available;
            
            if ((available = this.count - this.pos) <= 0) {
                
                // An empty buffer, a request at least as large as the buffer and no mark lets
                // bytes go straight into contents, skipping a copy. With a mark set this must not
                // happen, because reset would then lose those bytes.
                if (n2 >= this.getBuffer().length && this.markPos < 0) {
                    available = this.getInputStream().read(contents, n3, n2);
                } else {
                    
                    this.fill();
                    if ((available = this.count - this.pos) <= 0) {
                        available = -1;
                    } else {
                        int count;
                        
                        if (available < n2) {
                            count = available;
                        } else {
                            count = n2;
                        }
                        
                        System.arraycopy(this.getBuffer(), this.pos, contents, n3, count);
                        
                        this.pos += count;
                        available = count;
                    }
                }
            } else {
                
                int count;
                
                if (available < n2) {
                    count = available;
                } else {
                    count = n2;
                }
                
                System.arraycopy(this.getBuffer(), this.pos, contents, n3, count);
                
                this.pos += count;
                available = count;
            }

            int n4;
            if ((n4 = available) <= 0) {
                // Returns -1 (or the 0 from a direct read) only when nothing was copied yet;
                // otherwise the bytes already gathered are returned.
                return (n == 0) ? n4 : n;
            }

            // Keeps looping only while the request is unfilled and the underlying stream reports
            // bytes available, so a partial result is returned rather than blocking again.
            if ((n += n4) < length) {
                InputStream is;
                if ((is = this.in) == null || is.available() > 0) {
                    continue;
                }
                    break;
            }
            break;
        }

        return n;
    }

    public final long skip(long n) throws IOException {

        this.getBuffer();
        
        if (n <= 0L) {
            return 0L;
        }
        
        long count;
        // Buffered bytes are skipped first. With no mark, an empty buffer delegates to the
        // underlying skip. With a mark, fill loads the bytes so they stay in the buffer for reset.
        if ((count = this.count - this.pos) <= 0L) {
            
            if (this.markPos < 0) {
                return this.getInputStream().skip(n);
            }
            
            this.fill();
            if ((count = this.count - this.pos) <= 0L) {
                return 0L;
            }
        }
        
        final long n2;
        
        if (count < n) {
            n2 = count;
        } else {
            n2 = n;
        }
        
        // The cast cannot overflow, because n2 is at most count, which came from two ints.
        this.pos += (int) n2;
        return n2;
    }

    public final int available() throws IOException {
        // Adds the buffered bytes to what the underlying stream reports; throws once closed.
        return this.getInputStream().available() + (this.count - this.pos);
    }

    /**
     * Unlike most methods it does not check for a closed stream; the mark only takes effect
     * through fill's handling of markPos and markLimit.
     */
    public final void mark(int markLimit) {
        this.markLimit = markLimit;
        this.markPos = this.pos;
    }

    public final void reset() throws IOException {
        
        this.getBuffer();
        
        // Fails both when mark was never called and when fill dropped the mark after more than
        // markLimit bytes.
        if (this.markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        
        this.pos = this.markPos;
    }

    public final boolean markSupported() {
        return true;
    }

    public final void close() throws IOException {
        
        // The buffer is cleared before the underlying close, so the stream counts as closed even
        // if that close throws.
        this.buf = null;
        this.in.close();
        this.in = null;
    }

}
