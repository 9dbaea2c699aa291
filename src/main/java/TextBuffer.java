import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Editable buffer of text lines shown through a window of viewportRows rows; the cursor row is
 * topRow + rowInView and column is a character index into that line.
 */
public final class TextBuffer {
    public Vector lines;
    public boolean selecting = false;
    public boolean trackOffsets = false; //keep track of line offsets - used when editing compiled code
    /**
     * Per line, the byte offset the instruction on that line would have, with label lines not
     * counted; rebuilt by computeLineOffsets.
     */
    int[] lineOffsets;

    public int column, rowInView, shift, topRow;
    private int anchorColumn, anchorRow;
    public int selStartColumn, selStartRow, selEndColumn, selEndRow;
    int viewportRows;

    public TextBuffer(String entireFile, int viewportRows) {
        this.viewportRows = viewportRows;

        lines = new Vector();

        String[] parts = StringUtil.split(entireFile, "\n");
        for (int i = 0; i < parts.length; i++) {
            lines.addElement(parts[i]);
        }

        // The first line gets the same two-space indent that insertLabels gives to rewritten
        // instruction lines.
        lines.setElementAt("  " + lines.elementAt(0).toString(), 0);
        // Labels are inserted before offsets are computed for editing, so lineOffsets below
        // already accounts for the label lines.
        insertLabels();

        computeLineOffsets();
        topRow = 0;
        shift = 0;
        column = 0;
        rowInView = 0;
    }

    public final void moveCursor(int direction) {
        // 0,1,2,3 = left, up, right, down
        switch (direction) {
            // Moving left from column 0 on a row after the first sets column to the previous
            // line's length and falls through into the up case to change row.
            case 0:
                if (column > 0) {
                    column--;
                    return;
                } else if (currentRow() > 0) {
                    //need to go back to end of previous line
                    //go up one line
                    column = lines.elementAt(currentRow() - 1).toString().length();
                }
            // When rowInView drops below 0 with topRow already 0, the row stays at -1; only the
            // topRow > 0 case scrolls.
            case 1: //up arrow
                if (currentRow() > 0) {
                    rowInView--;
                    //check if row is 0 and still go further up
                    if (rowInView < 0 && topRow > 0) {
                        rowInView = 0;
                        topRow--;
                    }
                    //make sure column is still available on line - if not, select end of line
                    if (column > lines.elementAt(currentRow()).toString().length()) {
                        column = lines.elementAt(currentRow()).toString().length();
                    }
                }
                break;

            // Moving right past the end of a line that has a successor sets column to 0 and falls
            // through into the down case.
            case 2:
                if (column < lines.elementAt(currentRow()).toString().length()) {
                    column++;
                    return;
                } else if (lines.size() > currentRow() + 1 && currentRow() < lines.size()) {
                    //jump to the beginning of the next line
                    column = 0;
                }
            case 3:
                if (currentRow() < lines.size() - 1) {
                    rowInView++;
                    // Reaching the bottom of the viewport scrolls by one instead of moving
                    // rowInView past viewportRows - 1.
                    if (rowInView == viewportRows) {
                        rowInView = viewportRows - 1;
                        topRow++;
                    }
                    if (column > lines.elementAt(currentRow()).toString().length()) {
                        column = lines.elementAt(currentRow()).toString().length();
                    }
                }
                break;
        }
    }

