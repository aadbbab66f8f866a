/*
 * Holds a title and a message until run, then builds the dialog on the activity. Run it on the
 * main thread, as Android requires for dialogs.
 */
package unnamed;

import android.app.AlertDialog;

import com.ixbevex.tech.app.MainActivity;

/**
 * Shows a dialog with the title and message, closed by its OK button.
 */
public final class ActiveNotificationRunnable implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final String message;

    public ActiveNotificationRunnable(MainActivity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Each run builds and shows a separate dialog, so two runs show two dialogs.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
