/*
 * Keeps the message and the length until run, then hands both unchanged to the activity's
 * showToast.
 */
package unnamed;

import com.ixbevex.tech.app.MainActivity;

/**
 * Shows the message as a toast; lengthMode is Toast's length.
 */
public final class PassiveNotificationRunnable implements Runnable {
    private final MainActivity activity;
    private final String message;
    private final int lengthMode;

    public PassiveNotificationRunnable(MainActivity activity, String message, int lengthMode) {
        this.activity = activity;
        this.message = message;
        this.lengthMode = lengthMode;
    }

    @Override
    public void run() {
        // lengthMode is not checked here and goes through exactly as given.
        activity.showToast(message, lengthMode);
    }
}