    /**
     * Inserts text at the cursor, splitting it on newlines; the cursor ends after the last
     * inserted piece, on the last inserted line.
     */
    public final void insertText(String text) {
        //text can include new lines, so need to go over each line
        String[] parts = StringUtil.split(text, "\n");

        // A selection is removed first, so the insert lands where the selection started.
        if (selecting) {
            // replace selected text
            backspace();
        }

        if (column == 0) {
            //insert text at the beginning of the current line
            if (parts.length
                    > 1) { //additional lines to add between current line that preceded the current line, and this current line
                String oldLine = lines.elementAt(currentRow()).toString();
                lines.setElementAt(parts[0], currentRow());
                // Inner parts go between the first and the last; each one advances the cursor row
                // before being inserted there, keeping them in order.
                for (int i = 1; i < (parts.length - 1); i++) {
                    rowInView++;
                    lines.insertElementAt(parts[i], currentRow());
                }
                rowInView++;
                // The original line's text follows the last part, so for "a\nb" inserted before
                // "xy" the lines become "a" and "bxy".
                lines.insertElementAt(parts[parts.length - 1] + oldLine, currentRow());
            } else {
                //put text at the beginning of the line
                lines.setElementAt(parts[0] + lines.elementAt(currentRow()).toString(), currentRow());
            }
            setCursor(parts[parts.length - 1].length(), currentRow());
        } else {
            if (column == lines.elementAt(currentRow()).toString().length()) {
                //insert cursor is at the end of a line
                lines.setElementAt(lines.elementAt(currentRow()).toString() + parts[0], currentRow());
                if (parts.length > 1) {
                    // At end of line, every part after the first becomes its own new line below
                    // and the cursor ends at the end of the last one.
                    for (int i = 1; i < parts.length; i++) {
                        rowInView++;
                        lines.insertElementAt(parts[i], currentRow());
                    }
                }
                setCursor(lines.elementAt(currentRow()).toString().length(), currentRow());
            } else {
                //insert cursor is in the middle of the line
                String oldLine = lines.elementAt(currentRow()).toString();
                if (parts.length
                        > 1) { //additional lines to add between current line before the cursor, and last new line which will have text after the insert point
                    // The text before the cursor stays on this line and the text after it moves to
                    // the end of the last inserted line.
                    lines.setElementAt(oldLine.substring(0, column) + parts[0],
                            currentRow()); //end this line where the newly inserted text should start
                    for (int i = 1; i < (parts.length - 1); i++) {
                        rowInView++;
                        lines.insertElementAt(parts[i], currentRow());
                    }
                    rowInView++;
                    lines.insertElementAt(parts[parts.length - 1]
                            + oldLine.substring(column), currentRow());
                    setCursor(parts[parts.length - 1].length(), currentRow());
                } else {
                    lines.setElementAt(oldLine.substring(0, column) + parts[0] +
                            oldLine.substring(column), currentRow());
                    setCursor(oldLine.substring(0, column).length() + parts[0].length(), currentRow());
                }
            }
        }

        // Offsets are only kept current when editing compiled code, since recomputing parses every
        // line.
        if (trackOffsets) {
            computeLineOffsets();
        }
    }

    /**
     * Deletes the selection if one is active, otherwise the character before the cursor, joining
     * with the previous line at column 0.
     */
    public final void backspace() {
        if (selecting) {
            normalizeSelection();
            // The cursor moves to the selection start before lines are removed so the rows it
            // refers to are still valid.
            setCursor(selStartColumn, selStartRow);
            //go from selection start to end, and delete all text
            for (int i = selStartRow; i <= selEndRow; i++) {
                //selection starts and ends on same line
                if (selStartRow == selEndRow) {
                    //than combine text before select start and text after select end together
                    lines.setElementAt(lines.elementAt(selStartRow).toString().substring(0, selStartColumn)
                            + lines.elementAt(selStartRow).toString().substring(selEndColumn), selStartRow);
                } else {
                    //selection start and end are on different lines
                    //on first line, keep text before start of selection
                    if (i == selStartRow) {
                        // Removing an element shifts later lines up, so selEndRow and i are both
                        // decremented to keep pointing at the same lines.
                        if (selStartColumn != 0) {
                            lines.setElementAt(lines.elementAt(i).toString().substring(0, selStartColumn), i);
                        } else {
                            //if select column is 0, just get rid of entire start line
                            lines.removeElementAt(i);
                            selEndRow--;
                            i--;
                        }
                    } else if (i == selEndRow) {
                        // The end line's text after selEndColumn joins the kept start of the first
                        // line; if nothing is left after it, the end line is simply removed.
                        if (selEndColumn != lines.elementAt(i).toString().length()) {
                            lines.setElementAt(lines.elementAt(selStartRow).toString()
                                    + lines.elementAt(i).toString().substring(selEndColumn), selStartRow);
                            lines.removeElementAt(i);
                        } else {
                            lines.removeElementAt(i);
                            selEndRow--;
                            i--;
                        }
                    } else {
                        //middle line - just get rid of it
                        lines.removeElementAt(i);
                        selEndRow--;
                        i--;
                    }
                }
            }
            selecting = false;
        } else {
            // At the very start of the buffer there is nothing before the cursor, so nothing
            // happens.
            if (!(column == 0 && currentRow() == 0)) {
                if (column > 0) {
                    //remove preceding char
                    lines.setElementAt(StringUtil.removeCharAt(
                            lines.elementAt(currentRow()).toString(), --column), currentRow());
                } else {
                    //move to the previous line
                    rowInView--;
                    // rowInView was already decremented, so currentRow() is now the previous line
                    // and its length is where the joined text starts.
                    column = lines.elementAt(currentRow()).toString().length();
                    lines.setElementAt(lines.elementAt(currentRow()).toString() +
                            lines.elementAt(currentRow() + 1).toString(), currentRow());
                    lines.removeElementAt(currentRow() + 1);
                    //check if row is 0 and still go further up
                    if (rowInView < 0 && topRow > 0) {
                        rowInView = 0;
                        topRow--;
                    }
                }
            }
        }

        if (trackOffsets) {
            computeLineOffsets();
        }
    }

