package unnamed;

/**
 * A FileEntry plus an offset, stored as given without checks.
 */
public final class LocatedFileEntry extends FileEntry {
  public long offset;

  public LocatedFileEntry(String sha1, String name, String sha256, long size, long offset) {
    super(sha1, name, sha256, size);
    this.offset = offset;
  }
}
