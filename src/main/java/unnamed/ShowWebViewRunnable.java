/*
 * Builds a new overlay on every run and never removes one that is already shown.
 */
package unnamed;

import android.view.ViewGroup;

import com.ixbevex.tech.app.MainActivity;

/**
 * Puts a web overlay over the activity's content and loads the URL in it.
 */
public final class ShowWebViewRunnable implements Runnable {
    private final MainActivity activity;
    private final String url;
    private final String successURLPart;

    public ShowWebViewRunnable(MainActivity activity, String url, String successURLPart) {
        this.activity = activity;
        this.url = url;
        this.successURLPart = successURLPart;
    }

    @Override
    public void run() {
        Overlay overlay = new Overlay(activity, successURLPart);
        // addContentView places the overlay above the existing content, filling the window.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Overlay's close clears this field only while it still points to that overlay, so a later
        // run replaces the reference.
        activity.overlayView = overlay;
        overlay.webView.loadUrl(url);
    }
}
