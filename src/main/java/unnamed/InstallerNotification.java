/*
 * Serializable bundle of the installer layout, progress bar and status view resource ids plus an
 * install path.
 */
package unnamed;

import com.ixbevex.mxoffroad.R;

import java.io.Serializable;

public final class InstallerNotification implements Serializable {
  public int layoutId = R.layout.mx_installer;

  public int progressBarId = R.id.mx_installer_progressBar;
  public int statusId = R.id.mx_installer_status;

  public String installPath;

  public InstallerNotification(String installPath) {
    this.installPath = installPath;
  }
}
