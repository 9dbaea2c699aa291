import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Search and replace-all over the editor's lines. One form serves every opened method: the
 * controller that shows it becomes its owner.
 */
final class SearchForm extends Form implements CommandListener {

    String query = "";
    MenuController owner;

    private TextField queryField;
    private TextField replaceField;
    private Command findCommand;
    private Command replaceCommand;
    private Command backCommand;

    SearchForm(MenuController owner) {
        super("T\u00ecm ki\u1ebfm");
        this.owner = owner;
        queryField = new TextField("T\u00ecm", "", 500, TextField.ANY);
        replaceField = new TextField("Thay b\u1eb1ng", "", 500, TextField.ANY);
        findCommand = new Command("T\u00ecm", Command.OK, 0);
        replaceCommand = new Command("Thay th\u1ebf t\u1ea5t c\u1ea3", Command.SCREEN, 1);
        // The label comes from the first owner's strings. A later owner does not relabel it.
        backCommand = new Command(owner.strings.get("29"), Command.BACK, 0);
        append(queryField);
        append(replaceField);
        addCommand(findCommand);
        addCommand(replaceCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == findCommand) {
            // Key 0 with searchActive set searches from the row after the cursor and shows the
            // editor.
            query = queryField.getString();
            owner.searchActive = true;
            // Pressing key 0 makes the search follow the same path as pressing 0 in the editor.
            owner.editor.keyPressed(Canvas.KEY_NUM0);
        } else if (command == replaceCommand) {
            query = queryField.getString();
            // An empty query matches at every position and would never advance the counting loop,
            // so it replaces nothing.
            if (query.length() > 0) {
                replaceAll(replaceField.getString());
            }
            owner.showScreen(-1);
        } else if (command == backCommand) {
            owner.showScreen(-1);
        }
    }

    /** Replaces every occurrence of query; the count shows in the editor's banner. */
    private void replaceAll(String replacement) {
        TextBuffer buffer = owner.editor.buffer;
        int count = 0;
        // Matches are counted on the line before it is replaced. Matches never overlap because the
        // search resumes past each one. Example: "aa" in "aaaa" counts 2.
        for (int i = 0; i < buffer.lines.size(); i++) {
            String line = buffer.lines.elementAt(i).toString();
            int pos = line.indexOf(query);
            while (pos >= 0) {
                count++;
                pos = line.indexOf(query, pos + query.length());
            }
            // Every line is stored again, even one with no match.
            buffer.lines.setElementAt(StringUtil.replace(line, query, replacement), i);
        }
        owner.editor.pendingReplaceCount = count;
        // A shortened line must not leave the cursor past its end.
        int length = buffer.lines.elementAt(buffer.currentRow()).toString().length();
        buffer.setCursor(buffer.column < length ? buffer.column : length, buffer.currentRow());
        // Line lengths may have changed, so the offsets are recomputed.
        buffer.computeLineOffsets();
    }
}
