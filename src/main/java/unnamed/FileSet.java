package unnamed;

import java.util.ArrayList;

/**
 * Raw lists, so element types are not enforced here.
 */
public final class FileSet {
  public String name;

  public ArrayList entries = new ArrayList();

  public ArrayList children = new ArrayList();
}
