package unnamed;

/**
 * An event the platform reports, named by its code.
 */
public final class PlatformEvent {
    public final int code;

    public PlatformEvent(int code) {
        this.code = code;
    }
}
