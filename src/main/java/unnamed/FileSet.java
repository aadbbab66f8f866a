/*
 * Groups a version string with its plain file entries and its archive entries.
 */
package unnamed;

import java.util.ArrayList;

public final class FileSet {
  public String version;

  public ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

  public ArrayList<LocatedFileEntry> archives = new ArrayList<LocatedFileEntry>();
}
