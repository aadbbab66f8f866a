package unnamed;

/**
 * The one lock that every render thread and its view share: their state changes are made while
 * holding it and announced with signal.
 */
public final class ThreadManager {
    void waitFor() throws InterruptedException {
        wait();
    }

    void signal() {
        notifyAll();
    }
}
