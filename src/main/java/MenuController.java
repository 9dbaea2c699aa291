import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Owner of the code editor for one method: opens the method's code as text, shows the editor's
 * screens by number and assembles the text back into the method when the editor is left.
 */
final class MenuController implements CommandListener {

    Main app;
    Hashtable<String, String> strings;
    EditorCanvas editor;
    String clipboard = "";
    boolean searchActive;
    boolean searchFound = true;
    Display display;
    String translation = "";
    ChoiceGroup languageChoice;

    private final ClassFile pool;
    private final MemberInfo method;

    private List menu;
    private Form translateForm;
    private TextField translateText;
    private Command selectCommand, backCommand, translateCommand;

    /** The screens the editor menu names, in its order. */
    private static final int[] MENU_SCREENS = {0, 4, 5, 6, 7, 12};

    MenuController(Main app) {
        this.app = app;
        this.strings = app.strings;
        this.display = app.display;
        this.pool = app.classFile;
        this.method = pool.methods[app.methodIndex];
        // A method without a Code attribute (abstract or native) opens as empty text.
        int[] code = new int[0];
        for (int i = 0; i < method.attributes.length; i++) {
            if (method.attributes[i] instanceof CodeAttribute) {
                code = ((CodeAttribute) method.attributes[i]).code;
                // Only the first Code attribute is used.
                break;
            }
        }
        editor = new EditorCanvas(this, new Disassembler(pool).disassemble(code));
        // Offsets are tracked from the start because assemble turns labels into differences of
        // lineOffsets.
        editor.buffer.trackOffsets = true;
        editor.buffer.computeLineOffsets();
        display.setCurrent(editor);
    }

    /**
     * -1 the editor; 0 assemble and return to the methods; 4 search; 5 translate; 6 exception
     * table; 7 method properties; 8 the editor menu; 12 help.
     */
    void showScreen(int screen) {
        switch (screen) {
            case -1:
                display.setCurrent(editor);
                break;
            case 0:
                // A failed assemble leaves saved unchanged and shows the error over the editor.
                if (assemble()) {
                    app.saved = false;
                    display.setCurrent(app.mainScreen);
                }
                break;
            case 4:
                if (app.searchForm == null) {
                    app.searchForm = new SearchForm(this);
                }
                // The search form is shared through app. owner is reset so that it serves this
                // editor.
                app.searchForm.owner = this;
                display.setCurrent(app.searchForm);
                break;
            case 5:
                if (translateForm == null) {
                    languageChoice = new ChoiceGroup("Ng\u00f4n ng\u1eef", ChoiceGroup.EXCLUSIVE,
                            new String[] {"Ti\u1ebfng Anh", "Ti\u1ebfng Trung", "Ti\u1ebfng Nga"},
                            null);
                    translateText = new TextField("V\u0103n b\u1ea3n", "", 5000, TextField.ANY);
                    translateCommand = new Command("D\u1ecbch", Command.OK, 0);
                    translateForm = new Form("D\u1ecbch");
                    translateForm.append(languageChoice);
                    translateForm.append(translateText);
                    translateForm.addCommand(translateCommand);
                    translateForm.addCommand(backCommand());
                    translateForm.setCommandListener(this);
                }
                // This takes the selection if there is one, or else the cursor's line. It is cut
                // to the field's 5000 limit because setString throws above it.
                String text = editor.buffer.selecting ? editor.buffer.getSelectedText()
                        : editor.buffer.lines.elementAt(editor.buffer.currentRow()).toString();
                text = text.trim();
                translateText.setString(text.length() > 5000 ? text.substring(0, 5000) : text);
                display.setCurrent(translateForm);
                break;
            case 6:
                app.showExceptions();
                break;
            case 7:
                app.editMethod();
                break;
            case 8:
                if (menu == null) {
                    menu = new List("Menu", List.IMPLICIT, new String[] {strings.get("27"),
                            "T\u00ecm ki\u1ebfm", "D\u1ecbch", strings.get("81"), strings.get("84"),
                            "Tr\u1ee3 gi\u00fap"}, null);
                    selectCommand = new Command(strings.get("78"), Command.OK, 0);
                    menu.setSelectCommand(selectCommand);
                    menu.addCommand(backCommand());
                    menu.setCommandListener(this);
                }
                display.setCurrent(menu);
                break;
            case 12:
                app.showHelp(editor);
                break;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            showScreen(-1);
        } else if (command == selectCommand && menu.getSelectedIndex() >= 0) {
            // selectCommand exists only once menu is built, so menu is never null here.
            showScreen(MENU_SCREENS[menu.getSelectedIndex()]);
        } else if (command == translateCommand) {
            new TranslateForm(this, translateText.getString());
        }
    }

