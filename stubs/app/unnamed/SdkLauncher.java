package unnamed;

import android.app.Application;
import android.view.View;

/**
 * Stand-in for the ad service. No ads are here: it keeps the device id and the view it is handed,
 * and ready stays false, so no ad is ever launched.
 */
public final class SdkLauncher {
    public static boolean ready = false;
    public static String deviceId;
    public static View view;
    public static int launches;

    public static void launch(Application application, String deviceId) {
        SdkLauncher.deviceId = deviceId;
    }

    public static void launchAppLovin(View view) {
        SdkLauncher.view = view;
    }

    public static void launch() {
        launches++;
    }
}
