/**
 * A method reference to add to the pool. An owner key made with isInterface true names an
 * interface.
 */
public final class MethodSpec
{
  Utf8Key owner;
  String name;
  String descriptor;

  /**
   * The descriptor is "(" + the argument types in order + ")" + the return type.
   */
  public MethodSpec(Utf8Key owner, Utf8Key returnType, String name, Utf8Key[] args)
  {
    this.owner = owner;
    this.name = name;
    // Example: args "I" and "Ljava/lang/String;" with return "V" give "(ILjava/lang/String;)V". An
    // empty args array gives "()V".
    StringBuffer sb = new StringBuffer("(");
    for (int i = 0; i < args.length; i++)
      sb.append(args[i].text);
    this.descriptor = sb.append(')').append(returnType.text).toString();
  }
}
