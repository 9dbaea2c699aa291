import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
   * Replaces every non-overlapping match from left to right. Any null argument gives null; an
   * empty target changes nothing.
   */
  public static String replace(String str, String target, String replacement)
  {
    if ((str == null) || (target == null) || (replacement == null))
      return null;
    StringBuffer res = new StringBuffer();
    int pos;
    while (target.length() > 0 && (pos = str.indexOf(target)) != -1)
    {
      res.append(str.substring(0, pos));
      res.append(replacement);

      str = str.substring(pos + target.length());
    }
    res.append(str);
    return res.toString();
  }

  public static String removeCharAt(String str, int index)
  {
    return str.substring(0, index) + str.substring(index + 1);
  }

  /**
   * The first position of value in arr, or -1.
   */
  public static int indexOf(int[] arr, int value)
  {
    for (int i = 0; i < arr.length; i++)
      if (arr[i] == value)
        return i;
    return -1;
  }

  /**
   * True when the stream's bytes hold text as a class file stores it in a Utf8 constant.
   */
  public static boolean containsText(DataInputStream in, String text) throws IOException
  {
    ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
    new DataOutputStream(textBytes).writeUTF(text);
    byte[] needle = textBytes.toByteArray();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1)
      all.write(buf, 0, n);
    byte[] hay = all.toByteArray();
    // needle[0..1] is writeUTF's length prefix; the text starts at needle[2].
    search:
    for (int i = 0; i + needle.length - 2 <= hay.length; i++)
    {
      for (int k = 2; k < needle.length; k++)
        if (hay[i + k - 2] != needle[k])
          continue search;
      return true;
    }
    return false;
  }
}
