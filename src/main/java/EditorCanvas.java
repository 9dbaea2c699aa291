/*
 * Full-screen text editor view for phone keypads. paint draws the TextBuffer's visible rows with a
 * line-number gutter, selection bands, a scrollbar, a bottom key bar, a red caret, one-frame
 * banners and the popup menu. keyPressed turns key codes into cursor moves, insertions, clipboard
 * work, searches and screen switches on the owning MenuController, then calls repaint. paint reads
 * the buffer's view state (topRow, rowInView, column, selection) and writes back its horizontal
 * shift, so cursor changes made in keyPressed show up on the next paint. Digit keys act either as
 * shortcuts in mode 2 or as multi-tap letter input in modes 0 and 1, where a repeated key replaces
 * the character it just inserted and a MultiTapTimer is restarted on each press.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "paper and keypad" part of the app. Renders a text buffer with line
 * numbers, a scrollbar, a virtual numeric keypad and applies keystrokes to
 * the {@link TextBuffer}.
 */
public final class EditorCanvas extends Canvas {
	/** 0=lower, 1=upper, 2=shortcut mode */
	private int inputMode = 2;

	/** Currently selected virtual key (0..8) and character index inside it */
	int selectedKey = -1;
	/**
	 * charIndex is the position inside the current key's label; -1 here and in selectedKey means
	 * no multi-tap cycle is open, and any non-digit key puts both back to -1.
	 */
	int charIndex = -1;

	/** Number of rows visible on the paper area (set in sizeChanged) */
	private static int visibleLines;

	/**
	 * Count shown once by the replace banner in paint, which sets it back to 0 right after
	 * drawing.
	 */
	int pendingReplaceCount = 0;
	/**
	 * Set when key 0 finds a jump instruction whose label line is absent; paint shows the offset
	 * banner for one frame and clears it.
	 */
	boolean faultFlag = false;

	private Font font;
	private String[] keyLabels;
	/**
	 * Nonzero while the popup menu is showing; keyPressed then sends every key to menu navigation
	 * instead of editing.
	 */
	private int menuOpen = 0;
	/**
	 * Only one timer is kept; each multi-tap press interrupts the previous one and starts a new
	 * one.
	 */
	private MultiTapTimer multiTapTimer;

	MenuController owner;
	TextBuffer buffer;

	/** False while a selection is being marked with key 1 */
	private boolean numberMode = true;
	/**
	 * Counts events of key code -50 in shortcut mode; only even counts paste, so counts 0 and 2
	 * insert the clipboard while 1 and 3 do nothing.
	 */
	private int keyCounter = 0;

