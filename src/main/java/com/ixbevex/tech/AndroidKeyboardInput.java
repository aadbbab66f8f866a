package com.ixbevex.tech;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.Vector;

import unnamed.KeyboardEditorActionListener;
import unnamed.KeyboardInputEvent;
import unnamed.KeyboardInputListener;

/**
 * Shows an edit field in layout and reports its text to listeners when the input is dismissed.
 */
public final class AndroidKeyboardInput {
    public boolean active;
    private final int inputLimit;
    public Context context;
    public FrameLayout layout;
    public Vector listeners;

    public AndroidKeyboardInput(Context context) {
        inputLimit = 90;
        this.context = context;
        active = false;
        listeners = new Vector();
        editText = new AndroidKeyboardInput$XLEditText(this, this.context, this);
        // Input type 1 is plain text.
        editText.setInputType(1);
        editText.setOnEditorActionListener(new KeyboardEditorActionListener(this));
    }

    /**
     * Does nothing unless active. layout must already be set and hold editText. The flag goes to
     * listeners unchanged; the back key passes true.
     */
    public void dismissInput(boolean flag) {
        if(active) {
            layout.removeView(editText);
            InputMethodManager inputmethodmanager = (InputMethodManager)context.getSystemService("input_method");
            inputmethodmanager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            KeyboardInputEvent inputEvent = new KeyboardInputEvent(this, this, editText.getText().toString(), flag);
            for(int i = 0; i < listeners.size(); i++) {
                ((KeyboardInputListener)listeners.get(i)).onKeyboardInput(inputEvent);
            }

            active = false;
        }
    }

    public AndroidKeyboardInput$XLEditText editText;
}
