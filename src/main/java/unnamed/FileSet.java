package unnamed;

import java.util.ArrayList;

public final class FileSet {
  public String name;

  public ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

  public ArrayList<LocatedFileEntry> children = new ArrayList<LocatedFileEntry>();
}
