import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The constant pool of the open class, one row per pool index (row 0 and the second slot of a
 * long or double show "-"). Arrows move, # keeps only the texts of String constants, fire edits
 * the selected Utf8 constant.
 */
public final class ConstantEditor extends Canvas implements CommandListener {
	private final Main main;
	private final ListCursor cursor;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private final Command backCommand;
	private final Command okCommand;
	private TextBox textBox;
	/** Pool index of the constant open in textBox */
	private int editIndex;

	public ConstantEditor(Main main) {
		this.main = main;
		ConstantInfo[] entries = main.classFile.entries;
		Vector rows = new Vector();
		for (int i = 0; i < entries.length; i++) {
			// Null slots still get a row, so row numbers stay aligned with pool indices.
			rows.addElement(entries[i] == null ? "-" : entries[i].toString());
		}
		cursor = new ListCursor(rows, 1);
		setTitle("Constant Editor");
		// Sets visibleRows now, since sizeChanged skipped it while cursor was still null.
		sizeChanged(getWidth(), getHeight());

		backCommand = new Command(main.strings.get("29"), Command.BACK, 1);
		okCommand = new Command(main.strings.get("27"), Command.OK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		int h = font.getHeight();
		for (int i = 0; i < cursor.visibleRows
				&& cursor.topRow + i < cursor.items.size(); i++) {
			String item = cursor.items.elementAt(cursor.topRow + i).toString();
			// The shown number comes from indices, so it stays the pool index after # filters rows
			// out.
			String row = cursor.indices[cursor.topRow + i] + " " + item;
			int shift = 0;
			if (i == cursor.relativeRow) {
				g.setColor(0xd8ebf5);
				g.fillRect(0, i * h, getWidth(), h);
				// left/right move the column; the selected row scrolls to keep it in view
				shift = Math.max(0, font.substringWidth(row, 0, row.length()
						- item.length() + cursor.column) - getWidth() + 8);
			}
			g.setColor(0x000000);
			g.drawString(row, 1 - shift, i * h, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == -1) {
			cursor.move(1);
		} else if (keyCode == -2) {
			cursor.move(3);
		} else if (keyCode == -3) {
			cursor.move(0);
		} else if (keyCode == -4) {
			cursor.move(2);
		} else if (keyCode == KEY_POUND) {
			cursor.filterItems();
		} else if (keyCode == -5 || keyCode == KEY_NUM5) {
			// Maps the selected row, possibly filtered, back to its pool index.
			editIndex = cursor.indices[cursor.getSelectedIndex()];
			ConstantInfo entry = main.classFile.entries[editIndex];
			// Only Utf8 entries open an editor; fire on any other entry does nothing.
			if (entry instanceof Utf8Constant) {
				String text = ((Utf8Constant) entry).value;
				// At least 5000 characters, or the current length if that is longer.
				textBox = new TextBox("Utf8", text, Math.max(5000, text.length()), TextField.ANY);
				textBox.addCommand(okCommand);
				textBox.addCommand(backCommand);
				textBox.setCommandListener(this);
				main.display.setCurrent(textBox);
			}
		} else if (keyCode == -7) {
			main.display.setCurrent(main.mainScreen);
		}
		// Repaints after every key, including ones that change nothing.
		repaint();
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// A command arriving from the canvas itself can only be back, which returns to the main
		// screen.
		if (displayable == this) {
			main.display.setCurrent(main.mainScreen);
			return;
		}
		// Otherwise the command came from textBox; back discards the edit.
		if (command == okCommand) {
			// a new constant, since the hash of a Utf8Constant is fixed at construction
			Utf8Constant entry = new Utf8Constant(textBox.getString());
			// The entry is replaced in place, so every constant pointing at this index sees the
			// new text.
			main.classFile.entries[editIndex] = entry;
			cursor.items.setElementAt(entry.toString(), cursor.getSelectedIndex());
			// Marks the open class as having unsaved changes.
			main.saved = false;
		}
		main.display.setCurrent(this);
	}

	protected final void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		if (cursor == null) {
			return; // called while the Canvas itself is built
		}
		// Always at least one row, even when the screen is shorter than a line.
		cursor.visibleRows = Math.max(1, h / font.getHeight());
		cursor.setPosition(cursor.getSelectedIndex(), cursor.column);
	}
}
