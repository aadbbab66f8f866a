package unnamed;

import com.ixbevex.tech.AndroidKeyboardInput;

import java.util.EventObject;

/**
 * The text typed into a keyboard input when it was dismissed; backPressed is true when back
 * dismissed it.
 */
public final class KeyboardInputEvent extends EventObject {
    public final AndroidKeyboardInput input;
    public final String text;
    public final boolean backPressed;

    public KeyboardInputEvent(Object source, AndroidKeyboardInput input, String text, boolean backPressed) {
        super(source);
        this.input = input;
        this.text = text;
        this.backPressed = backPressed;
    }
}
