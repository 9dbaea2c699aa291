public final class Utf8Key
{
  String text = "";
  boolean isInterface = false;
  /**
   * isInterface is false unless given here.
   */
  public Utf8Key(String text,boolean isInterface){
    this.text = text;
    this.isInterface = isInterface;
  }
  public Utf8Key(String text){
    this(text,false);
  }
}
