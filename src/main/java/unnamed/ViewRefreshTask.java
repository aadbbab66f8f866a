/*
 * Passes the stored view to SdkLauncher.launchAppLovin, then calls SdkLauncher.launch only if
 * SdkLauncher.ready is set once that call returns.
 */
package unnamed;

import android.view.View;

public final class ViewRefreshTask implements Runnable {
	private View view = null;

	public ViewRefreshTask(View view) {
		this.view = view;
	}
	
	@Override
	public final void run() {
		SdkLauncher.launchAppLovin(this.view);
		if (SdkLauncher.ready) {
			SdkLauncher.launch();
		}
	}
}
