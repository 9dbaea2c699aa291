/**
 * A verification type that is its tag alone.
 */
public class SimpleTypeInfo extends VerificationTypeInfo
{
  /**
   * Used for every tag but 7 and 8, and written as the tag byte alone.
   */
  SimpleTypeInfo(int tag)
  {
    this.tag = tag;
  }
}
