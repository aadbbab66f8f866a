package unnamed;

/**
 * A FileEntry of an archive plus its uncompressed size, stored as given without checks.
 */
public final class LocatedFileEntry extends FileEntry {
  public long uncompressedSize;

  public LocatedFileEntry(String url, String altUrl, String label, long size, long uncompressedSize) {
    super(url, altUrl, label, size);
    this.uncompressedSize = uncompressedSize;
  }
}
