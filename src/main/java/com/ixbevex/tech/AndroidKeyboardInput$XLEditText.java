package com.ixbevex.tech;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Edit field that dismisses its owner's input on the back key (key code 4).
 */
public class AndroidKeyboardInput$XLEditText extends EditText {
    private AndroidKeyboardInput inputHandler;
    final AndroidKeyboardInput owner;
    private int countdown;

    /**
     * In AndroidKeyboardInput both handler arguments are the same instance.
     */
    AndroidKeyboardInput$XLEditText(AndroidKeyboardInput androidKeyboardInput, Context context, AndroidKeyboardInput androidKeyboardInput1) {
        super(context);
        owner = androidKeyboardInput;
        inputHandler = androidKeyboardInput1;
        countdown = 0;
    }

    public final void resetCountdown() {
        countdown = 60;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean result = true;
        // Back is checked before the IME, in dispatch and on key up. The first check to see it
        // while active dismisses and consumes it. After that active is false, so later events get
        // the default handling.
        if(keyEvent.getKeyCode() == 4 && inputHandler.active) {
            inputHandler.dismissInput(true);
        } else {
            result = super.dispatchKeyEvent(keyEvent);
        }

        return result;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
        boolean result = true;
        if(keyEvent.getKeyCode() == 4 && inputHandler.active) {
            inputHandler.dismissInput(true);
        } else {
            result = super.dispatchKeyEventPreIme(keyEvent);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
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
