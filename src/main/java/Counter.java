public final class Counter
{
  /**
   * The checksum starts at 1, not 0.
   */
  public int checksum = 1;
}
