public final class Utf8Key
{
  String text = "";
  boolean nameOnly = false;
  /**
   * nameOnly is false unless given here.
   */
  public Utf8Key(String text,boolean nameOnly){
    this.text = text;
    this.nameOnly = nameOnly;
  }
  public Utf8Key(String text){
    this(text,false);
  }
}
