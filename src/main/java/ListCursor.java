/*
 * Keeps a cursor over a Vector of lines seen through a window of visibleRows rows: the line is
 * topRow + relativeRow, and column is a character offset in it. move steps the cursor, setPosition
 * jumps and scrolls, and filterItems narrows items to lines named by String_Info entries,
 * recording their original positions in indices.
 */
import java.util.Vector;

public final class ListCursor
{
  public Vector items;
  public int column, relativeRow, anchor, topRow;
  int visibleRows;
  int[] indices;

  public ListCursor(Vector list, int visible)
  {
    visibleRows = visible;
    int count = list.size();
    indices = new int[count]; 

    items = list;
    for (int i = 0; i < count; i++)
      indices[i] = i;

    topRow = 0;
    anchor = 0;
    column = 0;
    relativeRow = 0;
  }

  /**
   * dir 0, 1, 2 and 3 are left, up, right and down; left at column 0 goes to the previous line's
   * end, right at a line's end goes to column 0 of the next line, and vertical moves clamp column
   * to the new line's length.
   */
  public final void move(int dir)
  {
    switch (dir)
    {
      case 0:
        {
          if (column > 0)
          {
            column--;
            return;
          }
          else
          {
            if (getSelectedIndex() > 0)
            {
              column = items.elementAt(getSelectedIndex() - 1).toString().length();
            }
          }
        }
        // falls through: moving left past the line start goes up a row

      case 1:
        if (getSelectedIndex() > 0)
        {
          relativeRow--;
          if (relativeRow < 0 && topRow > 0)
          {
            relativeRow = 0;
            topRow--;
          }

          if (column > items.elementAt(getSelectedIndex()).toString().length())
          {
            column = items.elementAt(getSelectedIndex()).toString().length();
            return;
          }
        }
        break;

      case 2:
        if (column < items.elementAt(getSelectedIndex()).toString().length())
        {
          column++;
          return;
        }
        else
          if (items.size() > getSelectedIndex() + 1 && getSelectedIndex() < items.size())
          {
            column = 0;
          }
        // falls through: moving right past the line end goes down a row

      case 3:
        if (getSelectedIndex() < items.size() - 1)
        {
          relativeRow++;
          if (relativeRow == visibleRows)
          {
            relativeRow = visibleRows - 1;
            topRow++;
          }

          if (column > items.elementAt(getSelectedIndex()).toString().length())
          {
            column = items.elementAt(getSelectedIndex()).toString().length();
          }
        }
        break;
    }
  }

  public final void setPosition(int absRow, int col)
  {
    column = col;
    if (absRow < topRow)
    {
      relativeRow = 0;
      topRow = absRow;
    }
    else if (absRow > topRow + visibleRows - 1)
    {
      relativeRow = visibleRows - 1;
      topRow = absRow - visibleRows + 1;
    }
    else
    {
      relativeRow = absRow - topRow;
    }
  }

  public final int getSelectedIndex()
  {
    return relativeRow + topRow;
  }

  // Keeps only the items referenced by "String_Info:...=index" lines
  public final void filterItems()
  {
    // Returns to the top first, since the filtered list may be shorter than the current position.
    setPosition(0, 0);

    int len = items.size();
    Vector newItems = new Vector();
    IntBuilder newIndices = new IntBuilder(256);
    for (int i = 0; i < len; i++)
    {
      String s = items.elementAt(i).toString();
      if (s.startsWith("String_Info:"))
      {
        int start = s.indexOf("=");
        // The text after the first '=' must parse as an index into items, or parseInt throws;
        // "String_Info:x=5" keeps items[5] and records 5.
        int index = Integer.parseInt(s.substring((start + 1)));
        newItems.addElement(items.elementAt(index));
        newIndices.append(index);
      }
    }

    // When nothing matches, items and indices keep their old contents.
    if (newItems.size() > 0)
    {
      items = newItems;
      indices = newIndices.toArray();
    }
  }
}
