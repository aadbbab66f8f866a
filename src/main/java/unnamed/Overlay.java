package unnamed;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixbevex.tech.app.MainActivity;

/**
 * A web view over the activity's content. It closes itself once a page whose URL contains the
 * success part has loaded.
 */
public final class Overlay extends FrameLayout {
    private final MainActivity activity;
    public final WebView webView;

    public Overlay(MainActivity activity, final String successURLPart) {
        super(activity);
        this.activity = activity;
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url != null && url.contains(successURLPart)) {
                    close();
                }
            }
        });
        addView(webView);
    }

    private void close() {
        ((ViewGroup) getParent()).removeView(this);
        if (activity.overlayView == this) {
            activity.overlayView = null;
        }
    }
}
