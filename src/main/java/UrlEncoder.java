import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes a query value as UTF-8: letters, digits and "-_.*" stay, a space becomes "+",
 * every other byte becomes %XX.
 */
public final class UrlEncoder
{
  static String encode(String s)
  {
    byte[] bytes;
    try
    {
      bytes = s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Falls back to the platform charset, so non-ASCII text may then encode differently.
      bytes = s.getBytes();
    }
    // Room for the worst case, where every byte becomes three characters.
    StringBuffer out = new StringBuffer(bytes.length * 3);
    for (int i = 0; i < bytes.length; i++)
    {
      // Masked to 0 to 255 so that bytes above 0x7F are not negative. Example: 0xC3 gives "%C3".
      int b = bytes[i] & 0xff;
      if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9'
          || b == '-' || b == '_' || b == '.' || b == '*')
        out.append((char) b);
      else if (b == ' ')
        out.append('+');
      else
        out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
    }
    return out.toString();
  }
}
