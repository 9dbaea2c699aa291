import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of a jar (zip) in file order from their local headers. The inflater reads
 * ahead past an entry's deflated data; those bytes are kept in pending and come before the stream.
 */
public final class JarReader {
    private InputStream in;
    // bytes taken from in but not used yet; pendingPos is the next one
    private byte[] pending = new byte[0];
    private int pendingPos;
    private byte[] header = new byte[30];
    private Decoder decoder = new Decoder();
    // the inflater of a deflated entry, null for a stored one
    private DecoderInputStream inflater;
    // true while the current entry has data left to read
    private boolean open;
    private int flags;
    // stored bytes left in the current entry
    private int remaining;
    // the current entry's name bytes as in the jar (JarEntry.decode changes the array it gets)
    byte[] name;

    public JarReader(InputStream in) {
        this.in = in;
    }

    /**
     * Skips what is left of the current entry and reads the next local header. Returns null at the
     * central directory or the end of the data.
     */
    public JarEntry nextEntry() throws IOException {
        // Unread data of the current entry has to be consumed so that the stream reaches the next
        // local header.
        if (open) {
            byte[] skip = new byte[4096];
            while (read(skip, 0, skip.length) != -1) {
            }
        }
        // Any other signature, including the central directory's, ends the walk, so the central
        // directory is never read.
        if (!readFully(header, 0, 4) || getInt(0) != 0x04034b50) {
            return null;
        }
        // Once a local signature is found, a short header is an error and not an end.
        if (!readFully(header, 4, 26)) {
            throw new EOFException();
        }
        flags = getShort(6);
        int method = getShort(8);
        // The compressed size. It is used only for stored entries, where it is also the data
        // length.
        remaining = getInt(18);
        name = new byte[getShort(26)];
        byte[] extra = new byte[getShort(28)];
        if (!readFully(name, 0, name.length) || !readFully(extra, 0, extra.length)) {
            throw new EOFException();
        }
        // decode gets a copy because it changes the array it gets, and name must stay as found.
        byte[] text = new byte[name.length];
        System.arraycopy(name, 0, text, 0, name.length);
        JarEntry entry = new JarEntry();
        entry.decode(text);

        inflater = null;
        if (method == 8) {
            // The decoder takes the pending bytes first, then reads the stream itself.
            decoder.reset();
            int n = pending.length - pendingPos;
            byte[] input = new byte[n];
            System.arraycopy(pending, pendingPos, input, 0, n);
            pending = input;
            // pending keeps the same bytes with pendingPos at the end. They count as used, but
            // read can still copy the unused tail from them.
            pendingPos = n;
            if (n > 0) {
                decoder.setInput(input, n);
            }
            inflater = new DecoderInputStream(in, decoder);
        } else if (method != 0) {
            throw new IOException("Method " + method + ": " + entry.text);
        }
        open = true;
        return entry;
    }

    /**
     * Reads the current entry's data; -1 at its end.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (!open) {
            return -1;
        }
        int n;
        if (inflater != null) {
            if ((n = inflater.read(b, off, len)) != -1) {
                return n;
            }
            // The input the decoder left unread is the last bytes of the array it read last.
            byte[] last = pending;
            int end = pending.length;
            // If the inflater read from the stream, the decoder's last input was its buffer.
            // Otherwise it was only the pending bytes.
            if (inflater.bufferLength > 0) {
                last = inflater.buffer;
                end = inflater.bufferLength;
            }
            n = decoder.getAvailableIn();
            pending = new byte[n];
            pendingPos = 0;
            // For example, 10 bytes unread in a 512-byte buffer puts bytes 502 to 511 back in
            // pending.
            System.arraycopy(last, end - n, pending, 0, n);
            inflater = null;
        } else if (remaining > 0) {
            // Stored data comes from pending first, then from the stream. A read that ends before
            // remaining reaches 0 means the data was cut short.
            if ((n = readRaw(b, off, Math.min(len, remaining))) <= 0) {
                throw new EOFException();
            }
            remaining -= n;
            return n;
        }
        open = false;
        // Flag bit 3 puts a descriptor after the data: 12 bytes, or 16 with a signature. If the
        // first 4 of the 12 were the signature, 4 more complete it.
        if ((flags & 8) != 0) {
            // data descriptor: crc, compressed and plain sizes, maybe after a signature
            if (!readFully(header, 0, 12) || (getInt(0) == 0x08074b50 && !readFully(header, 0, 4))) {
                throw new EOFException();
            }
        }
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }

    private int readRaw(byte[] b, int off, int len) throws IOException {
        int n = pending.length - pendingPos;
        if (n <= 0) {
            return in.read(b, off, len);
        }
        if (n > len) {
            n = len;
        }
        System.arraycopy(pending, pendingPos, b, off, n);
        pendingPos += n;
        return n;
    }

    private boolean readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = readRaw(b, off, len);
            if (n <= 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }

    private int getShort(int i) {
        // Little-endian, as zip stores it. The mask keeps each byte unsigned.
        return (header[i] & 0xff) | (header[i + 1] & 0xff) << 8;
    }

    private int getInt(int i) {
        return getShort(i) | getShort(i + 2) << 16;
    }
}