    /**
     * Returns the selected text with newlines between lines; returns "" when nothing is selected.
     */
    public final String getSelectedText() {
        //need to account for selected text that is over multiple lines
        String selectedText = "";
        if (selecting) {
            normalizeSelection();
            if (selStartRow == selEndRow) {
                selectedText =
                        lines.elementAt(selStartRow).toString()
                                .substring(selStartColumn, selEndColumn);
            } else {
//selection crosses multiple lines
                for (int i = selStartRow; i <= selEndRow; i++) {
                    if (i == selStartRow) {
                        // Assignment, not append: the first line starts the result.
                        selectedText =
                                lines.elementAt(i).toString()
                                        .substring(selStartColumn)
                                        + "\n";
                    } else if (i == selEndRow) {
                        selectedText +=
                                lines.elementAt(i).toString()
                                        .substring(0, selEndColumn);
                    } else {
//a whole line within the selection
                        selectedText =
                                selectedText
                                        + lines.elementAt(i).toString() + "\n";
                    }
                }
            }
        }
        return selectedText;
    }

    public final String cutSelection() {
        String selectedText = "";
        if (selecting) {
            selectedText = getSelectedText();
            backspace();
        }
        return selectedText;
    }

    /**
     * Places the cursor at an absolute row, scrolling topRow only as far as needed to keep that
     * row in the viewport.
     */
    public final void setCursor(int col, int row) {
        column = col;
        if (row < topRow) {
            rowInView = 0;
            topRow = row;
        } else if (row > (topRow + viewportRows - 1)) {
            rowInView = viewportRows - 1;
            topRow = row - viewportRows + 1;
        } else {
            rowInView = row - topRow;
        }
    }

    public final int currentRow() {
        return rowInView + topRow;
    }

    public final void startSelection() {
        selecting = true;
        anchorColumn = column;
        anchorRow = currentRow();
    }

    /**
     * Orders anchor and cursor so selStart is before selEnd; across rows the columns follow
     * whichever row comes first.
     */
    public final void normalizeSelection() {
        //this makes the starting row/col of the selection be before the end row/column
        if (anchorRow == currentRow()) {
            selStartColumn = ((anchorColumn < column) ? anchorColumn : column);
            selEndColumn = ((anchorColumn < column) ? column : anchorColumn);
            selStartRow = currentRow();
            selEndRow = currentRow();
        } else {
            selStartColumn = anchorRow < currentRow() ? anchorColumn : column;
            selEndColumn = anchorRow < currentRow() ? column : anchorColumn;
            selStartRow = anchorRow < currentRow() ? anchorRow : currentRow();
            selEndRow = anchorRow < currentRow() ? currentRow() : anchorRow;
        }
    }

