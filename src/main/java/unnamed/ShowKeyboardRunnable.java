package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.ixbevex.tech.AndroidKeyboardInput;
import com.ixbevex.tech.app.MainActivity;

/**
 * Puts the keyboard input's edit field, holding the initial text with the title as its hint, on
 * top of the activity's layout and opens the soft keyboard for it. Nothing happens while it is
 * already shown.
 */
public final class ShowKeyboardRunnable implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final String initialText;

    public ShowKeyboardRunnable(MainActivity activity, String title, String initialText) {
        this.activity = activity;
        this.title = title;
        this.initialText = initialText;
    }

    @Override
    public void run() {
        AndroidKeyboardInput input = activity.keyboardInput;
        if (input.active) {
            return;
        }
        input.editText.setText(initialText);
        input.editText.setHint(title);
        input.layout.addView(input.editText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        input.active = true;
        input.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input.editText, 0);
    }
}
