package standins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as Android would, from the manifest's application to
 * its launcher activity and each activity started after it, and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void start() {
        Host.launch();
    }
}
