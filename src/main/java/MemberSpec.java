/**
 * Splits a method token "owner/name(params)return", e.g. "java/io/PrintStream/println(I)V" gives
 * owner "java/io/PrintStream", name "println", params "I" and return type "V".
 */
public final class MemberSpec
{
  String owner;
  String name;
  String params;
  String returnType;

  /**
   * The name starts after the last '/' before '(', so slashes in the parameter types do not count.
   */
  public MemberSpec(String token)
  {
    int open = token.indexOf('(');
    int close = token.indexOf(')', open);
    // The search runs back from '(': "a/B/m(La/C;)V" gives slash 3, owner "a/B" and name "m", and
    // the '/' in "La/C;" is ignored. A token without '(' or '/' makes substring throw.
    int slash = token.lastIndexOf('/', open);
    this.owner = token.substring(0, slash);
    this.name = token.substring(slash + 1, open);
    this.params = token.substring(open + 1, close);
    this.returnType = token.substring(close + 1);
  }
}
