/*
 * A labelled file made of FilePart pieces, with a total size summed over them.
 */
package unnamed;

import java.util.ArrayList;

public class FileEntry {
  public ArrayList<FilePart> parts = new ArrayList<FilePart>();
  public String label;

  /**
   * A null url leaves parts empty.
   */
  public FileEntry(String url, String altUrl, String label, long size) {
    if (url != null) {
      parts.add(new FilePart(url, altUrl, size));
    }
    this.label = label;
  }

  public final long getTotalSize() {
    long result = 0;
    for (FilePart filePart : parts) {
      // Parts with zero or negative length are left out, so an entry whose sizes are all unset
      // reports 0.
      if (filePart.length > 0) {
        result += filePart.length;
      }
    }

    return result;
  }
}
