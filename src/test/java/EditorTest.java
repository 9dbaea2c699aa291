/*
 * Runs the bytecode editor through its controller on a started phone: a method is opened as
 * editable text with labels at jump targets, assembled back by showScreen(0), and compared with
 * its original bytes. All tests share one Main, whose classFile, methodIndex and saved flag open()
 * sets before each editor is built; saved still being true after showScreen(0) marks text that did
 * not assemble. Keypad tests drive EditorCanvas with raw key codes and check its TextBuffer's rows
 * and cursor, and the search checks run on the phone's event thread through onPhone.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The code editor: text round trip, label offsets and the keypad. */
public class EditorTest {
    static Main main;

    @BeforeClass
    public static void start() {
        main = Phone.start();
    }

    /**
     * Points the shared Main at one method and sets saved to true, so a later false shows that the
     * editor wrote code back.
     */
    static MenuController open(ClassFile pool, int m) {
        main.classFile = pool;
        main.methodIndex = m;
        main.saved = true;
        return new MenuController(main);
    }

    /**
     * Returns the method's first Code attribute, or null when it has none.
     */
    static CodeAttribute code(ClassFile pool, int m) {
        for (Attribute a : pool.methods[m].attributes)
            if (a instanceof CodeAttribute) return (CodeAttribute) a;
        return null;
    }

    /**
     * False for code the text cannot hold: wide other than iinc, goto_w/jsr_w, ldc of a class, of
     * NaN or of a string holding "^n" (the text's newline).
     */
    static boolean holdable(ClassFile pool, int[] c) {
        for (int i = 0; i < c.length; ) {
            int op = c[i], len = Opcodes.getFormat(c, i);
            // Opcode 196 is wide, kept only in its six-byte iinc form; 200 and 201 are goto_w and
            // jsr_w.
            if (op == 196 && len != 6 || op == 200 || op == 201) return false;
            // 18 to 20 are ldc, ldc_w and ldc2_w; ldc takes a one-byte pool index, the other two a
            // two-byte one.
            if (op >= 18 && op <= 20) {
                int idx = op == 18 ? c[i + 1] : c[i + 1] << 8 | c[i + 2];
                ConstantInfo k = pool.entries[idx];
                if (k instanceof ClassInfo || pool.getConstantText(idx).contains("NaN")
                        || k instanceof StringConstant && pool.getUtf8(((StringConstant) k).index).contains("^n")) return false;
            }
            if (len > 6) {
                // A length over 6 is taken as a switch whose size is rebuilt from its operands; p
                // is the first four-aligned offset after the opcode. For a tableswitch (170) at 5
                // with low 0 and high 2, p is 8 and the length is 3 + 12 + 4 * 3 = 27; a
                // lookupswitch instead adds 8 bytes per pair after its default and count.
                int p = (i + 4) & ~3;
                len = p - i + (op == 170 ? 12 + 4 * (int4(c, p + 8) - int4(c, p + 4) + 1) : 8 + 8 * int4(c, p + 4));
            }
            i += len;
        }
        return true;
    }

    /**
     * Big-endian signed 32-bit value built from four unsigned byte values.
     */
    static int int4(int[] c, int p) {
        return c[p] << 24 | c[p + 1] << 16 | c[p + 2] << 8 | c[p + 3];
    }

    /** Every method: disassembled, through the editor (labels in) and out again gives the same bytes. */
    @Test
    public void everyMethodComesBackTheSameThroughTheEditor() throws Exception {
        List<String> failed = new ArrayList<>();
        int done = 0, skipped = 0;
        Map<String, byte[]> classes = new TreeMap<>();
        // The jar holding the MIDlet API class adds a large body of other bytecode to the app's
        // own classes.
        String jar = javax.microedition.midlet.MIDlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try (ZipFile z = new ZipFile(jar)) {
            for (ZipEntry e : Collections.list(z.entries()))
                if (e.getName().endsWith(".class")) classes.put(e.getName(), z.getInputStream(e).readAllBytes());
        }
        try (DirectoryStream<Path> own = Files.newDirectoryStream(Paths.get("target/classes"), "*.class")) {
            for (Path p : own) classes.put(p.toString(), Files.readAllBytes(p));
        }
        for (Map.Entry<String, byte[]> e : classes.entrySet()) {
            ClassFile pool = new ClassFile(new DataInputStream(new ByteArrayInputStream(e.getValue())));
            for (int m = 0; m < pool.methodCount; m++) {
                CodeAttribute ca = code(pool, m);
                if (ca == null) continue;
                int[] before = ca.code.clone();
                if (!holdable(pool, before)) {
                    skipped++;
                    continue;
                }
                // Opening builds the editor on the method's disassembled text; showScreen(0)
                // assembles that text back into the method's Code attribute.
                open(pool, m).showScreen(0);
                done++;
                // A method fails if saved stayed true, meaning nothing was written, or if the
                // written bytes differ.
                if (main.saved || !Arrays.equals(before, code(pool, m).code))
                    failed.add(e.getKey() + "#" + m);
            }
        }
        System.out.println("editor round trip: " + done + " methods, " + skipped + " skipped");
        assertTrue(failed.size() + " failed: " + failed.subList(0, Math.min(20, failed.size())), failed.isEmpty());
        // Guards against the loop skipping most methods and still passing.
        assertTrue(done > 2000);
    }

