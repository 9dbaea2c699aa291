/**
 * An index entry that adds nothing to IndexEntry.
 */
public final class IntConstant extends IndexEntry
{
  IntConstant(int index)
  {
    super(index);
  }
}
