package com.gallavio.dal;

import com.gallavio.util.Clock;

import app.store.Store;

/**
 * Storage for the timestamp of the last upload-related dismissal.
 * <p>
 * The timestamp is stored in the {@link Store}, and managed by
 * the parent class {@link DismissalTimestamp}.
 *
 * @see DismissalTimestamp
 */
public class UploadDismissalTimestamp extends DismissalTimestamp {

    /**
     * @param clock clock for computing current time
     */
    protected UploadDismissalTimestamp(Store store, Clock clock) {
        // A key separate from the download one, so the two dismissals expire independently.
        super(store, "UPLOAD_LAST_DISMISSED_TIMESTAMP", clock);
    }

    /**
     * Binds the system clock. The protected constructor accepts any Clock.
     */
    public static UploadDismissalTimestamp create(Store store) {
        return new UploadDismissalTimestamp(store, Clock.systemClock());
    }
}
