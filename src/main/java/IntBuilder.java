/**
 * A growing list of ints, like a StringBuffer for int values.
 */
public final class IntBuilder
{
  private int[] values;
  private int count;

  public IntBuilder(int capacity)
  {
    values = new int[capacity];
  }

  public final void append(int value)
  {
    if (count == values.length)
    {
      // count * 2 + 1 lets a zero capacity grow: 0 becomes 1, 4 becomes 9.
      int[] grown = new int[count * 2 + 1];
      System.arraycopy(values, 0, grown, 0, count);
      values = grown;
    }
    values[count++] = value;
  }

  /** A new array of exactly the appended values. */
  public final int[] toArray()
  {
    int[] result = new int[count];
    System.arraycopy(values, 0, result, 0, count);
    return result;
  }
}
