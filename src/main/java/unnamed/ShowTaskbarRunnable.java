package unnamed;

import android.view.Window;
import android.view.WindowManager;

import com.ixbevex.tech.app.MainActivity;

/**
 * Shows the status bar by leaving full screen, or hides it by going full screen.
 */
public final class ShowTaskbarRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean visible;

    public ShowTaskbarRunnable(MainActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run() {
        Window window = activity.getWindow();
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
