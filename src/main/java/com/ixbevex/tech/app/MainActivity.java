/*
 * Activity that serves as the platform callback target: request methods such as showBusyIndicator
 * or showPlatformKeyboard wrap their arguments in a runnable, post it to a Handler and return 0 at
 * once, so the UI work happens later on the handler's thread. The busy dialog state in busyShown
 * and busyDialog is changed only by the show and hide helpers, which guard against showing twice
 * or dismissing nothing. onCreate must run before createContentFrame, because the frame is handed
 * to keyboardInput.
 */
package com.ixbevex.tech.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixbevex.tech.AndroidKeyboardInput;

import unnamed.ActiveNotificationRunnable;
import unnamed.HideBusyRunnable;
import unnamed.HideKeyboardRunnable;
import unnamed.PassiveNotificationRunnable;
import unnamed.PlatformCallbacks;
import unnamed.PlatformEvent;
import unnamed.Overlay;
import unnamed.RunOnMainRunnable;
import unnamed.ShowBusyRunnable;
import unnamed.ShowKeyboardRunnable;
import unnamed.ShowTaskbarRunnable;
import unnamed.ShowWebViewRunnable;

public class MainActivity extends Activity implements PlatformCallbacks {

    /**
     * Created during construction, so it binds to the looper of the thread that builds the
     * activity, normally the main thread, and every posted runnable runs there.
     */
    protected Handler handler = new Handler();
    public Overlay overlayView = null;

    protected boolean busyShown;
    protected ProgressDialog busyDialog;

    public AndroidKeyboardInput keyboardInput = null;

    /**
     * Makes a frame the content view and the keyboard input's layout, so the game's views and the
     * edit field share it.
     */
    public FrameLayout createContentFrame() {
        FrameLayout frame = new FrameLayout(this);
        setContentView(frame);
        keyboardInput.layout = frame;
        return frame;
    }

    @Override
    public final void onPlatformEvent(PlatformEvent event) {
    }

    public void queueRunnable(Runnable runnable) {
    }

    public final void showBusyDialog(String message) {
        // The flag keeps a second call from stacking another dialog over the first.
        if (!busyShown) {
            // The title is empty, so only the message is shown.
            busyDialog = ProgressDialog.show(this, "", message);
            busyShown = true;
        }
    }

    public final void showToast(String message, int length) {
        Toast t = Toast.makeText(getApplicationContext(), message, length);
        // Centres the toast vertically with no offset.
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
    }

    public final boolean postToHandler(Runnable runnable) {
        // Handler.post returns false when the runnable could not be queued, for example while the
        // looper is quitting.
        return handler.post(runnable);
    }

    /**
     * The dialog is dismissed, not only hidden. The next show creates a new dialog rather than
     * reusing this one.
     */
    public final void hideBusyDialog() {
        if (busyShown) {
            busyDialog.dismiss();
            busyShown = false;
        }
    }

    public final boolean runOnMainThread(Runnable runnable) {
        return postToHandler(new RunOnMainRunnable(this, runnable));
    }

    public int displayActiveNotificationToUser(String title, String message) {
        postToHandler(new ActiveNotificationRunnable(this, title, message));
        return 0;
    }

    public int displayPassiveNotificationToUser(String message, int lengthMode) {
        postToHandler(new PassiveNotificationRunnable(this, message, lengthMode));
        return 0;
    }

    public int hideBusyIndicator() {
        postToHandler(new HideBusyRunnable(this));
        return 0;
    }

    public int hidePlatformKeyboard() {
        postToHandler(new HideKeyboardRunnable(this));
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyboardInput = new AndroidKeyboardInput(this);

        busyDialog = null;
        busyShown = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int showBusyIndicator(String message) {
        // While an overlay view is set, busy requests are dropped and nothing is posted.
        if (overlayView == null) {
            postToHandler(new ShowBusyRunnable(this, message));
        }
        return 0;
    }

    public int showPlatformKeyboard(String initialText, String title) {
        // The runnable takes the title before the initial text, the reverse of this method's
        // parameter order.
        postToHandler(new ShowKeyboardRunnable(this, title, initialText));
        return 0;
    }

    public void showTaskbar(boolean visible) {
        postToHandler(new ShowTaskbarRunnable(this, visible));
    }

    public int showWebView(String url, String successURLPart) {
        postToHandler(new ShowWebViewRunnable(this, url, successURLPart));
        return 0;
    }
}
