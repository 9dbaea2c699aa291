/**
 * An index entry that adds nothing to IndexEntry.
 */
public final class LongConstant2 extends IndexEntry
{
  LongConstant2(int index)
  {
    super(index);
  }
}
