/*
 * Set on an edit field as its editor action listener, it reacts to one action id and leaves every
 * other to the field.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixbevex.tech.AndroidKeyboardInput;

/**
 * The IME's done action dismisses the keyboard input.
 */
public final class KeyboardEditorActionListener implements TextView.OnEditorActionListener {
    private final AndroidKeyboardInput input;

    public KeyboardEditorActionListener(AndroidKeyboardInput input) {
        this.input = input;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true marks the done action as handled. False leaves any other action to the
        // view's default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            input.dismissInput(false);
            return true;
        }
        return false;
    }
}