    /** A method with forward and backward jumps, in a class file without invokedynamic. */
    static final class Fixture {
        static int loop(int[] a, int v) {
            for (int i = 0; i < a.length; i++)
                if (a[i] == v) return i;
            return -1;
        }
    }

    static ClassFile fixture() throws IOException {
        return new ClassFile(new DataInputStream(EditorTest.class.getResourceAsStream("/EditorTest$Fixture.class")));
    }

    /**
     * Index of the first row whose text contains the given text, or -1.
     */
    static int row(TextBuffer b, String text) {
        for (int i = 0; i < b.lines.size(); i++)
            if (b.lines.elementAt(i).toString().contains(text)) return i;
        return -1;
    }

    static void press(EditorCanvas e, int... keys) {
        for (int k : keys) e.keyPressed(k);
    }

    /**
     * A line that does not assemble keeps the editor; an instruction inserted between a jump and
     * its target (popup *, 5, after a blank line) moves the offsets so every jump still reaches
     * the same instruction.
     */
    @Test
    public void insertedInstructionMovesLaterJumpTargets() throws Exception {
        ClassFile pool = fixture();
        int m = 0;
        while (!pool.getUtf8(pool.methods[m].nameIndex).equals("loop")) m++;
        int[] old = code(pool, m).code;
        MenuController mc = open(pool, m);
        TextBuffer b = mc.editor.buffer;
        int r = row(b, "if_icmpge");
        // The conditional jump takes three bytes, so p is the offset right after it, where the
        // inserted nop will sit.
        int p = b.lineOffsets[r] + 3;
        b.setCursor(b.lines.elementAt(r).toString().length(), r);
        // The two -5 presses at the end of the row leave a blank indented row and a new row, on
        // which * and 5 put in nop from the popup, as the next assertion shows.
        press(mc.editor, -5, -5, 42, 53);
        assertEquals(Arrays.asList("  ", "  nop"), b.lines.subList(r + 1, r + 3));

        // A jump to a label that does not exist keeps the text from assembling.
        b.lines.insertElementAt("  goto Label999", r + 3);
        mc.showScreen(0);
        assertTrue(main.saved);
        // The same array object shows that the failed assembly left the code untouched; the cursor
        // is moved onto the faulty row.
        assertSame(old, code(pool, m).code);
        assertEquals(r + 3, b.currentRow());
        assertEquals("  goto Label999", b.lines.elementAt(r + 3));
        assertTrue(row(b, "Label") >= 0);

        b.lines.removeElementAt(r + 3);
        mc.showScreen(0);
        assertFalse(main.saved);
        // The expected code is the old bytes with a zero (nop) at p and each jump's offset
        // recomputed for the shifted positions. Example: a backward goto at old offset 10 to
        // target 2, with p at 8, moves to 11 and its offset becomes 2 - 11 = -9.
        int[] exp = new int[old.length + 1];
        for (int i = 0, j = 0; i < old.length; ) {
            if (i == p) exp[j++] = 0;
            int len = Opcodes.getFormat(old, i);
            System.arraycopy(old, i, exp, j, len);
            if (Opcodes.isJump(old[i])) {
                // Jump offsets are signed 16-bit, so the cast keeps backward jumps negative.
                int t = i + (short) (old[i + 1] << 8 | old[i + 2]);
                int off = t + (t >= p ? 1 : 0) - j;
                exp[j + 1] = off >> 8 & 255;
                exp[j + 2] = off & 255;
            }
            i += len;
            j += len;
        }
        assertArrayEquals(exp, code(pool, m).code);
    }

