import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JarEntry {
    public String text;
    public int decodedLength;

    // Convert an UTF encoded or ansi encoded byte array into a string,
    // turning backslashes into slashes first
    public final void decode(byte[] b) {
        // first decode utf8 strings
        char[] chars = new char[b.length + 1];
        // The extra last slot of chars holds the decoded length, which is read back at the end.
        int o = 0;
        int p = 0;
        int q = b.length;

        // This changes the caller's array in place, so it also holds slashes afterwards.
        for (int filterIndex = 0; filterIndex < b.length; filterIndex++) {
            if (b[filterIndex] == '\\') {
                b[filterIndex] = '/';
            }
        }

        while (p < q) {
            int x = b[p++] & 0xff;
            if ((x & 0x80) == 0) {
                // one byte
                chars[o++] = (char) x;
            } else if (p == q || (x & 0x40) == 0) {
                // invalid 1st byte or missing bytes
                p--;
                break;
            } else if ((x & 0x20) == 0) {
                // two bytes
                chars[o++] = (char) (((x & 0x1f) << 6) | (b[p++] & 0x3f));
            } else if (p == q - 1) {
                // missing one byte
                p--;
                break;
            } else {
                chars[o++] = (char) (((x & 0xf) << 12) | ((b[p++] & 0x3f) << 6) | (b[p++] & 0x3f));
            }
        }
        chars[chars.length - 1] = (char) o;

        // Any byte left undecoded means the input was not read as UTF-8, so decoding restarts from
        // byte 0.
        if (p != b.length) {
            // next decode ansi GBK strings
            o = 0;
            p = 0;
            q = b.length;
            byte[] table;
            if (GbkTable.table == null) {
                try {
                    // The table is loaded once and shared. If it is missing, decoding stops at the
                    // first non-ASCII byte. It holds a two-byte char for each lead byte 0x80..0xFF
                    // and trail byte: 65536 bytes, whatever the stream says is available.
                    InputStream in = JarEntry.class.getResourceAsStream("/chen/GBK");
                    if (in != null) {
                        GbkTable.table = new byte[0x10000];
                        new DataInputStream(in).readFully(GbkTable.table);
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
            table = GbkTable.table;
            while (p < q) {
                int x = b[p++] & 0xff;
                if ((x & 0x80) == 0) {
                    // ascii
                    chars[o++] = (char) x;
                } else if (q <= p) {
                    // error
                    break;
                } else {
                    // gbk char
                    int idx = ((x << 9) | ((b[p++] & 0xff) << 1));
                    idx -= 0x10000; // the lookup table starts at lead byte 0x80
                    // Each entry is two bytes. Lead 0x81 with trail 0x40 gives (0x81<<9 | 0x40<<1)
                    // - 0x10000 = 0x280.
                    if (table == null || idx < 0 || idx + 1 >= table.length) {
                        // error
                        break;
                    }
                    chars[o++] = (char) (((table[idx] & 0xff) << 8) | (table[idx + 1] & 0xff));
                }
            }
            chars[chars.length - 1] = (char) o;
        }

        // chars[b.length] is the last slot, holding the count stored by whichever pass ran last.
        text = new String(chars, 0, chars[b.length]);
    }

    public final String toString() {
        return this.text;
    }
}
