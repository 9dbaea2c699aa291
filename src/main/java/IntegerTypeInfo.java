/**
 * The Integer verification type, which adds nothing to SimpleTypeInfo.
 */
public final class IntegerTypeInfo extends SimpleTypeInfo
{
  /**
   * The tag is passed to SimpleTypeInfo unchanged.
   */
  IntegerTypeInfo(int tag)
  {
    super(tag);
  }
}
