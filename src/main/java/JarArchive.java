import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The open jar: every entry's name bytes as found, decoded name and data, in file order. write
 * puts them back as a zip of stored entries under the same name bytes.
 */
final class JarArchive {
    /**
     * The raw name bytes are kept apart from texts, so write puts each name back exactly as it was
     * found.
     */
    private byte[][] names;
    private String[] texts;
    private byte[][] data;

    JarArchive(InputStream in) throws IOException {
        JarReader reader = new JarReader(new ArchiveStream(in));
        Vector nameList = new Vector();
        Vector textList = new Vector();
        Vector dataList = new Vector();
        byte[] buf = new byte[4096];
        JarEntry entry;
        while ((entry = reader.nextEntry()) != null) {
            ByteBuffer bytes = new ByteBuffer(4096);
            int n;
            while ((n = reader.read(buf, 0, buf.length)) != -1) {
                bytes.write(buf, 0, n);
            }
            // ByteBuffer's array can be longer than count, so only the first count bytes are
            // copied out.
            byte[] content = new byte[bytes.count];
            System.arraycopy(bytes.buf, 0, content, 0, bytes.count);
            // nextEntry makes a new name array for every entry, so holding the reference keeps
            // this entry's bytes.
            nameList.addElement(reader.name);
            textList.addElement(entry.text);
            dataList.addElement(content);
        }
        names = new byte[nameList.size()][];
        texts = new String[names.length];
        data = new byte[names.length][];
        nameList.copyInto(names);
        textList.copyInto(texts);
        dataList.copyInto(data);
    }

    String[] entryNames() {
        return texts;
    }

    byte[] getData(int index) {
        return data[index];
    }

    void setData(int index, byte[] bytes) {
        data[index] = bytes;
    }

    /**
     * Writes a zip: local headers with the data, the central directory and the end record.
     */
    void write(DataOutputStream out) throws IOException {
        int count = names.length;
        int[] crcs = new int[count];
        int[] offsets = new int[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            Crc32 crc = new Crc32();
            // Entries are stored, so the CRC and both sizes are all of the data as it is.
            crc.update(data[i], 0, data[i].length);
            crcs[i] = crc.checksum;
            offsets[i] = offset;
            writeInt(out, 0x04034b50);
            writeHeader(out, crcs[i], i);
            writeShort(out, 0); // extra field length
            out.write(names[i]);
            out.write(data[i]);
            // A local header is 30 bytes: signature 4, writeHeader 24 and extra length 2. For
            // example, a 20-byte name with 100 bytes of data moves the next offset by 150.
            offset += 30 + names[i].length + data[i].length;
        }
        int directorySize = 0;
        for (int i = 0; i < count; i++) {
            writeInt(out, 0x02014b50);
            writeShort(out, 10); // version made by
            writeHeader(out, crcs[i], i);
            // extra field and comment lengths, disk number, internal and external attributes
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, 0);
            writeInt(out, 0);
            writeInt(out, offsets[i]);
            out.write(names[i]);
            // A central record is 46 bytes plus the name: signature 4, version 2, writeHeader 24,
            // four shorts 8 and two ints 8.
            directorySize += 46 + names[i].length;
        }
        writeInt(out, 0x06054b50);
        writeInt(out, 0); // disk numbers
        // The entry counts are 16-bit fields, on this disk and in total.
        writeShort(out, count);
        writeShort(out, count);
        writeInt(out, directorySize);
        // The central directory starts where the last local entry ended.
        writeInt(out, offset);
        writeShort(out, 0); // comment length
    }

    // version needed, flags, method (stored), time, date, crc, both sizes, name length
    private void writeHeader(DataOutputStream out, int crc, int i) throws IOException {
        writeShort(out, 10);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0x21); // 1980-01-01
        writeInt(out, crc);
        writeInt(out, data[i].length);
        writeInt(out, data[i].length);
        writeShort(out, names[i].length);
    }

    /**
     * Zip fields are little-endian. DataOutputStream's own writeShort is big-endian, so it is not
     * used here.
     */
    private static void writeShort(DataOutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * The low half goes first: 0x04034b50 is written as 50 4b 03 04.
     */
    private static void writeInt(DataOutputStream out, int v) throws IOException {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }
}
