public class IndexEntry extends ConstantRef
{
  IndexEntry(int tag)
  {
    // Only the tag is set; the entry carries no index data here.
    this.tag = tag;
  }
}
