/**
 * The Long verification type, which adds nothing to SimpleTypeInfo.
 */
public final class LongTypeInfo extends SimpleTypeInfo
{
  LongTypeInfo(int tag)
  {
    // Only the tag is kept, and it is held by SimpleTypeInfo.
    super(tag);
  }
}