    /**
     * Made once and shared by the menu and the translate form. commandAction compares by identity,
     * so it must stay the same object.
     */
    private Command backCommand() {
        if (backCommand == null) {
            backCommand = new Command(strings.get("29"), Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * Turns each LabelN operand into the offset of the line "LabelN:" less the offset of the
     * jump's own line, drops the label lines and assembles the rest into the method's code. On a
     * line that does not assemble, the editor gets its text back, the cursor goes to that line
     * and an Alert names it; nothing in the method changes then.
     */
    private boolean assemble() {
        TextBuffer buffer = editor.buffer;
        // kept is the text as typed. The lines below are rewritten in place, and a failure
        // restores this copy.
        Vector kept = new Vector();
        for (int i = 0; i < buffer.lines.size(); i++) {
            kept.addElement(buffer.lines.elementAt(i));
        }
        // Blank lines assemble to nothing but would count as an opcode byte in lineOffsets.
        for (int i = buffer.lines.size() - 1; i >= 0; i--) {
            if (buffer.lines.elementAt(i).toString().trim().length() == 0) {
                buffer.lines.removeElementAt(i);
            }
        }
        // Offsets are recomputed after the blanks go, so jump distances match the assembled bytes.
        buffer.computeLineOffsets();
        Vector lines = buffer.lines;
        int row = 0;
        try {
            // In this first pass, label operands become relative numbers. The label lines stay so
            // that jumpOffset can still find them.
            for (row = 0; row < lines.size(); row++) {
                String[] values = StringUtil.split(lines.elementAt(row).toString().trim(), " ");
                int opcode = Opcodes.opcodeOf(values[0]);
                if (Opcodes.isJump(opcode) && values.length > 1) {
                    lines.setElementAt("  " + values[0] + " " + jumpOffset(values[1], row), row);
                } else if ((opcode == 170 || opcode == 171) && values.length > 2) {
                    String[] options = StringUtil.split(values[2], ",");
                    String line = "  " + values[0] + " " + jumpOffset(values[1], row) + " ";
                    for (int k = 0; k < options.length; k++) {
                        // The key and colon stay: "5:Label2" keeps "5:" and adds the label's
                        // offset.
                        int colon = options[k].indexOf(':');
                        line += (k > 0 ? "," : "") + options[k].substring(0, colon + 1)
                                + jumpOffset(options[k].substring(colon + 1), row);
                    }
                    lines.setElementAt(line, row);
                }
            }
            Vector resolved = new Vector();
            for (int i = 0; i < lines.size(); i++) {
                resolved.addElement(lines.elementAt(i));
            }
            // After removeLabels, buffer rows fall behind resolved rows by the labels already
            // passed. next follows the buffer row.
            buffer.removeLabels();
            CodeAssembler asm = new CodeAssembler(pool);
            int next = 0;
            for (row = 0; row < resolved.size(); row++) {
                String line = resolved.elementAt(row).toString().trim();
                if (line.startsWith("Label")) {
                    continue;
                }
                line = buffer.lines.elementAt(next++).toString().trim();
                // An unknown mnemonic fails the row before asm sees it.
                if (Opcodes.opcodeOf(StringUtil.split(line, " ")[0]) < 0) {
                    throw new IllegalArgumentException(line);
                }
                asm.assemble(line);
            }
            // The method changes only after every line has assembled.
            method.setCode(asm.getCodeBytes(), asm.codeLength, pool);
            return true;
        } catch (Exception ex) {
            String failed = "";
            // The failing row counts the blank lines removed above, so it is found again in the
            // kept text by its non-blank rows.
            int target = 0;
            for (int i = 0, nonBlank = -1; i < kept.size(); i++) {
                if (kept.elementAt(i).toString().trim().length() > 0 && ++nonBlank == row) {
                    target = i;
                    failed = kept.elementAt(i).toString().trim();
                    break;
                }
            }
            // The typed text comes back, blank lines and labels included, and its offsets are
            // recomputed.
            buffer.lines = kept;
            buffer.selecting = false;
            buffer.computeLineOffsets();
            buffer.setCursor(0, target);
            Alert alert = new Alert("L\u1ed7i", "Kh\u00f4ng bi\u00ean d\u1ecbch \u0111\u01b0\u1ee3c"
                    + " d\u00f2ng " + target + ": " + failed, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, editor);
            return false;
        }
    }

    /** A numeric operand stays; "LabelN" becomes the offset of its label line less row's offset. */
    private int jumpOffset(String operand, int row) {
        if (!operand.startsWith("Label")) {
            // parseInt throws on anything that is not a number, which fails the whole assemble.
            return Integer.parseInt(operand);
        }
        for (int i = 0; i < editor.buffer.lines.size(); i++) {
            if (editor.buffer.lines.elementAt(i).toString().trim().equals(operand + ":")) {
                // The result is relative to the jump's own line. A label at 20 seen from a jump at
                // 8 gives 12, and a label above the jump gives a negative value.
                return editor.buffer.lineOffsets[i] - editor.buffer.lineOffsets[row];
            }
        }
        // An undefined label fails the whole assemble.
        throw new IllegalArgumentException(operand);
    }
}