    /** Multi-tap and its timeout, marking with copy/cut/paste, search, replace-all, jump to label. */
    @Test(timeout = 30000)
    public void keypadEditsSearchesAndJumps() throws Exception {
        ClassFile pool = fixture();
        MenuController mc = open(pool, 0);
        // Here ifeq at offset 1 jumps 5 ahead to offset 6, the iconst_0, so a Label6: row appears
        // before it; rows run 0 to 6, with an empty row 7 from the trailing newline.
        EditorCanvas e = mc.editor = new EditorCanvas(mc, "  iload_0\n  ifeq 5\n  iconst_1\n  ireturn\n  iconst_0\n  ireturn\n");
        TextBuffer b = e.buffer;
        assertEquals("Label6:", b.lines.elementAt(4));
        b.setCursor(0, 7);
        // # changes the typing mode, then key 2 twice and key 3 once give "bd": repeats of one key
        // cycle its letters, and a different key starts a new letter.
        press(e, 35, 50, 50, 51);
        assertEquals("bd", b.lines.elementAt(7));
        // After the multi-tap timeout no key is pending, so the next press of 3 starts a new
        // letter.
        Thread.sleep(1500);
        assertEquals(-1, e.selectedKey);
        press(e, 51, 49, 49, 35, 35);
        assertEquals(Arrays.asList("bdd", ""), b.lines.subList(7, 9));

        b.setCursor(2, 2);
        // From column 2 of "  iconst_1", key 1 starts marking, six right moves cover "iconst", and
        // key 1 again copies it and ends marking.
        press(e, 49, -4, -4, -4, -4, -4, -4, 49);
        assertEquals("iconst", mc.clipboard);
        assertFalse(b.selecting);
        b.setCursor(0, 8);
        // Key 3 pastes "iconst" into the empty row 8, which the cut below works on.
        press(e, 51);
        b.setCursor(0, 8);
        // Marking three characters and pressing 2 cuts them, leaving "nst".
        press(e, 49, -4, -4, -4, 50);
        assertEquals("ico", mc.clipboard);
        assertEquals("nst", b.lines.elementAt(8));

        mc.showScreen(4);
        SearchForm f = main.searchForm;
        Command find = Phone.command(f, "findCommand"), replace = Phone.command(f, "replaceCommand");
        // On the phone's event thread, as keys arrive there: no paint clears the banners' flags
        // before they are checked.
        onPhone(() -> {
            ((TextField) f.get(0)).setString("IRETURN");
            b.setCursor(0, 0);
            // Find ignores case: IRETURN lands on row 3's ireturn.
            f.commandAction(find, f);
            assertEquals(3, b.currentRow());
            // Key 0 repeats the search to the next match, row 6; with no later match the cursor
            // stays and both search flags clear.
            e.keyPressed(48);
            assertEquals(6, b.currentRow());
            assertTrue(mc.searchActive && mc.searchFound);
            e.keyPressed(48);
            assertEquals(6, b.currentRow());
            assertFalse(mc.searchActive || mc.searchFound);

            b.setCursor(0, 1);
            // On a jump row key 0 goes to the jump's label instead, Label6: on row 4.
            e.keyPressed(48);
            assertEquals(4, b.currentRow());
            assertFalse(e.faultFlag);
            b.lines.setElementAt("  goto Label99", 1);
            b.setCursor(0, 1);
            // With the label missing the cursor stays and the fault flag is raised.
            e.keyPressed(48);
            assertEquals(1, b.currentRow());
            assertTrue(e.faultFlag);

            ((TextField) f.get(0)).setString("ireturn");
            ((TextField) f.get(1)).setString("areturn");
            f.commandAction(replace, f);
            // Replace-all changes the two matches, on rows 3 and 6.
            assertEquals(2, e.pendingReplaceCount);
            assertEquals("  areturn", b.lines.elementAt(6));
            // An empty search text leaves the string unchanged.
            assertEquals("  areturn", StringUtil.replace("  areturn", "", "x"));
        });
    }

    /** Replacing the text, deleting across lines, a new screen size and key -50 in a typing mode. */
    @Test
    public void bufferKeepsTheTextAndTheCursorLine() throws Exception {
        MenuController mc = open(fixture(), 0);
        EditorCanvas e = mc.editor = new EditorCanvas(mc, "  nop\n");
        TextBuffer b = e.buffer;
        e.setText("abc\ndef\nghi");
        assertEquals(Arrays.asList("abc", "def", "ghi"), b.lines);
        b.setCursor(1, 0);
        b.startSelection();
        b.setCursor(2, 1);
        // With a selection from (1,0) to (2,1), backspace deletes "bc", the line break and "de",
        // joining "a" and "f".
        b.backspace();
        assertEquals(Arrays.asList("af", "ghi"), b.lines);

        e.setText(String.join("\n", Collections.nCopies(60, "nop")));
        b.setCursor(0, 50);
        // A size change keeps the cursor on its row even far down the text.
        e.sizeChanged(e.getWidth(), e.getHeight());
        assertEquals(50, b.currentRow());
        // After # changes mode, key -50 adds and removes no rows.
        press(e, 35, -50);
        assertEquals(60, b.lines.size());
    }

    /**
     * Runs r on the display's serial-call thread and waits up to ten seconds; whatever r throws is
     * caught there and rethrown here, so assertion failures fail the test.
     */
    static void onPhone(Runnable r) throws Exception {
        Throwable[] err = {null};
        CountDownLatch done = new CountDownLatch(1);
        main.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                err[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (err[0] instanceof Error) throw (Error) err[0];
        if (err[0] != null) throw (Exception) err[0];
    }
}
