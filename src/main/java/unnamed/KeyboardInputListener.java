/*
 * Receives the KeyboardInputEvent that carries a keyboard input's final text.
 */
package unnamed;

import java.util.EventListener;

public interface KeyboardInputListener extends EventListener {
    void onKeyboardInput(KeyboardInputEvent event);
}
