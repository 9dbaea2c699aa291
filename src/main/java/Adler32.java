/**
 * Holds a running Adler-32 value in a single public field.
 */
public final class Adler32
{
  /**
   * The Adler-32 checksum of the output so far; it starts at 1, not 0.
   */
  public int checksum = 1;
}
