/*
 * Sends the video name and a full-screen flag to VideoActivity as the intent extras VideoName and
 * Fullscreen. The public constructor always passes false, and the package-private one lets
 * FullscreenVideoLauncher pass true.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.ixbevex.tech.VideoActivity;

/**
 * Starts VideoActivity with the video's URI, in a window with its status bar.
 */
public class VideoLauncher implements Runnable {
    private final Activity activity;
    private final String name;
    private final boolean fullscreen;

    public VideoLauncher(Activity activity, String name) {
        this(activity, name, false);
    }

    VideoLauncher(Activity activity, String name, boolean fullscreen) {
        this.activity = activity;
        this.name = name;
        this.fullscreen = fullscreen;
    }

    /**
     * run is final, so subclasses change only the flag they give the constructor.
     */
    @Override
    public final void run() {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("VideoName", name);
        intent.putExtra("Fullscreen", fullscreen);
        activity.startActivity(intent);
    }
}
