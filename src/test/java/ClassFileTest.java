/*
 * Checks that ClassFile reads and writes class bytes unchanged, that its constant pool matches
 * what the JDK's javap prints, that pool adds reuse or append entries, that Disassembler and
 * CodeAssembler text round-trips, and that edited Code attributes are written with recomputed
 * lengths. The read and write helpers wrap a ClassFile around in-memory streams, so each test
 * reads bytes, changes the model, writes it and usually reads the result back to compare. The
 * nested Sample class is compiled only to supply a class file with the constants, references and
 * frames these checks look for.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import org.junit.Test;

public class ClassFileTest {

    /** Never run: its class file holds the constants, refs and StackMapTable frames tested. */
    static class Sample implements Runnable {
        /**
         * The newline and quotes make a String constant whose text needs escaping: javap prints
         * them as \n and \", while getConstantText shows the newline as ^n.
         */
        static final String TEXT = "two\nlines \"quoted\"";
        /**
         * No constant instruction can push these values, so each is loaded from the pool: a Long,
         * a negative zero and an infinity as Doubles, a large and an infinite Float, and an
         * Integer beyond the sipush range.
         */
        long l = 1234567890123L;
        double nz = -0.0, ninf = Double.NEGATIVE_INFINITY;
        float f = 1.0E10f, inf = Float.POSITIVE_INFINITY;
        int big = 100000;
        Runnable next;

        /**
         * Calling run on a Runnable field gives the InterfaceMethodref that the check after the
         * javap loop requires.
         */
        public void run() { next.run(); System.out.println(TEXT + big); }

        int loop(int n) { int t = 0; for (int i = 0; i < n; i++) t += i; return t; }

        /**
         * The conditionals and the try/catch give the method StackMapTable frames, and cloning an
         * int[] gives a Methodref whose owner is an array class, which javap prints as "[I".clone.
         */
        Object frames(boolean c, int[] a) {
            Object o = new StringBuffer(c ? "a" : "b");
            int[] b = (int[]) a.clone();
            long s = 0;
            try { s += b[0]; } catch (RuntimeException e) { s = -1; }
            if (c) { s += s * 3 + s / 5 + (s << 2) + (s >> 3) + s * 7 + s / 9 + (s & 5) + (s | 9) + (s ^ 11) + s % 13; }
            return c ? o : String.valueOf(s * 3 + s / 5 + (s << 2) + (s >> 3) + s * 7 + s / 9 + (s & 5) + (s | 9) + (s ^ 11) + s % 13);
        }
    }

    static byte[] sampleBytes() throws IOException {
        // The resource name is relative to the test's package, and a nested class's file name uses
        // $.
        try (InputStream in = Sample.class.getResourceAsStream("ClassFileTest$Sample.class")) {
            return in.readAllBytes();
        }
    }

    static ClassFile read(byte[] b) throws IOException {
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(b)));
    }

    static byte[] write(ClassFile cp) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cp.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * Returns the first Code attribute of the method, or null when it has none.
     */
    static CodeAttribute code(MemberInfo m) {
        for (int i = 0; i < m.attributeCount; i++)
            if (m.attributes[i] instanceof CodeAttribute) return (CodeAttribute) m.attributes[i];
        return null;
    }

    /**
     * Matches on the name only, so with overloads the first wins; an unknown name fails the test
     * through AssertionError.
     */
    static MemberInfo method(ClassFile cp, String name) {
        for (int i = 0; i < cp.methodCount; i++)
            if (cp.getUtf8(cp.methods[i].nameIndex).equals(name)) return cp.methods[i];
        throw new AssertionError(name);
    }

    /**
     * The jar file or class directory the class was loaded from.
     */
    static File location(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    public void everyClassOfAJarAndOfThisProjectIsWrittenBackByteForByte() throws Exception {
        // Keys are entry names or paths, so a failed comparison names the class.
        Map<String, byte[]> classes = new TreeMap<>();
        try (ZipFile jar = new ZipFile(location(org.microemu.app.Main.class))) {
            for (ZipEntry e : Collections.list(jar.entries()))
                if (e.getName().endsWith(".class"))
                    classes.put(e.getName(), jar.getInputStream(e).readAllBytes());
        }
        try (java.util.stream.Stream<Path> files = Files.walk(location(ClassFile.class).toPath())) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (p.toString().endsWith(".class")) classes.put(p.toString(), Files.readAllBytes(p));
        }
        classes.put("Sample", sampleBytes());
        // Fails when the jar or the class directory was not found, which would otherwise leave
        // only a few classes to compare.
        assertTrue(classes.size() > 450);
        for (Map.Entry<String, byte[]> e : classes.entrySet())
            assertArrayEquals(e.getKey(), e.getValue(), write(read(e.getValue())));
    }

    /**
     * Tag numbers are position plus one, so Utf8 is 1, Class 7 and NameAndType 12; the empty
     * string keeps tag 2, which javap never prints, from shifting the rest.
     */
    static final Map<String, Integer> TAGS = new HashMap<>();
    static {
        String[] kinds = {"Utf8", "", "Integer", "Float", "Long", "Double", "Class", "String", "Fieldref",
            "Methodref", "InterfaceMethodref", "NameAndType"};
        for (int i = 0; i < kinds.length; i++) TAGS.put(kinds[i], i + 1);
    }

    /**
     * Reverses javap's escaping of newline and double quote in the trailing comment.
     */
    static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\\"", "\"");
    }

    /** Every entry javap lists is read as the same kind and text, and adding it again reuses it. */
    @Test
    public void poolReadsAsJavapShowsItAndAddsReuseTheEntries() throws Exception {
        byte[] bytes = sampleBytes();
        Path file = Files.createTempFile("sample", ".class");
        Files.write(file, bytes);
        // Runs the javap of the running JDK and merges its error output, so the assertion message
        // shows whatever it printed.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "javap").toString(),
            "-v", file.toString()).redirectErrorStream(true).start();
        String javap = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(javap, 0, p.waitFor());
        ClassFile cp = read(bytes);
        int size = cp.entries.length, seen = 0;
        // Groups are index, kind, value and the optional text after //; "#7 = Class #8 //
        // java/lang/Object" gives 7, Class, #8 and java/lang/Object.
        Matcher m = Pattern.compile("(?m)^ *#(\\d+) = (\\w+) +(.*?)(?: +// (.*))?$").matcher(javap);
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            String kind = m.group(2), value = m.group(3), comment = m.group(4);
            assertEquals(m.group(), (int) TAGS.get(kind), cp.entries[i].getTag());
            seen++;
            switch (kind) {
                case "Class":
                    assertEquals(comment.replace("\"", ""), cp.getClassName(i));
                    // Adding a class name that is already present returns its existing index
                    // instead of appending.
                    assertEquals(i, cp.addClass(new Utf8Key(cp.getClassName(i))));
                    break;
                case "String":
                    String text = cp.getConstantText(i);
                    // getConstantText returns the text in quotes with each newline as ^n, so TEXT
                    // reads as "two^nlines "quoted"".
                    assertEquals('"' + unescape(comment).replace("\n", "^n") + '"', text);
                    // The quotes are stripped and ^n turned back into a newline before adding, so
                    // the add must find the same entry.
                    assertEquals(i, cp.addString(text.substring(1, text.length() - 1).replace("^n", "\n")));
                    break;
                case "Integer":
                    assertEquals(value, cp.getConstantText(i));
                    assertEquals(i, cp.addInteger(Integer.valueOf(cp.getConstantText(i))));
                    break;
                case "Long":
                    // javap prints a long with a trailing l, which getConstantText leaves off.
                    assertEquals(value, cp.getConstantText(i) + "l");
                    assertEquals(i, cp.addLong(Long.valueOf(cp.getConstantText(i))));
                    break;
                case "Float":
                case "Double":
                    // The text always has a '.', so CodeAssembler takes it as a float or double.
                    String t = cp.getConstantText(i), v = value.substring(0, value.length() - 1);
                    assertTrue(t, t.indexOf('.') >= 0);
                    if (kind.equals("Float")) {
                        assertEquals(Float.valueOf(v), Float.valueOf(t));
                        assertEquals(i, cp.addFloat(Float.valueOf(t)));
                    } else {
                        assertEquals(Double.valueOf(v), Double.valueOf(t));
                        assertEquals(i, cp.addDouble(Double.valueOf(t)));
                    }
                    break;
                case "Fieldref":
                case "Methodref":
                case "InterfaceMethodref": {
                    // javap: owner.name:descriptor, with quotes around <init> and array owners
                    String c = comment.replace("\"", "");
                    // The last dot before the colon splits owner from name, so
                    // "java/lang/Runnable.run:()V" gives owner java/lang/Runnable, name run and
                    // descriptor ()V.
                    int colon = c.indexOf(':'), dot = c.lastIndexOf('.', colon);
                    String owner = c.substring(0, dot), name = c.substring(dot + 1, colon), desc = c.substring(colon + 1);
                    if (kind.equals("Fieldref")) {
                        assertEquals(i, cp.addFieldRef(new FieldSpec(new Utf8Key(desc), name, new Utf8Key(owner))));
                        break;
                    }
                    assertEquals(owner + "/" + name + desc, cp.getMethodRefText(i));
                    MemberSpec ms = new MemberSpec(cp.getMethodRefText(i));
                    // MemberSpec splits the ref text back into owner, name, parameter types and
                    // return type.
                    assertEquals(owner + "|" + name + "|" + desc, ms.owner + "|" + ms.name + "|(" + ms.params + ")" + ms.returnType);
                    // The whole parameter list goes in as one key, since MethodSpec only
                    // concatenates the argument texts.
                    assertEquals(i, cp.addMethodRef(new MethodSpec(new Utf8Key(ms.owner, kind.startsWith("Interface")),
                        new Utf8Key(ms.returnType), ms.name, new Utf8Key[] {new Utf8Key(ms.params)})));
                    break;
                }
            }
        }
        assertTrue(javap.contains("[I\".clone") && javap.contains("InterfaceMethodref") && javap.contains("Infinity"));
        // Every non-null slot was listed by javap; slot 0 and the slot after each long or double
        // stay null.
        assertEquals(seen, Arrays.stream(cp.entries).filter(Objects::nonNull).count());
        // None of the adds above appended an entry.
        assertEquals(size, cp.entries.length);
        assertArrayEquals(bytes, write(cp));
    }

    @Test
    public void newConstantsAreAppendedOnceAndWrittenBack() throws Exception {
        ClassFile cp = read(sampleBytes());
        int end = cp.entries.length;
        int s = cp.addString("new\ntext");
        // The Utf8 text is appended at end and the String entry that points to it at end + 1.
        assertEquals(end + 1, s);  // its Utf8 first
        assertEquals(s, cp.addString("new\ntext"));
        assertEquals("\"new^ntext\"", cp.getConstantText(s));

        MethodSpec spec = new MethodSpec(new Utf8Key("a/Listener", true), new Utf8Key("V"), "on",
            new Utf8Key[] {new Utf8Key("I"), new Utf8Key("Ljava/lang/String;")});
        int iface = cp.addMethodRef(spec);
        // Tag 11 is InterfaceMethodref, chosen because the owner key was made with isInterface
        // true.
        assertEquals(11, cp.entries[iface].getTag());
        assertEquals(iface, cp.addMethodRef(spec));
        assertEquals("a/Listener/on(ILjava/lang/String;)V", cp.getMethodRefText(iface));
        int plain = cp.addMethodRef(new MethodSpec(new Utf8Key("a/Listener"), new Utf8Key("V"), "on",
            new Utf8Key[] {new Utf8Key("ILjava/lang/String;")}));
        assertEquals(10, cp.entries[plain].getTag());
        // One key "ILjava/lang/String;" yields the same descriptor as the two separate keys, so
        // the existing Class and NameAndType are reused and only the Methodref is appended.
        assertEquals(iface + 1, plain);  // same class and name-and-type, only the ref is new

        // A long or double takes two slots; -0.0 in the pool does not stand for 0.0.
        int lg = cp.addLong(Long.valueOf(-7));
        // The slot after a long stays empty.
        assertNull(cp.entries[lg + 1]);
        int zero = cp.addDouble(Double.valueOf(0.0));
        // The pool already holds -0.0, yet 0.0 gets a new entry two slots after the long.
        assertEquals(lg + 2, zero);
        assertEquals("0.0", cp.getConstantText(zero));
        int fl = cp.addFloat(Float.valueOf(3f));
        // The double likewise took two slots, so the float lands at zero + 2.
        assertEquals(zero + 2, fl);
        assertEquals("3.0", cp.getConstantText(fl));

        ClassFile back = read(write(cp));
        assertEquals(cp.entries.length, back.entries.length);
        for (int i = end; i < cp.entries.length; i++)
            assertEquals(String.valueOf(cp.entries[i]), String.valueOf(back.entries[i]));
        assertEquals("-7", back.getConstantText(lg));
        // After writing and reading back, the same spec still finds the appended ref rather than
        // adding another.
        assertEquals(iface, back.addMethodRef(spec));
    }

    /** The text forms parse back: unchanged code re-assembles to the same bytes and indices. */
    @Test
    public void disassembledCodeAssemblesBackToTheSameBytes() throws Exception {
        ClassFile cp = read(sampleBytes());
        int size = cp.entries.length;
        for (int i = 0; i < cp.methodCount; i++) {
            // The code array holds one int per byte value.
            int[] code = code(cp.methods[i]).code;
            String text = new Disassembler(cp).disassemble(code);
            CodeAssembler asm = new CodeAssembler(cp);
            asm.assemble(text);
            assertArrayEquals(text, code, asm.getCodeBytes());
        }
        // Re-assembling unchanged text adds no pool entries.
        assertEquals(size, cp.entries.length);
    }

    /** Edited code and exception tables, and a new empty method, are written with fresh lengths. */
    @Test
    public void editedCodeIsWrittenWithItsNewLength() throws Exception {
        ClassFile cp = read(sampleBytes());
        CodeAttribute frames = code(method(cp, "frames"));
        assertEquals(1, frames.exceptionHandlers.length);
        // Only the first two of the three values are taken as code, as the read-back check on
        // frames confirms.
        frames.setCode(new int[] {1, 0xb0, 0xb0}, 2);  // aconst_null, areturn
        frames.setExceptionHandlers(null, 0);
        CodeAttribute loop = code(method(cp, "loop"));
        // The trailing null lies past the count of 1, so only the first handler is written.
        loop.setExceptionHandlers(new ExceptionHandler[] {new ExceptionHandler(0, 2, 3, 0), null}, 1);
        cp.methods = Arrays.copyOf(cp.methods, cp.methodCount + 1);
        // A new method with access flags 0, an Exceptions attribute and a Code attribute with no
        // code or handlers.
        cp.methods[cp.methodCount++] = new MemberInfo(0, cp.add(new Utf8Constant("added")),
            cp.add(new Utf8Constant("()V")), new Attribute[] {new ExceptionAttribute(cp.add(new Utf8Constant("Exceptions"))),
                new CodeAttribute(cp.add(new Utf8Constant("Code")))});

        for (String name : new String[] {"frames", "added"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            code(method(cp, name)).write(new DataOutputStream(out));
            byte[] b = out.toByteArray();
            // Bytes 2 to 5 hold the attribute length, which must count every byte after the
            // six-byte name-and-length header.
            assertEquals(b.length - 6, new DataInputStream(new ByteArrayInputStream(b, 2, 4)).readInt());
        }
        byte[] bytes = write(cp);
        ClassFile back = read(bytes);
        assertArrayEquals(new int[] {1, 0xb0}, code(method(back, "frames")).code);
        assertEquals(0, code(method(back, "frames")).exceptionHandlers.length);
        ExceptionHandler h = code(method(back, "loop")).exceptionHandlers[0];
        assertEquals("0 2 3 0", h.startPc + " " + h.endPc + " " + h.handlerPc + " " + h.catchType);
        assertEquals(0, code(method(back, "added")).code.length);
        assertEquals(0, code(method(back, "added")).exceptionHandlers.length);
        // The re-read class writes back to exactly the same bytes.
        assertArrayEquals(bytes, write(back));
    }
}
