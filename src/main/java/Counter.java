public final class Counter
{
  /**
   * The count starts at 1, not 0.
   */
  public int count = 1;
}
