/**
 * A field reference to add to the pool: owner class, name and descriptor.
 */
public final class FieldSpec
{
  /**
   * The descriptor is turned into text only when the reference is added to the pool.
   */
  Utf8Key descriptor;
  String name;
  Utf8Key owner;

  public FieldSpec(Utf8Key descriptor, String name, Utf8Key owner)
  {
    this.descriptor = descriptor;
    this.name = name;
    this.owner = owner;
  }
}
