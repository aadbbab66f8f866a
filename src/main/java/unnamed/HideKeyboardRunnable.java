package unnamed;

import com.ixbevex.tech.app.MainActivity;

/**
 * Dismisses the keyboard input as its done action does.
 */
public final class HideKeyboardRunnable implements Runnable {
    private final MainActivity activity;

    public HideKeyboardRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.keyboardInput.dismissInput(false);
    }
}
