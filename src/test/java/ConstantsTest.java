/*
 * Checks the constant editor against a compiled class. The # key narrows its list to string
 * constants, each row tied to its pool index and shown through the Utf8 entry it points at.
 * Editing one row rewrites that Utf8 entry, and the class file written afterwards is defined by a
 * class loader, so the new text must reach the loaded class's static array. A class with no string
 * constants keeps its list as it was.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ConstantsTest {
    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * so the field must be declared there and not inherited.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ClassFile read(byte[] bytes) throws Exception {
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void filtersStringTextsAndEditsOneIntoTheWrittenClass() throws Exception {
        Main main = Phone.start();
        main.classFile = read(Files.readAllBytes(Paths.get("target/classes/UiStrings.class")));
        ConstantInfo[] pool = main.classFile.entries;
        ConstantEditor editor = new ConstantEditor(main);
        ListCursor cursor = (ListCursor) field(editor, "cursor");
        assertEquals("-", cursor.items.elementAt(0));
        // Key 35 is the # key; it replaces the rows with one per string constant, in pool order.
        editor.keyPressed(35);

        List<Integer> indices = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (ConstantInfo entry : pool)
            if (entry instanceof StringConstant) {
                indices.add(((StringConstant) entry).index);
                texts.add(((Utf8Constant) pool[((StringConstant) entry).index]).value);
            }
        // The texts must equal the union of the class's two arrays, so UiStrings holds no other
        // string literals.
        HashSet<String> literals = new HashSet<>(Arrays.asList(UiStrings.titles));
        literals.addAll(Arrays.asList(UiStrings.descriptions));
        assertEquals(literals, new HashSet<>(texts));
        assertEquals(texts.size(), cursor.items.size());
        for (int i = 0; i < texts.size(); i++) {
            assertEquals((int) indices.get(i), cursor.indices[i]);
            assertEquals("Utf8_Info: " + texts.get(i), cursor.items.elementAt(i));
        }

        int row = texts.indexOf("Constant Editor");
        // Each press of key -2 moves the selection down one row, so row presses land on "Constant
        // Editor".
        for (int i = 0; i < row; i++) editor.keyPressed(-2);
        assertEquals(row, cursor.getSelectedIndex());
        editor.keyPressed(-5);
        TextBox box = (TextBox) field(editor, "textBox");
        assertEquals("Constant Editor", box.getString());
        box.setString("Sửa hằng");
        // Set to true first, so the false afterwards shows that the OK command marked the class as
        // changed.
        main.saved = true;
        editor.commandAction(Phone.command(editor, "okCommand"), box);
        assertFalse(main.saved);
        assertEquals("Utf8_Info: Sửa hằng", cursor.items.elementAt(row));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        main.classFile.write(new DataOutputStream(out));
        class Loader extends ClassLoader {
            Class<?> define(byte[] b) {
                return defineClass("UiStrings", b, 0, b.length);
            }
        }
        Class<?> written = new Loader().define(out.toByteArray());
        // Field.get on a static field initialises the loaded class, which runs its array
        // initialiser from the rewritten pool; index 3 of titles is where "Constant Editor" sits.
        assertEquals("Sửa hằng", ((String[]) written.getField("titles").get(null))[3]);
    }

    @Test
    public void listWithoutStringConstantsKeepsAllRows() throws Exception {
        Main main = Phone.start();
        main.classFile = read(Files.readAllBytes(Paths.get("target/classes/IntBuilder.class")));
        ConstantEditor editor = new ConstantEditor(main);
        ListCursor cursor = (ListCursor) field(editor, "cursor");
        // The rows are copied before # is pressed so the list can be compared by content
        // afterwards.
        Object before = cursor.items.clone();
        editor.keyPressed(35);
        assertEquals(before, cursor.items);
    }
}
