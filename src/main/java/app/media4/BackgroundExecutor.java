/*
 * Holds one static executor shared by all instances; shutdown() stops it with shutdownNow() and
 * clears it, and run() is empty.
 */
package app.media4;

import java.util.concurrent.ExecutorService;

public class BackgroundExecutor implements Runnable {
    private static ExecutorService executor;

    public static void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void run() {
    }
}
