package com.gallavio.dal;

import com.gallavio.util.Clock;

import app.store.Store;

import java.util.concurrent.TimeUnit;

/**
 * Storage for managing some timestamps relating to certain dismissals in the app.
 * <p>
 * The timestamps are stored in the {@link Store}.
 */
public class DismissalTimestamp {
    /**
     * 7 days, which is 604,800,000 ms.
     */
    private static final long expiryMillis = TimeUnit.DAYS.toMillis(7);
    private final Store store;
    private final String key;
    private final Clock clock;

    /**
     * @param clock clock for computing current time
     */
    protected DismissalTimestamp(Store store, String key, Clock clock) {
        this.store = store;
        this.key = key;
        this.clock = clock;
    }

    /**
     * Indicates whether or not this timestamp has recently been updated ("dismissed"),
     * which was done using {@link #markDismissed()}, but which has yet to expire.
     *
     * @return true if fewer than 1 week has passed since last timestamp update to being dismissed
     */
    public boolean isRecentlyDismissed() {
        // A missing key reads as the same -1 sentinel that reset writes.
        long lastDismissedMillis = store.getOrDefault(key, long.class, -1L);

        // -1L is a sentinel value to indicate that nothing has been dismissed yet
        if(lastDismissedMillis == -1L){
            return false;
        }

        // Strict comparison. For a dismissal at 0, a now of 604,799,999 is still recent and
        // 604,800,000 is not.
        return clock.now() < lastDismissedMillis + expiryMillis;
    }

    /**
     * Sets the key timestamp value to the "never dismissed" state
     */
    public void reset() {
        // Writes the sentinel rather than removing the key.
        store.put(key, -1L);
    }

    /**
     * Updates the timestamp state to indicate "now" was the time at which this method was called
     */
    public void markDismissed() {
        long lastDismissedTimestampMillis = clock.now();
        store.put(key, lastDismissedTimestampMillis);
    }
}
