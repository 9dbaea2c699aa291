import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The instruction popup of the editor (key *): a grid of every mnemonic, in opcode order, drawn
 * over the paper. The grid's column count follows the last draw.
 */
final class PopupMenu {

    /**
     * The state is static, so selection and scroll carry over between openings until close resets
     * them. Before the first draw, columns is 3.
     */
    private static int selected = 0;
    private static int topRow = 0;
    private static int columns = 3;

    static void draw(Graphics g, Font font, int w, int h) {
        int cellWidth = 0;
        for (int i = 0; i < Opcodes.MNEMONICS.length; i++) {
            // Every cell is as wide as the widest mnemonic plus 6 pixels.
            cellWidth = Math.max(cellWidth, font.stringWidth(Opcodes.MNEMONICS[i]) + 6);
        }
        // There is at least one column even when the screen is narrower than a cell. 4 pixels go
        // to the border.
        columns = Math.max(1, (w - 4) / cellWidth);
        // Spare width is spread over the columns. Example: w 240 and a 70-pixel cell give 3
        // columns of 78.
        cellWidth = (w - 4) / columns;
        int rowHeight = font.getHeight() + 2;
        // The key bar row at the bottom stays visible.
        int rows = Math.max(1, (h - font.getHeight() - 4) / rowHeight);
        // Scroll only as far as needed to keep the selected row among the visible rows.
        int row = selected / columns;
        if (row < topRow) {
            topRow = row;
        } else if (row >= topRow + rows) {
            topRow = row - rows + 1;
        }

        g.setFont(font);
        g.setColor(0xf0f0f0);
        g.fillRect(0, 0, w, rows * rowHeight + 4);
        g.setColor(0x000000);
        g.drawRect(0, 0, w - 1, rows * rowHeight + 3);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int i = (topRow + r) * columns + c;
                if (i >= Opcodes.MNEMONICS.length) {
                    // Past the last mnemonic there is nothing more to draw.
                    return;
                }
                int x = 2 + c * cellWidth;
                int y = 2 + r * rowHeight;
                if (i == selected) {
                    g.setColor(0x00aff0);
                    g.fillRect(x, y, cellWidth, rowHeight);
                }
                g.setColor(0x000000);
                g.drawString(Opcodes.MNEMONICS[i], x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static void moveUp() {
        // On the first row, moving up does nothing instead of wrapping.
        if (selected >= columns) {
            selected -= columns;
        }
    }

    static void moveDown() {
        // Moving down does nothing when the cell below would be past the last mnemonic.
        if (selected + columns < Opcodes.MNEMONICS.length) {
            selected += columns;
        }
    }

    static void moveLeft() {
        // Left and right wrap between the first and last mnemonic.
        selected = selected > 0 ? selected - 1 : Opcodes.MNEMONICS.length - 1;
    }

    static void moveRight() {
        selected = selected < Opcodes.MNEMONICS.length - 1 ? selected + 1 : 0;
    }

    /**
     * The selected mnemonic, followed by a space when the instruction takes operands; wide is
     * given as "wide&iinc", the one wide form the text holds.
     */
    static String getSelected() {
        String mnemonic = selected == 196 ? "wide&iinc" : Opcodes.MNEMONICS[selected];
        // Instructions without operands get no trailing space. Wide counts as 6 bytes, so it gets
        // one.
        return Opcodes.instructionLength(selected) == 1 ? mnemonic : mnemonic + " ";
    }

    /** Starts the next opening at the first mnemonic. */
    static void close() {
        selected = 0;
        topRow = 0;
    }
}
