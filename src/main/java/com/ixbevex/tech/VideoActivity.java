/*
 * Plays a video in a VideoView with standard media controls. It reads the URI from the "VideoName"
 * intent extra and the full-screen choice from the "Fullscreen" extra. The activity finishes when
 * playback completes or the back key is pressed. The static queue methods post a launcher onto the
 * given activity's UI thread and ignore a null activity.
 */
package com.ixbevex.tech;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import unnamed.FullscreenVideoLauncher;
import unnamed.VideoLauncher;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {

    private MediaController mediaController;
    private VideoView videoView;

    public static void queueStart(Activity activity, String name) {
        if (activity != null) {
            activity.runOnUiThread(new VideoLauncher(activity, name));
        }
    }

    public static void queueStartFullscreen(Activity activity, String name) {
        if (activity != null) {
            activity.runOnUiThread(new FullscreenVideoLauncher(activity, name));
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped before finishing so the video does not keep running while the
        // activity closes.
        videoView.stopPlayback();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Without extras there is no video to play, so the activity finishes at once.
        // super.onCreate is still called in both branches, as every Activity must.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            super.onCreate(savedInstanceState);

            // Window features have to be requested before setContentView is called below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Check to see if we will be fullscreen
            if (extras.getBoolean("Fullscreen", false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams currentLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setGravity(Gravity.CENTER);
            mediaController = new MediaController(this);
            videoView = new VideoView(this);
            videoView.setMediaController(mediaController);
            videoView.setOnCompletionListener(this);
            linearLayout.addView(videoView);
            setContentView(linearLayout, currentLayout);
            Uri uri = Uri.parse(extras.getString("VideoName"));
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            // requestFocus lets the video view receive key events, and start begins playback as
            // soon as the URI is set.
            videoView.start();
        }
        else {
            super.onCreate(savedInstanceState);
            finish();
        }
    }
}
