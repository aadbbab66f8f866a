package unnamed;

/**
 * What the platform offers the game: notifications, the busy indicator, the keyboard and a web
 * view. The int methods answer 0 once the request is taken.
 */
public interface PlatformCallbacks {
    void onPlatformEvent(PlatformEvent event);

    int displayActiveNotificationToUser(String title, String message);

    int displayPassiveNotificationToUser(String message, int lengthMode);

    int hideBusyIndicator();

    int hidePlatformKeyboard();

    int showBusyIndicator(String message);

    int showPlatformKeyboard(String initialText, String title);

    int showWebView(String url, String successURLPart);
}