    /**
     * Walks the lines accumulating operand bytes; each non-label line is counted as one opcode
     * byte via i - labelCount.
     */
    public final void computeLineOffsets() {
        int[] lOffsets = new int[lines.size()];
        int instructionOffset = 0;
        int labelCount = 0;

        for (int i = 0; i < lOffsets.length; i++) {
            // The offset of line i depends on the instruction on line i - 1, so line 0 always gets
            // offset 0.
            if (i > 0) {
                String str = lines.elementAt(i - 1).toString().trim();
                int indexOfSpace = str.indexOf(' ');
                // Lines without a space carry no operand and add only their opcode byte through i.
                if (indexOfSpace >= 0) { //the line holds an instruction with an operand
                    String prefix = str.substring(0, indexOfSpace);

                    int code = Opcodes.opcodeOf(prefix);
                    int length = Opcodes.instructionLength(code);
                    switch (length) {
                        case 0xAA: //tableswitch
                            try {
                                //padding up to a 4-byte boundary
                                for (int k = instructionOffset;
                                     instructionOffset < (k + 4); instructionOffset++) {
                                    // Switch operands start on a 4-byte boundary, so up to 3
                                    // padding bytes are added after the opcode.
                                    if (((i + instructionOffset - labelCount) % 4)
                                            == 0) {
                                        break;
                                    }
                                }
                                String[] returnedParts = StringUtil.split(str, " ");
                                if (returnedParts.length > 2) {
                                    returnedParts =
                                            StringUtil.split(returnedParts[2], ",");
                                    int startIndex = Integer.parseInt(returnedParts[0].substring(0,
                                            returnedParts[0].indexOf(':')));
                                    int endIndex =
                                            Integer.parseInt(
                                                    returnedParts[returnedParts.length - 1].substring(
                                                            0,
                                                            returnedParts[returnedParts.length - 1].indexOf(
                                                                    ':')));
                                    // Default, low and high plus one jump per case, each 4 bytes;
                                    // the case count is endIndex - startIndex + 1, plus 3 header
                                    // words gives 4 + (end - start).
                                    instructionOffset +=
                                            ((4 + (endIndex - startIndex)) * 4);
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 0xAB: //lookupswitch
                            //padding up to a 4-byte boundary
                            for (int k = instructionOffset;
                                 instructionOffset < (k + 4); instructionOffset++) {
                                if (((i + instructionOffset - labelCount) % 4)
                                        == 0) {
                                    break;
                                }
                            }
                            String[] returnedParts = StringUtil.split(str, " ");
                            if (returnedParts.length > 2) {
                                returnedParts = StringUtil.split(returnedParts[2], ",");
                                //get the number of options
                                if (returnedParts != null) {
                                    // Each match-offset pair is 8 bytes, and the default plus
                                    // npairs add one more 8-byte block.
                                    instructionOffset += ((returnedParts.length + 1) * 8);
                                }
                            }
                            break;
                        default: //other instructions: add the bytes after the opcode
                            // length includes the opcode, which i already counts.
                            instructionOffset += (length - 1);
                            break;
                    }
                } else if (str.startsWith("Label")) {
                    labelCount++;
                }
            }
            lOffsets[i] = instructionOffset + i - labelCount; //not taking into account labels, but making calculations relative to new instructions
        }

        lineOffsets = lOffsets;
    }

    /**
     * Replaces numeric jump targets, relative to each instruction's offset, with names
     * "Label<offset>" and inserts a "Label<offset>:" line before the target instruction.
     */
    private void insertLabels() {
        computeLineOffsets();
        Hashtable h = new Hashtable();

        for (int i = 0; i < lines.size(); i++) {
            //if the line has spaces, then it contains an instruction with a param
            if (lines.elementAt(i).toString().trim().indexOf(' ') >= 0) {
                String[] current = StringUtil.split(lines.elementAt(i).toString().trim(), " ");
                int code = Opcodes.opcodeOf(current[0]);

                if (Opcodes.isJump(code)) {
                    //the current instruction may have a jump param
                    int param = Integer.parseInt(current[1]);
                    // Jump operands are relative to the jump instruction's own offset, so the
                    // target is lineOffsets[i] + param.
                    int byteIndex = lineOffsets[i] + param;
                    //insert the label after the op-code
                    String label = "Label" + byteIndex;
                    lines.setElementAt("  " + current[0] + " " + label, i);
                    // Keying by label name merges several jumps to the same target into one label
                    // line.
                    h.put(label, new Integer(byteIndex));
                } else if (code == 0xAB || code == 0xAA) {
                    //switch statements
                    String op = current[0];
                    int param = Integer.parseInt(current[1]);
                    int byteIndex = lineOffsets[i] + param;
                    String label = "Label" + byteIndex;
                    String newLine = op + " " + label + " ";

                    h.put(label, new Integer(byteIndex));

                    //put the other labels into the line
                    String[] options = StringUtil.split(current[2], ",");
                    String coloned; //coloned argument label:index
                    for (int k = 0; k < options.length; k++) {
                        int colonIndex = options[k].indexOf(':');
                        coloned = options[k].substring(0, colonIndex);
                        newLine += coloned + ":";

                        byteIndex = lineOffsets[i]
                                + Integer.parseInt(options[k].substring(colonIndex + 1));
                        label = "Label" + byteIndex;
                        newLine += label + ",";
                        h.put(label, new Integer(byteIndex));
                    }
                    // The trailing comma is dropped from the rebuilt option list.
                    lines.setElementAt("  " + newLine.substring(0, newLine.length() - 1), i);
                }

            }
        }

        if (!h.isEmpty()) {
            //now, need to insert labels in the correct positions
            //first, put the indices into an array
            int index = 0;
            int[] offsets = new int[h.size()];
            Enumeration en = h.keys();
            while (en.hasMoreElements()) {
                String str = (String) en.nextElement();
                offsets[index++] = Integer.parseInt(h.get(str).toString());
            }
            //now sort the array
            IntArraySorter.sort(offsets, 0, offsets.length);

            int count = 0;
            for (int i = 0; i < offsets.length; i++) {
                int offset = offsets[i];
                String label = "Label" + offset + ":";
                int relativePosition = StringUtil.indexOf(lineOffsets,
                        offset);

                // lineOffsets were computed before any labels, so count adds the label lines
                // already inserted above.
                lines.insertElementAt(label, relativePosition + count++);
            }
        }
    }

    /**
     * Removes lines whose trimmed text starts with "Label".
     */
    final void removeLabels() {
        //go through entire buffer, remove any labels
        for (int i = 0; i < lines.size(); i++) {
            if (lines.elementAt(i).toString().trim().startsWith("Label")) {
                lines.removeElementAt(i--);
            }
        }
    }
}
