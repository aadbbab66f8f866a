package unnamed;

import android.app.Activity;

/**
 * Starts VideoActivity with the video's URI, full screen.
 */
public final class FullscreenVideoLauncher extends VideoLauncher {
    public FullscreenVideoLauncher(Activity activity, String name) {
        super(activity, name, true);
    }
}
