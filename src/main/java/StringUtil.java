import java.util.Vector;

public final class StringUtil
{
  /**
   * Empty fields are kept, so "a,,b" on "," gives ["a","","b"] and a trailing separator gives a
   * trailing "". A null or empty separator returns the whole string as one element.
   */
  public static String[] split(String str, String sep)
  {
    if (str == null)
      return null;
    if (str.equals("") || sep == null || sep.length() == 0)
      return new String[]{str};
    Vector vec = new Vector();
    int off = 0;
    for (int pos = str.indexOf(sep, 0); pos != -1; pos = str.indexOf(sep, off))
    {
      vec.addElement(str.substring(off, pos));
      off = pos + sep.length();
    }
    vec.addElement(str.substring(off));
    String[] result = new String[vec.size()];
    vec.copyInto(result);
    return result;
  }

  /**
   * Replaces every non-overlapping match from left to right. Any null argument gives null.
   */
  public static String replace(String str, String target, String replacement)
  {
    if ((str == null) || (target == null) || (replacement == null))
      return null;
    StringBuffer res = new StringBuffer();
    int pos;
    while ((pos = str.indexOf(target)) != -1)
    {
      res.append(str.substring(0, pos));
      res.append(replacement);

      str = str.substring(pos + target.length());
    }
    res.append(str);
    return res.toString();
  }
}
