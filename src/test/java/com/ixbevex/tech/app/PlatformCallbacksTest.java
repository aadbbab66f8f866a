/*
 * Checks the callbacks the native engine makes into the game activity. These cover notification
 * dialogs and toasts, a busy indicator, a web overlay, the platform keyboard, taskbar visibility
 * and running code on the main thread. Setup starts the game with a valid licence and adds a
 * listener that records every keyboard input event. Each engine call goes through fromEngine. It
 * runs the call on a new thread, waits for it, then idles the main looper so any UI work the call
 * posted has run before the assertions.
 */
package com.ixbevex.tech.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.mxoffroad;
import com.ixbevex.tech.AndroidKeyboardInput;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.KeyboardInputEvent;
import unnamed.KeyboardInputListener;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallbacksTest {
    private mxoffroad game;
    private final List<KeyboardInputEvent> typed = new ArrayList<KeyboardInputEvent>();

    @Before
    public void startGame() {
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        game = Robolectric.buildActivity(mxoffroad.class).setup().get();
        game.keyboardInput.listeners.add(new KeyboardInputListener() {
            @Override
            public void onKeyboardInput(KeyboardInputEvent event) {
                typed.add(event);
            }
        });
    }

    /** Calls as the engine does, from its own thread, then lets the main thread run. */
    private static void fromEngine(Runnable call) throws Exception {
        FutureTask<Void> engine = new FutureTask<Void>(call, null);
        new Thread(engine).start();
        // get() rethrows any failure from the engine thread inside an ExecutionException, so an
        // assertion made inside the call still fails the test.
        engine.get();
        // Work the call posts to the main thread has not run yet when get() returns; idling the
        // looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activeNotificationShowsADialogWithTitleAndMessage() throws Exception {
        // An active notification returns 0 and shows a dialog with the given title and message.
        fromEngine(() -> assertEquals(0, game.displayActiveNotificationToUser("Race over", "You finished 2nd")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Race over", shadowOf(dialog).getTitle().toString());
        assertEquals("You finished 2nd", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void passiveNotificationShowsAToast() throws Exception {
        fromEngine(() -> game.displayPassiveNotificationToUser("Saved", Toast.LENGTH_LONG));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void busyIndicatorShowsAndHides() throws Exception {
        fromEngine(() -> game.showBusyIndicator("Loading"));
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        assertEquals("Loading", shadowOf(busy).getMessage().toString());

        fromEngine(() -> game.hideBusyIndicator());
        assertFalse(busy.isShowing());
        // Hiding dismisses the dialog, so its decor view is detached as well as hidden.
        assertFalse(busy.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void webOverlayDropsTheBusyIndicatorAndClosesOnTheSuccessPage() throws Exception {
        // Opens the given page in the game's overlay; the second argument is the path that marks
        // success.
        fromEngine(() -> game.showWebView("https://shop.example/buy", "/done"));
        WebView web = game.overlayView.webView;
        assertEquals("https://shop.example/buy", shadowOf(web).getLastLoadedUrl());
        assertSame(game.overlayView, web.getParent());
        assertTrue(game.overlayView.isShown());

        fromEngine(() -> game.showBusyIndicator("Loading"));
        // While the overlay is up, a busy indicator request shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A finished page without the success path keeps the overlay. One whose path is the
        // success path, even with a query, removes the overlay from its parent and clears
        // overlayView.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/step2");
        assertTrue(game.overlayView.isShown());
        Object overlay = game.overlayView;
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/done?order=7");
        assertNull(game.overlayView);
        assertNull(((android.view.View) overlay).getParent());
    }

    @Test
    public void keyboardShowsTheInitialTextAndItsDoneActionReportsTheTypedText() throws Exception {
        AndroidKeyboardInput input = game.keyboardInput;
        fromEngine(() -> game.showPlatformKeyboard("Rider", "Your name"));
        // The edit text is attached to the keyboard layout, filled with the initial text and hint,
        // and the soft keyboard is shown.
        assertSame(input.layout, input.editText.getParent());
        assertEquals("Rider", input.editText.getText().toString());
        assertEquals("Your name", input.editText.getHint().toString());
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        input.editText.setText("Rider 2");
        // The done action removes the edit text and hides the soft keyboard. It reports one event
        // with the typed text and backPressed false.
        input.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(input.editText.getParent());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(1, typed.size());
        assertEquals("Rider 2", typed.get(0).text);
        assertFalse(typed.get(0).backPressed);
    }

    @Test
    public void keyboardIsDismissedByBackWithItsFlagAndByTheEngine() throws Exception {
        AndroidKeyboardInput input = game.keyboardInput;
        fromEngine(() -> game.showPlatformKeyboard("Rider", "Your name"));
        // Back removes the keyboard and reports an event with backPressed true.
        input.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(input.editText.getParent());
        assertTrue(typed.get(0).backPressed);

        fromEngine(() -> game.showPlatformKeyboard("Again", "Your name"));
        // Hiding from the engine reports the current text, with backPressed false.
        fromEngine(() -> game.hidePlatformKeyboard());
        assertNull(input.editText.getParent());
        assertEquals("Again", typed.get(1).text);
        assertFalse(typed.get(1).backPressed);
    }

    @Test
    public void taskbarIsHiddenAndShownAgain() throws Exception {
        // Hiding the taskbar sets FLAG_FULLSCREEN on the window, and showing it clears the flag.
        fromEngine(() -> game.showTaskbar(false));
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        fromEngine(() -> game.showTaskbar(true));
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void runOnMainThreadRunsTheRunnableOnTheMainThread() throws Exception {
        final List<Looper> ranOn = new ArrayList<Looper>();
        // runOnMainThread returns true at once. The runnable runs exactly once, on the main
        // looper, when fromEngine idles it.
        fromEngine(() -> assertTrue(game.runOnMainThread(() -> ranOn.add(Looper.myLooper()))));
        assertEquals(1, ranOn.size());
        assertSame(Looper.getMainLooper(), ranOn.get(0));
    }
}
