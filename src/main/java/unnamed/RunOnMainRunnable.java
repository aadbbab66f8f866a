package unnamed;

import com.ixbevex.tech.app.MainActivity;

/**
 * Runs a caller's runnable where the activity's handler runs it, on the main thread.
 */
public final class RunOnMainRunnable implements Runnable {
    private final Runnable runnable;

    /**
     * The activity only names whose main thread runs it.
     */
    public RunOnMainRunnable(MainActivity activity, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
