package unnamed;

/**
 * The one lock that every render thread and its view share: their state changes are made while
 * holding it and announced with signal.
 */
public final class ThreadManager {
    /**
     * The byte argument is ignored.
     */
    public ThreadManager(byte unused) {
    }

    void waitFor() throws InterruptedException {
        wait();
    }

    void signal() {
        notifyAll();
    }
}
