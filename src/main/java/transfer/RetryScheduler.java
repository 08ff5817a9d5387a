package transfer;

import java.util.concurrent.TimeUnit;

/**
 * Asks for another transfer run after a delay, e.g. after an item failed.
 */
public interface RetryScheduler {
    void scheduleRetry(int delay, TimeUnit unit);
}
