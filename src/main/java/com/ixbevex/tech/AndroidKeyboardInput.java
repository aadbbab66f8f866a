/*
 * Wraps a text field that collects keyboard input and reports it to listeners once input is
 * dismissed. dismissInput takes the field out of the layout, hides the soft keyboard, and sends
 * one event with the field's text and a back-key flag to every listener. The nested field sends
 * the back key, from three different key paths, to the same dismissInput while the handler is
 * active. The shared active flag keeps a dismissal from running twice, so later back-key events go
 * to the default handling.
 */
package com.ixbevex.tech;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Vector;

import unnamed.KeyboardEditorActionListener;
import unnamed.KeyboardInputEvent;
import unnamed.KeyboardInputListener;

public final class AndroidKeyboardInput {
    public boolean active;
    private final int inputLimit;
    public Context context;
    public FrameLayout layout;
    public Vector<KeyboardInputListener> listeners;

    public AndroidKeyboardInput(Context context) {
        inputLimit = 90;
        this.context = context;
        active = false;
        listeners = new Vector<KeyboardInputListener>();
        // The field keeps a reference back to this handler so its key overrides can read active
        // and call dismissInput.
        editText = new XLEditText(this, this.context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setOnEditorActionListener(new KeyboardEditorActionListener(this));
    }

    /**
     * Does nothing unless active. layout must already be set and hold editText. backPressed goes
     * to listeners unchanged; the back key passes true.
     */
    public void dismissInput(boolean backPressed) {
        // The back key can reach the field through dispatchKeyEventPreIme, dispatchKeyEvent and
        // onKeyUp. Only the first call while active does any work; after that active is false and
        // the field passes the other events on to the default handling.
        if(active) {
            layout.removeView(editText);
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // The text is read after the view has been removed. The field keeps its contents, so
            // listeners still get what the user typed.
            KeyboardInputEvent inputEvent = new KeyboardInputEvent(this, this, editText.getText().toString(), backPressed);
            for(int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onKeyboardInput(inputEvent);
            }

            // The flag is cleared only after every listener has run, so listeners still see the
            // input as active while they handle the event.
            active = false;
        }
    }

    public XLEditText editText;

    /**
     * Edit field that dismisses its owner's input on the back key.
     */
    public static class XLEditText extends EditText {
        private AndroidKeyboardInput inputHandler;
        private int countdown;

        XLEditText(AndroidKeyboardInput inputHandler, Context context) {
            super(context);
            this.inputHandler = inputHandler;
            countdown = 0;
        }

        public final void resetCountdown() {
            countdown = 60;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent keyEvent) {
            boolean result = true;
            // While input is active, the back key is consumed (returns true) and dismisses the
            // input. Any other key, or the back key when input is inactive, goes to the normal
            // EditText handling.
            if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && inputHandler.active) {
                inputHandler.dismissInput(true);
            } else {
                result = super.dispatchKeyEvent(keyEvent);
            }

            return result;
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
            boolean result = true;
            // This path runs before the soft keyboard sees the event, so the back key dismisses
            // the input here rather than only closing the keyboard.
            if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && inputHandler.active) {
                inputHandler.dismissInput(true);
            } else {
                result = super.dispatchKeyEventPreIme(keyEvent);
            }

            return result;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean handled = true;
            // The same back-key rule applies to the key-up event, which returns true without
            // calling super.
            if(keyCode == KeyEvent.KEYCODE_BACK && inputHandler.active) {
                inputHandler.dismissInput(true);
            } else {
                handled = super.onKeyUp(keyCode, event);
            }

            return handled;
        }

        @Override // View
        protected void onLayout(boolean isContentView, int left, int top, int width, int height) {
            super.onLayout(isContentView, left, top, width, height);
        }

        @Override // View
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
        }

        @Override // View
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }
}
