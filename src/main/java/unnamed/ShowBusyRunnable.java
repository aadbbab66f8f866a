/*
 * Keeps the message until run, then shows the activity's busy dialog with it. HideBusyRunnable
 * takes the dialog down.
 */
package unnamed;

import com.ixbevex.tech.app.MainActivity;

public final class ShowBusyRunnable implements Runnable {
    private final MainActivity activity;
    private final String message;

    public ShowBusyRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showBusyDialog(message);
    }
}
