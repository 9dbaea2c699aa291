/*
 * Drives the class editor's method screens through the headless emulator and checks each change by
 * writing the edited class to bytes and parsing them back. Each test starts from the compiled Main
 * class with its saveConfig method selected on the main screen. The tests fire a screen's command
 * by reading its Command field, fill in the form that appears, and save. The cases are editing
 * flags, name and descriptor, adding a method, and editing, deleting and adding entries in a
 * method's exception table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The method's flags, name and descriptor, a new method, the exception table. */
public class MethodsTest {
    /**
     * The single MIDlet instance from Phone.start is shared by all tests, so setup reloads its
     * class file and selection before every test.
     */
    private Main main;

    @Before
    public void openClass() throws Exception {
        main = Phone.start();
        // Reads the compiled bytes of Main itself, so the build must have produced
        // target/classes/Main.class first.
        main.classFile = new ClassFile(new DataInputStream(new FileInputStream("target/classes/Main.class")));
        Main.refreshList(main);
        // The method's table index is also used as the row to select on the main screen, which
        // assumes refreshList lists methods in class-file order.
        main.methodIndex = method(main.classFile, "saveConfig");
        // Marked saved here so that the later assertFalse shows that saving the form cleared the
        // flag.
        main.saved = true;
        main.mainScreen.setSelectedIndex(main.methodIndex, true);
        main.display.setCurrent(main.mainScreen);
        // setCurrent takes effect later, so setup waits for the main screen before any test sends
        // commands.
        assertTrue(Phone.await(() -> main.display.getCurrent() == main.mainScreen));
    }

    /**
     * Linear search of the method table by UTF-8 name; it returns -1 when no method matches.
     */
    private static int method(ClassFile cp, String name) {
        for (int i = 0; i < cp.methodCount; i++) {
            if (cp.getUtf8(cp.methods[i].nameIndex).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The class as written to bytes and read back. */
    private ClassFile written() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Checking the reparsed copy rather than the live object shows that the edit survives
        // serialization.
        main.classFile.write(new DataOutputStream(bytes));
        return new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void editsFlagsNameAndDescriptor() throws Exception {
        main.commandAction(Phone.command(main, "editCommand"), main.mainScreen);
        EntryForm form = Phone.shown(main, EntryForm.class);
        ChoiceGroup flags = (ChoiceGroup) form.get(0);
        // saveConfig's flags start with choice 1 selected.
        assertTrue(flags.isSelected(1));
        flags.setSelectedIndex(1, false);
        flags.setSelectedIndex(0, true);
        flags.setSelectedIndex(3, true);
        ((TextField) form.get(1)).setString("persist");
        ((TextField) form.get(2)).setString("(I)V");
        form.commandAction(Phone.command(form, "saveCommand"), form);
        assertFalse(main.saved);

        ClassFile cp = written();
        MemberInfo m = cp.methods[main.methodIndex];
        assertEquals("persist", cp.getUtf8(m.nameIndex));
        assertEquals("(I)V", cp.getUtf8(m.descriptorIndex));
        // Choices 0 and 3 give 0x1 | 0x8 = 0x9, the class-file bits for public and static; choice
        // 1 has been cleared.
        assertEquals(0x9, m.accessFlags);
    }

    @Test
    public void addsAMethod() throws Exception {
        int count = main.classFile.methodCount;
        main.commandAction(Phone.command(main, "addCommand"), main.mainScreen);
        EntryForm form = Phone.shown(main, EntryForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((TextField) form.get(1)).setString("extra");
        form.commandAction(Phone.command(form, "saveCommand"), form);

        ClassFile cp = written();
        assertEquals(count + 1, cp.methodCount);
        MemberInfo m = cp.methods[count];
        // Only the name was filled in, so the descriptor defaults to ()V, and the new method sits
        // at the end of the table at index count.
        assertEquals("extra ()V", cp.getUtf8(m.nameIndex) + " " + cp.getUtf8(m.descriptorIndex));
        assertEquals(0x1, m.accessFlags);
        // A new method has an empty exception table, but its first attribute is already an
        // ExceptionAttribute.
        assertEquals(0, m.getExceptionHandlers().length);
        assertTrue(m.attributes[0] instanceof ExceptionAttribute);
        // The main list also gains a row for the new method.
        assertEquals(count + 1, main.mainScreen.size());
    }

    @Test
    public void editsDeletesAndAddsExceptionHandlers() throws Exception {
        main.commandAction(Phone.command(main, "exceptionsCommand"), main.mainScreen);
        ListScreen list = Phone.shown(main, ListScreen.class);
        // saveConfig has exactly one handler, and it catches java/lang/Exception.
        assertEquals(1, list.size());
        assertEquals("java/lang/Exception", list.getString(0));

        list.setSelectedIndex(0, true);
        list.commandAction(Phone.command(list, "selectCommand"), list);
        // Field 3 of the handler form is the catch type; fields 0 to 2 are the start, end and
        // handler pc, as the later add shows.
        Form form = Phone.shown(main, ExceptionHandlerForm.class);
        ((TextField) form.get(3)).setString("java/lang/Throwable");
        ((ExceptionHandlerForm) form).commandAction(Phone.command(form, "okCommand"), form);
        ExceptionHandler handler = written().methods[main.methodIndex].getExceptionHandlers()[0];
        assertEquals("java/lang/Throwable", main.classFile.getClassName(handler.catchType));
        // The list row text follows the edited catch type.
        assertEquals("java/lang/Throwable", list.getString(0));
        assertTrue(Phone.await(() -> main.display.getCurrent() == list));

        // An empty endPC leaves the handler as it was.
        int start = Main.exceptionHandlers(main)[0].startPc;
        list.commandAction(Phone.command(list, "selectCommand"), list);
        form = Phone.shown(main, ExceptionHandlerForm.class);
        ((TextField) form.get(0)).setString(String.valueOf(start + 1));
        ((TextField) form.get(1)).setString("");
        ((ExceptionHandlerForm) form).commandAction(Phone.command(form, "okCommand"), form);
        // Setting startPc to start + 1 and then finding start again shows that the whole edit is
        // dropped, not only the end field.
        assertEquals(start, Main.exceptionHandlers(main)[0].startPc);
        assertTrue(Phone.await(() -> main.display.getCurrent() == list));

        // Deletes the handler that is still selected at row 0.
        list.commandAction(Phone.command(list, "deleteCommand"), list);
        assertEquals(0, list.size());
        assertEquals(0, written().methods[main.methodIndex].getExceptionHandlers().length);

        list.commandAction(Phone.command(list, "addItemCommand"), list);
        form = Phone.shown(main, ExceptionHandlerForm.class);
        ((TextField) form.get(0)).setString("0");
        ((TextField) form.get(1)).setString("4");
        ((TextField) form.get(2)).setString("5");
        ((ExceptionHandlerForm) form).commandAction(Phone.command(form, "okCommand"), form);
        // The catch type field was left as the form offered it, so the new handler catches
        // java/lang/Exception.
        ExceptionHandler[] handlers = written().methods[main.methodIndex].getExceptionHandlers();
        assertEquals(1, handlers.length);
        assertEquals("0 4 5 java/lang/Exception", handlers[0].startPc + " " + handlers[0].endPc + " "
                + handlers[0].handlerPc + " " + main.classFile.getClassName(handlers[0].catchType));
        assertEquals(1, list.size());
    }
}
