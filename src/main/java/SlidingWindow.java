/**
 * Holds a 32768-byte history buffer with a write position and a fill count.
 */
final class SlidingWindow
{
  byte[] window = new byte[32768];
  int position = 0;
  int count = 0;
}
