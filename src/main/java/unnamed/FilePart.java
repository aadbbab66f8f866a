package unnamed;

/**
 * One downloadable piece of a FileEntry: its URL, the alternate URL taken after a slow start, and
 * its length in bytes, negative until known.
 */
public final class FilePart {
  public String url;
  public String altUrl;
  public long length;

  public FilePart(String url, String altUrl, long length) {
    this.url = url;
    this.altUrl = altUrl;
    this.length = length;
  }
}
