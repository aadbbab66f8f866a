/*
 * Calls the activity's hideBusyDialog when run, the counterpart of ShowBusyRunnable.
 */
package unnamed;

import com.ixbevex.tech.app.MainActivity;

public final class HideBusyRunnable implements Runnable {
    private final MainActivity activity;

    public HideBusyRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideBusyDialog();
    }
}
