package com.gallavio.dal;

import com.gallavio.util.Clock;

import app.store.Store;

/**
 * Storage for the timestamp of the last download-related dismissal.
 * <p>
 * The timestamp is stored in the {@link Store}, and managed by
 * the parent class {@link DismissalTimestamp}.
 *
 * @see DismissalTimestamp
 */
public class DownloadDismissalTimestamp extends DismissalTimestamp {

    /**
     * @param clock clock for computing current time
     */
    protected DownloadDismissalTimestamp(Store store, Clock clock) {
        // A key separate from the upload one, so the two dismissals expire independently.
        super(store, "DOWNLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    /**
     * Binds the system clock. The protected constructor accepts any Clock.
     */
    public static DownloadDismissalTimestamp create(Store store) {
        return new DownloadDismissalTimestamp(store, Clock.systemClock());
    }
}
