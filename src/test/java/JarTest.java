import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.jar.JarOutputStream;
import java.util.zip.*;

import org.junit.Test;

/**
 * Jars made by java.util.zip, read through the app's JarArchive/JarReader, and its own jars read
 * back by java.util.zip.
 */
public class JarTest {
    private static final Charset GBK = Charset.forName("GBK");
    // a name whose GBK bytes are not UTF-8, so JarEntry decodes them through the GBK table
    private static final String GBK_NAME = "\u7f16\u7801/\u7c7b.class";

    /** Text-like data with repeats (dynamic blocks) and stretches of random bytes. */
    private static byte[] varied(int size, long seed) {
        Random r = new Random(seed);
        String[] words = {"class", "java/lang/Object", "<init>", "()V", "Code", "\u0000\u0001", "x"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            if (r.nextInt(8) == 0) {
                byte[] noise = new byte[r.nextInt(3000)];
                r.nextBytes(noise);
                out.write(noise, 0, noise.length);
            } else {
                byte[] w = words[r.nextInt(words.length)].getBytes(GBK);
                out.write(w, 0, w.length);
            }
        }
        return Arrays.copyOf(out.toByteArray(), size);
    }

    /** name to data, in jar order */
    private static LinkedHashMap<String, byte[]> sample() {
        LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
        m.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n".getBytes());
        m.put("a/", new byte[0]);
        m.put("a/Small.class", varied(300, 1));
        m.put("a/Big.class", varied(150000, 2));
        m.put("stored.bin", varied(70000, 3));
        m.put(GBK_NAME, varied(20, 4));
        m.put("b/Tiny.class", "z".getBytes());
        m.put("b/Last.class", varied(5000, 5));
        return m;
    }

    /**
     * A jar as JarOutputStream writes it (deflated entries carry a data descriptor, the first
     * entry an extra field), with GBK_NAME then put in as GBK bytes.
     */
    private static byte[] jar(Map<String, byte[]> entries) throws IOException {
        byte[] gbk = GBK_NAME.getBytes(GBK);
        String placeholder = "#".repeat(gbk.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry z = new ZipEntry(e.getKey().equals(GBK_NAME) ? placeholder : e.getKey());
                byte[] data = e.getValue();
                if (e.getKey().startsWith("stored") || e.getKey().endsWith("/")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    z.setMethod(ZipEntry.STORED);
                    z.setSize(data.length);
                    z.setCrc(crc.getValue());
                }
                out.putNextEntry(z);
                out.write(data);
                out.closeEntry();
            }
        }
        return new String(bytes.toByteArray(), "ISO-8859-1").replace(placeholder,
                new String(gbk, "ISO-8859-1")).getBytes("ISO-8859-1");
    }

    private static byte[] readAll(JarReader reader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[777];
        int n;
        while ((n = reader.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void readsAJarAndWritesItBackForJavaUtilZip() throws IOException {
        LinkedHashMap<String, byte[]> expected = sample();
        byte[] jarBytes = jar(expected);
        assertEquals("deflated entries use the data descriptor", 8, jarBytes[6] & 8);

        JarArchive archive = new JarArchive(new ByteArrayInputStream(jarBytes));
        List<String> names = new ArrayList<>(expected.keySet());
        assertEquals(names, Arrays.asList(archive.entryNames()));
        for (int i = 0; i < names.size(); i++) {
            assertArrayEquals(names.get(i), expected.get(names.get(i)), archive.getData(i));
        }

        // Saving after an edit: the edited entry goes out with its new bytes.
        byte[] edited = varied(40000, 6);
        archive.setData(2, edited);
        expected.put("a/Small.class", edited);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        archive.write(new DataOutputStream(saved));
        File file = File.createTempFile("jartest", ".jar");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                saved.writeTo(out);
            }
            try (ZipFile zip = new ZipFile(file, GBK)) {
                List<String> read = new ArrayList<>();
                for (ZipEntry e : Collections.list(zip.entries())) {
                    read.add(e.getName());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    assertArrayEquals(e.getName(), expected.get(e.getName()), data);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    assertEquals(e.getName(), crc.getValue(), e.getCrc());
                    assertEquals(ZipEntry.STORED, e.getMethod());
                }
                assertEquals(names, read);
            }
        } finally {
            file.delete();
        }
    }

    @Test
    public void skipsEntriesTheCallerDoesNotRead() throws IOException {
        LinkedHashMap<String, byte[]> expected = sample();
        JarReader reader = new JarReader(new ArchiveStream(new ByteArrayInputStream(jar(expected))));
        byte[] part = new byte[100];
        for (Map.Entry<String, byte[]> e : expected.entrySet()) {
            JarEntry entry = reader.nextEntry();
            assertEquals(e.getKey(), entry.text);
            // every other entry is left unread or read only in part
            if (e.getKey().contains("Big") || e.getKey().startsWith("stored")) {
                assertEquals(100, reader.read(part, 0, 100));
            } else if (!e.getKey().contains("Small") && !e.getKey().contains("Tiny")) {
                assertArrayEquals(e.getKey(), e.getValue(), readAll(reader));
            }
        }
        assertNull(reader.nextEntry());
    }

    @Test(timeout = 10000)
    public void aTruncatedJarEndsInAnIOException() throws IOException {
        byte[] jarBytes = jar(sample());
        try {
            new JarArchive(new ByteArrayInputStream(Arrays.copyOf(jarBytes, 50000)));
            fail("truncated jar read as whole");
        } catch (IOException expected) {
        }
        // single bytes come unsigned, then -1 at the end
        ArchiveStream in = new ArchiveStream(new ByteArrayInputStream(new byte[] {(byte) 0xff}));
        assertEquals(255, in.read());
        assertEquals(-1, in.read());
    }

    /**
     * Raw deflate streams given with nothing after them: the last code ends in the last byte, so
     * it must decode from the bits left buffered. Short inputs give fixed blocks, longer ones
     * dynamic blocks, random ones stored blocks.
     */
    @Test(timeout = 10000)
    public void inflatesStreamsEndingOnTheirLastByte() throws IOException {
        boolean[] firstBlockTypes = new boolean[3];
        for (int size = 0; size < 3000; size += 1 + size / 4) {
            for (int kind = 0; kind < 2; kind++) {
                byte[] data = varied(size, size);
                if (kind == 1) {
                    new Random(size).nextBytes(data);
                }
                Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                deflater.setInput(data);
                deflater.finish();
                byte[] packed = new byte[size * 2 + 64];
                int length = deflater.deflate(packed);
                deflater.end();
                firstBlockTypes[packed[0] >> 1 & 3] = true;
                DecoderInputStream in = new DecoderInputStream(
                        new ByteArrayInputStream(packed, 0, length), new Decoder());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1000];
                int n;
                while ((n = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, n);
                }
                assertArrayEquals("size " + size, data, out.toByteArray());
            }
        }
        assertTrue(firstBlockTypes[0] && firstBlockTypes[1] && firstBlockTypes[2]);
    }
}
