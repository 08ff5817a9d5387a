/*
 * Lazily creates one shared cached thread pool. Close shuts that pool down and clears the
 * singleton, so the next getInstance builds a fresh pool.
 */
package ph;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads the transfers share; opened with the transfer manager and closed with it.
 */
public final class SharedResource implements Closeable {

    private static SharedResource instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SharedResource() {
    }

    public static synchronized SharedResource getInstance() {
        if (instance == null) {
            instance = new SharedResource();
        }
        return instance;
    }

    @Override
    public void close() {
        synchronized (SharedResource.class) {
            // Only the current instance clears the slot, so closing a stale instance never drops a
            // newer pool.
            if (instance == this) {
                instance = null;
            }
        }
        // Runs outside the lock; shutdownNow interrupts running tasks and stops the pool from
        // taking new ones.
        executor.shutdownNow();
    }
}
