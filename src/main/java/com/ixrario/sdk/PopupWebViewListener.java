/*
 * Callbacks a WebView page drives through PopupWebViewJavaScriptHelper, which forwards each call
 * unchanged to answer queries and act on commands.
 */
package com.ixrario.sdk;

public interface PopupWebViewListener {
    String getImpressionId();
    String getOpportunityId();
    void finishWebView(String redirectUrl);
    void cancelWebView(String redirectUrl);
    void setFinished(boolean state);
    String getUserId();
    void setCanDismiss(boolean state);
    void playVideo(String url, boolean autoPlay, boolean muted, boolean showControls, boolean allowSkip, boolean loop);
}