	public EditorCanvas(MenuController owner, String text) {
		this.owner = owner;

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		setKeyLabels(KeyTable.keys);

		// visibleLines is static, so the row count passed here is whatever an earlier canvas left
		// (0 if none); the sizeChanged call below overwrites buffer.viewportRows with this
		// screen's count.
		this.buffer = new TextBuffer(text, visibleLines);
		sizeChanged(getWidth(), getHeight());
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Highlight the current row background (same as cursor row)
		g.setColor(0xd8ebf5);
		// rowInView is the cursor row relative to topRow, so this band and the caret line drawn
		// later sit on the same screen row.
		g.fillRect(0, buffer.rowInView * font.getHeight(), getWidth(),
				font.getHeight() + 1);

		g.setFont(font);

		// The gutter is as wide as the decimal line count plus 12 pixels, e.g. 120 lines reserve
		// the width of "120" + 12.
		int gutterWidth = font.stringWidth((new Integer(buffer.lines.size()))
				.toString())
				+ 12;

		// a little horizontal scrolling to keep cursor in view
		if (font.substringWidth(buffer.lines.elementAt((buffer.currentRow()))
				.toString(), 0, buffer.column) > buffer.shift + getWidth()
				- gutterWidth - 12) {
			// The caret is pulled back to 12 pixels from the right edge: with width 240, gutter 30
			// and a 250-pixel prefix before the column, shift becomes 250 - 240 + 30 + 12 = 52 and
			// the caret lands at 250 + 30 - 52 = 228.
			buffer.shift = font.substringWidth(buffer.lines
					.elementAt((buffer.currentRow())).toString(), 0,
					buffer.column)
					- getWidth() + gutterWidth + 12;
		} else if (font.substringWidth(buffer.lines.elementAt(
				(buffer.currentRow())).toString(), 0, buffer.column) < buffer.shift) {
			// Caret scrolled off the left side: shift is set so the caret sits exactly at the
			// gutter edge.
			buffer.shift = font.substringWidth(buffer.lines
					.elementAt((buffer.currentRow())).toString(), 0,
					buffer.column);
		}

		// ---- selection highlight ----
		if (buffer.selecting) {
			// The rectangles below step from selStartRow to selEndRow and take the single-row
			// width as selEndColumn minus selStartColumn, so normalizeSelection runs first on
			// every paint.
			buffer.normalizeSelection();
			g.setColor(0xb0c5e3);

			if (buffer.selStartRow == buffer.selEndRow) {
				int x0 = font.substringWidth((buffer.lines
						.elementAt(buffer.selStartRow)).toString(), 0,
						buffer.selStartColumn)
						+ gutterWidth - buffer.shift;
				int w = font.substringWidth((buffer.lines
						.elementAt(buffer.selStartRow)).toString(),
						buffer.selStartColumn, buffer.selEndColumn
								- buffer.selStartColumn);
				int y = (buffer.selStartRow - buffer.topRow) * font.getHeight();
				g.fillRect(x0, y, w, font.getHeight());
			} else {
				// Multi-row selections are clipped to the view: the loop starts at the first
				// visible row and stops before topRow + visibleLines; the first row is filled from
				// its start column to line end, the last from the gutter to its end column, and
				// rows between in full.
				int start = buffer.selStartRow >= buffer.topRow ? buffer.selStartRow
						: buffer.topRow;
				for (int line = start; line <= buffer.selEndRow
						&& line < buffer.topRow + visibleLines; line++) {
					if (line == buffer.selStartRow) {
						int x0 = font.substringWidth((buffer.lines
								.elementAt(buffer.selStartRow)).toString(), 0,
								buffer.selStartColumn)
								+ gutterWidth - buffer.shift;
						int y = (buffer.selStartRow - buffer.topRow)
								* font.getHeight();
						int w = font.stringWidth((buffer.lines
								.elementAt(buffer.selStartRow)).toString()
								.substring(buffer.selStartColumn));
						g.fillRect(x0, y, w, font.getHeight());
					} else if (line == buffer.selEndRow) {
						int x0 = gutterWidth - buffer.shift;
						int y = (buffer.selEndRow - buffer.topRow)
								* font.getHeight();
						int w = font.substringWidth(
								(buffer.lines.elementAt(buffer.selEndRow))
										.toString(), 0, buffer.selEndColumn);
						g.fillRect(x0, y, w, font.getHeight());
					} else {
						int x0 = gutterWidth - buffer.shift;
						int y = (line - buffer.topRow) * font.getHeight();
						int w = font.stringWidth((buffer.lines
								.elementAt(line)).toString());
						g.fillRect(x0, y, w, font.getHeight());
					}
				}
			}
		}

		// ---- text ----
		g.setColor(0x000000);
		// Draws at most visibleLines rows from topRow and stops early at the end of the buffer;
		// text is offset by shift, so it is painted before the gutter, whose fill then hides
		// anything scrolled under it.
		for (int i = 0; buffer.lines.size() > i + buffer.topRow
				&& i < visibleLines; i++) {
			String line = buffer.lines.elementAt((i + buffer.topRow))
					.toString();
			g.drawString(line, gutterWidth - buffer.shift + 1, i * font.getHeight() + 1,
					Graphics.TOP | Graphics.LEFT);
		}

		// ---- line-number gutter ----
		g.setColor(0xe0e0e0);
		g.fillRect(0, 0, gutterWidth, getHeight());
		g.setColor(0x000000);
		for (int i = 0; buffer.lines.size() > i + buffer.topRow
				&& i < visibleLines; i++) {
			// With trackOffsets the gutter shows the buffer's lineOffsets entry for the row;
			// otherwise rows are numbered from 0.
			String num = (buffer.trackOffsets ? "" + buffer.lineOffsets[i
					+ buffer.topRow]
					: new Integer(i + buffer.topRow).toString())
					+ " ";
			// Numbers are right-aligned against the gutter edge.
			g.drawString(num, gutterWidth, i * font.getHeight() + 1, Graphics.TOP | Graphics.RIGHT);
		}

		// ---- scrollbar ----
		int paperBottom = getHeight() - font.getHeight();
		// The bar is drawn only when the buffer has more rows than fit, which also keeps the
		// thumbY divisor positive.
		if (buffer.lines.size() > visibleLines) {
			g.setColor(0xc8c8c8);
			g.fillRect(getWidth() - 3, 0, 3, paperBottom);
			g.setColor(0x000000);
			// Thumb height is about paperBottom * visibleLines / size: with paperBottom 300, 100
			// lines and 19 visible, 300 - 300*81/100 = 57; thumbY then runs from 0 at topRow 0 to
			// 243 at topRow 81, touching the bottom.
			int thumbHeight = paperBottom - paperBottom
					* (buffer.lines.size() - visibleLines) / buffer.lines.size();
			int thumbY = (paperBottom - thumbHeight) * buffer.topRow
					/ (buffer.lines.size() - visibleLines);
			g.fillRect(getWidth() - 3, thumbY, 3, thumbHeight);
		}

		// ---- key bar ----
		g.setColor(0x00aff0);
		g.fillRect(0, getHeight() - font.getHeight(), getWidth(),
				font.getHeight());
		g.setColor(0x000000);

		int screenBottom = getHeight();

		// The multi-tap view appears only in modes 0 and 1 while a key cycle is open; label index
		// inputMode*9 + selectedKey picks from entries 0..8 in mode 0 or 9..17 in mode 1.
		if (selectedKey >= 0 && inputMode != 2) {
			// multi-tap view: show the characters of the current key
			int x = 3;
			for (int i = 0; i < keyLabels[inputMode * 9 + selectedKey]
					.length(); i++) {
				g.drawString(keyLabels[inputMode * 9 + selectedKey].substring(
						i, i + 1), x, screenBottom, Graphics.BOTTOM | Graphics.LEFT);

				// Boxes the character at charIndex, the one the current cycle last inserted.
				if (charIndex == i) {
					g.drawRect(x - 3,
							screenBottom - font.getHeight(),
							font
									.stringWidth(keyLabels[inputMode * 9
											+ selectedKey].substring(i, i + 1))
									+ 6, font.getHeight() - 1);
				}
				x += font.stringWidth(keyLabels[inputMode * 9 + selectedKey]
						.substring(i, i + 1))
						+ 6;
			}
		} else {
			// status line
			String status = buffer.selecting ? owner.strings.get("25")
					: owner.strings.get("23") + ": "
							+ new Integer(buffer.currentRow()).toString()
							+ ";" + owner.strings.get("24") + ": "
							+ new Integer(buffer.column).toString();

			g.drawString(status, 1, screenBottom, Graphics.BOTTOM | Graphics.LEFT);

			String modeLabel = inputMode == 0 ? "abc"
					: inputMode == 1 ? "ABC" : "Nhanh";
			g.drawString(modeLabel, getWidth(), screenBottom, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// ---- caret ----
		g.setColor(0xff0000);
		int caretX = font.substringWidth((buffer.lines
				.elementAt((buffer.currentRow()))).toString(), 0, buffer.column)
				+ gutterWidth - buffer.shift;
		g.drawLine(caretX, buffer.rowInView * font.getHeight(),
				caretX,
				buffer.rowInView * font.getHeight() + font.getHeight());

		// ---- transient banners ----
		if (faultFlag) {
			// Each banner flag is reset as soon as it is drawn, so a banner lasts one frame; all
			// three share the same top-left spot, so a later one covers an earlier one in the same
			// frame.
			faultFlag = false;
			String banner = "Fault offset!";
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(banner) + 3,
					font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(banner, gutterWidth + 2, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (pendingReplaceCount > 0) {
			String banner = "Thay th"
					+ "\u00ea\u0301"
					+ ":"
					+ pendingReplaceCount
					+ "S\u00f4\u0301"
					+ " l\u00e2\u0300n";
			pendingReplaceCount = 0;
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(banner) + 3,
					font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(banner, gutterWidth + 2, 3, Graphics.TOP | Graphics.LEFT);
		}

		// searchFound false is the no-match signal left by key 0's search; setting it back to true
		// here limits the query banner to one frame.
		if (!owner.searchFound) {
			String banner = "Ti\u0300m ki\u00ea\u0301m:" + owner.app.searchForm.query;
			owner.searchFound = true;
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(banner) + 4,
					font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(banner, gutterWidth + 1, 3, Graphics.TOP | Graphics.LEFT);
		}

		if (menuOpen > 0) {
			// The popup is drawn last so it overlays text, bars and banners.
			PopupMenu.draw(g, font, getWidth(), getHeight());
		}
	}

	protected final void keyPressed(int keyCode) {
		// In menu mode, codes -1..-4 and digits 2, 4, 6, 8 move the highlight, fire or 5 inserts
		// the chosen entry and closes, star or 0 closes; any other key is ignored but still
		// repaints.
		if (menuOpen > 0) {
			// menu navigation
			switch (keyCode) {
			case -2:
			case KEY_NUM8:
				PopupMenu.moveDown();
				break;
			case -1:
			case KEY_NUM2:
				PopupMenu.moveUp();
				break;
			case -3:
			case KEY_NUM4:
				PopupMenu.moveLeft();
				break;
			case -4:
			case KEY_NUM6:
				PopupMenu.moveRight();
				break;
			case -5:
			case KEY_NUM5:
				buffer.insertText(PopupMenu.getSelected());
				PopupMenu.close();
				menuOpen = 0;
				break;
			case KEY_STAR:
			case KEY_NUM0:
				PopupMenu.close();
				menuOpen = 0;
				break;
			}
		} else {

			if (keyCode == -1) {
				buffer.moveCursor(1);
			} else if (keyCode == -3) {
				// Left at the very start of the buffer wraps to the end of the last line;
				// setCursor takes the column first, then the row.
				if (buffer.currentRow() == 0 && buffer.column == 0) {
					buffer.setCursor(buffer.lines
							.elementAt(buffer.lines.size() - 1).toString()
							.length(), buffer.lines.size() - 1);
				} else {
					buffer.moveCursor(0);
				}
			} else if (keyCode == -4) {
				// Right at the end of the last line wraps to the top of the buffer.
				if (buffer.currentRow() == buffer.lines.size() - 1
						&& buffer.column == buffer.lines
								.elementAt(buffer.lines.size() - 1).toString()
								.length()) {
					buffer.setCursor(0, 0);
				} else {
					buffer.moveCursor(2);
				}
			} else if (keyCode == -2) {
				buffer.moveCursor(3);
			} else if (keyCode == -7 || keyCode == 4) {
				owner.showScreen(0);
			} else if (keyCode == -5) {
				// fire inserts a newline
				if (buffer.column == buffer.lines
						.elementAt(buffer.currentRow()).toString().length()) {
					// at end of line: indent the next one
					buffer.insertText("\n  ");
				} else {
					buffer.insertText("\n");
				}
			} else if (keyCode == KEY_POUND)
			// # cycles the input mode
			{
				// Cycles 0 to 1 to 2 and back to 0, and drops the active search so key 0 returns
				// to label jumping.
				if (inputMode < 2) {
					inputMode++;
				} else {
					inputMode = 0;
				}
				owner.searchActive = false;
			} else if (keyCode == KEY_STAR) {
				menuOpen = 1; // open popup menu
			} else if (keyCode == KEY_NUM0) {
				// repeat the last search, or jump to the label named by the
				// current line's jump instruction
				if (owner.searchActive) {
					// The search runs from the row after the cursor to the end without wrapping,
					// ignoring case; a hit puts the cursor at column 0 and keeps searchActive,
					// while a miss leaves searchFound false so paint shows the query banner and
					// key 0 stops repeating the search.
					int start = buffer.currentRow() + 1;
					String query = owner.app.searchForm.query;
					owner.searchFound = false;
					owner.searchActive = false;
					for (int i = start; i < owner.editor.buffer.lines.size(); i++) {
						if (owner.editor.buffer.lines.elementAt(i).toString()
								.toLowerCase().indexOf(query.toLowerCase()) >= 0) {
							owner.searchFound = true;
							owner.searchActive = true;
							owner.editor.buffer.setCursor(0, i);
							break;
						}
					}
					owner.showScreen(-1);
				} else {
					// The trimmed line is split at its first space; if the first word is a jump
					// opcode, the rest plus ":" is searched top-down, e.g. operand "target" looks
					// for "target:", and the first line containing it gets the cursor. Containment
					// is enough, so "mytarget:" also matches; faultFlag stays set when nothing
					// matches.
					String line = buffer.lines.elementAt((buffer
							.currentRow())).toString().trim();
					int space = line.indexOf(' ');
					if (space >= 0) {
						int opcode = Opcodes.opcodeOf(line
								.substring(0, space));
						if (Opcodes.isJump(opcode)) {
							faultFlag = true;
							line = line.substring(space + 1);
							String needle = line + ":";
							for (int i = 0; i < buffer.lines.size(); i++) {
								if (buffer.lines.elementAt(i).toString().indexOf(
										needle) >= 0) {
									faultFlag = false;
									buffer.setCursor(0, i);
									break;
								}
							}
						}
					}
				}
			} else if (keyCode == -6) {
				owner.showScreen(8);
				owner.searchActive = false;
			} else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9
					|| keyCode == -50)
			{
				// Shortcut mode: 4 and 6 repeat moveCursor eleven times, 5, 7, 8 and 9 switch
				// screens, 1 marks and then copies a selection, 2 cuts, 3 and -50 paste.
				if (inputMode == 2) // shortcut mode
				{
					if (keyCode == KEY_NUM6) {
						for (int j = 0; j < 11; j++) {
							buffer.moveCursor(3);
						}

					} else if (keyCode == KEY_NUM4) {
						for (int j = 0; j < 11; j++) {
							buffer.moveCursor(1);
						}
					} else if (keyCode == KEY_NUM7) {
						owner.showScreen(7);
					} else if (keyCode == KEY_NUM8) {
						owner.showScreen(6);
					} else if (keyCode == KEY_NUM5) {
						owner.showScreen(4);
					} else if (keyCode == KEY_NUM9) {
						owner.showScreen(12);
					} else if (keyCode == KEY_NUM1) {
						// numberMode false means a selection is being marked; the second press
						// copies the marked text into owner.clipboard and ends selecting.
						if (numberMode) {
							numberMode = false;
							buffer.startSelection();
						} else {
							numberMode = true;
							owner.clipboard = buffer.getSelectedText();
							buffer.selecting = false;
						}
					} else if (keyCode == KEY_NUM2) {
						numberMode = true;
						owner.clipboard = buffer.cutSelection();
					} else if (keyCode == KEY_NUM3) {
						// Pasting is skipped while a selection is being marked.
						if (!buffer.selecting) {
							buffer.insertText(owner.clipboard);
						}
					} else if (keyCode == (-50)) {
						if (keyCounter++ % 2 == 0 && !buffer.selecting) {
							buffer.insertText(owner.clipboard);
						}
					}

				} else if (keyCode != -50) // multi-tap mode
				{
					// The same key again advances charIndex, wrapping to 0 after the label's last
					// character, e.g. a three-character label gives 0, 1, 2, 0; backspace removes
					// the character the previous press inserted before the new one goes in. For
					// key 1, index 1 inserts a line break instead of a label character.
					if (selectedKey == keyCode - KEY_NUM1) {
						owner.searchActive = false;
						charIndex = charIndex < keyLabels[inputMode * 9
								+ selectedKey].length() - 1 ? charIndex + 1 : 0;
						buffer.backspace();
						if (keyCode == KEY_NUM1 && charIndex == 1) // line break
						{
							buffer.insertText("\n");
						} else {
							buffer.insertText(keyLabels[inputMode * 9
									+ selectedKey].substring(charIndex,
									charIndex + 1));
						}
					} else {
						// A different key opens a new cycle at index 0 and inserts that key's
						// first character without removing anything.
						selectedKey = keyCode - KEY_NUM1;
						charIndex = 0;

						if (keyCode == KEY_NUM1 && charIndex == 1) // line
																// break
						{
							buffer.insertText("\n");
						} else {
							buffer.insertText(keyLabels[inputMode * 9
									+ selectedKey].substring(charIndex,
									charIndex + 1));
						}
					}

					// start timer to cancel the selection (multi-tap timeout)

					if (multiTapTimer != null) {
						// Interrupting under the timer's lock cancels the pending timeout before a
						// fresh timer starts counting from this press.
						synchronized (multiTapTimer.lock) {
							multiTapTimer.interrupt();
						}
						multiTapTimer = null;
					}

					multiTapTimer = new MultiTapTimer(this);
					multiTapTimer.start();
				}
			} else if (keyCode == -1 || keyCode == -8 || keyCode == 8
					|| keyCode == 1 || keyCode == -10) {
				// Backspace codes also set numberMode, so the next key 1 in shortcut mode starts a
				// new selection rather than copying.
				numberMode = true;
				buffer.backspace();
			} else if (keyCode >= 32 && keyCode <= 48 || keyCode >= 57
					&& keyCode <= 126) {
				// Printable ASCII from full keyboards is inserted as typed; codes 48..57 never get
				// here because the digit branches above take them.
				buffer.insertText((char) keyCode + "");
			} else if (keyCode == 10) {
				buffer.insertText("\n");
			}

			// Any key outside the digit range, including -50 and the arrows, closes the multi-tap
			// cycle so the next digit starts a fresh character.
			if (keyCode < KEY_NUM0
					|| keyCode > KEY_NUM9) {
				// leave multi-tap when a non-digit key is pressed
				selectedKey = -1;
				charIndex = -1;
			}
		}

		repaint();
	}

	/** Replaces the buffer contents with the given text. */
	public final void setText(String text) {
		// Replaces all lines and recomputes line offsets; cursor, topRow and shift keep their old
		// values and no repaint is requested.
		buffer.lines = new Vector<>();
		String[] parts = StringUtil.split(text, "\n");
		for (int i = 0; i < parts.length; i++) {
			buffer.lines.addElement(parts[i]);
		}
		buffer.computeLineOffsets();
	}

	protected final void keyRepeated(int keyCode) {
		// A held key repeats the full press handling, so holding a digit in multi-tap mode cycles
		// its characters and holding -50 pastes on alternate repeats.
		keyPressed(keyCode);
	}

	private void setKeyLabels(String[] uppercase) {
		// Two blocks of 18 labels; lookups use inputMode*9 + key, which reaches indices 0..17.
		keyLabels = new String[18 * 2];
		for (int i = 0; i < 18; i++) {
			keyLabels[i] = KeyTable.keys[i];
			keyLabels[i + 18] = uppercase[i];
		}
	}

	protected final void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		setFullScreenMode(true);
		// One text row is kept for the key bar: a 320-pixel screen with a 16-pixel font gives
		// 320/16 - 1 = 19 rows.
		visibleLines = getHeight() / font.getHeight() - 1;
		buffer.viewportRows = visibleLines;
		// Places the cursor again at its current column and row once viewportRows holds the new
		// count.
		buffer.setCursor(buffer.column, buffer.currentRow());
	}
}
