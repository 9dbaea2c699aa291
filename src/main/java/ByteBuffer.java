import java.io.OutputStream;

/**
 * A growing byte array to write into. buf holds the bytes written so far in its first count
 * slots.
 */
final class ByteBuffer extends OutputStream {
    public byte[] buf;
    public int count;

    ByteBuffer(int capacity) {
        buf = new byte[capacity];
    }

    private void ensure(int size) {
        if (size > buf.length) {
            // Doubles the array, or grows straight to size if that is larger: 16 bytes asked for
            // 17 grow to 32.
            byte[] larger = new byte[Math.max(size, buf.length << 1)];
            // Only the first count bytes are live, so only they are copied.
            System.arraycopy(buf, 0, larger, 0, count);
            buf = larger;
        }
    }

    public void write(int b) {
        ensure(count + 1);
        buf[count++] = (byte) b;
    }

    /**
     * The buffer grows before the copy, so len may exceed the free space.
     */
    public void write(byte[] b, int off, int len) {
        ensure(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public String toString() {
        return new String(buf, 0, count);
    }
}
