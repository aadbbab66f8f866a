package unnamed;

import java.util.ArrayList;

public class FileEntry {
  public ArrayList<FilePart> parts = new ArrayList<FilePart>();
  public String label;

  /**
   * A null sha1 leaves parts empty. The label holds the sha256 argument.
   */
  public FileEntry(String sha1, String name, String sha256, long size) {
    if (sha1 != null) {
      parts.add(new FilePart(sha1, name, size));
    }
    label = sha256;
  }

  /**
   * Parts with zero or negative size are skipped, so sizes 10, -1 and 5 give 15, and an empty list
   * gives 0.
   */
  public final long getTotalSize() {
    long result = 0;
    for (FilePart filePart : (ArrayList<FilePart>)parts) {
      if (filePart.length > 0) {
        result += filePart.length;
      }
    }

    return result;
  }
}
