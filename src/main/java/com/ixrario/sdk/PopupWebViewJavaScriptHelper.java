/*
 * Lets JavaScript in a WebView reach a PopupWebViewListener: every public method is annotated for
 * the JavaScript interface and passes its arguments unchanged to the listener set by the
 * constructor, returning the listener's value where there is one.
 */
package com.ixrario.sdk;

import android.webkit.JavascriptInterface;

/** Instances of this class are exposed to javascript code.
 * [JavascriptInterface]
 * public -> methods accessible from javascript side
 */
public class PopupWebViewJavaScriptHelper {

    /**
     * Receives every forwarded call; if it is null, each bridge method throws NullPointerException
     * when the page calls it.
     */
    PopupWebViewListener listener;

    PopupWebViewJavaScriptHelper(PopupWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Android runs JavaScript-interface calls on a WebView thread rather than the UI thread, so
     * listener code that touches views must post its work to the main thread.
     */
    @JavascriptInterface
    public void cancelWebView(String redirectUrl) {
        listener.cancelWebView(redirectUrl);
    }

    @JavascriptInterface
    public void finishWebView(String redirectUrl) {
        listener.finishWebView(redirectUrl);
    }

    @JavascriptInterface
    public void setFinished(boolean state) {
        listener.setFinished(state);
    }

    @JavascriptInterface
    public String getImpressionId() {
        return listener.getImpressionId();
    }

    @JavascriptInterface
    public String getOpportunityId() {
        return listener.getOpportunityId();
    }

    @JavascriptInterface
    public String getUserId() {
        return listener.getUserId();
    }

    @JavascriptInterface
    public void setCanDismiss(boolean state) {
        listener.setCanDismiss(state);
    }

    @JavascriptInterface
    public void playVideo(String videoUrl, boolean autoplay, boolean muted, boolean showControls, boolean allowSkip, boolean repeat) {
        listener.playVideo(videoUrl, autoplay, muted, showControls, allowSkip, repeat);
    }
}
