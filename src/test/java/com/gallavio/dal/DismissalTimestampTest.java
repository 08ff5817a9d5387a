package com.gallavio.dal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.store.Store;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * How long a swiped transfer notification stays away: the upload and download notification
 * managers skip their end-state notifications while the dismissal is recent (one week), and a new
 * running transfer resets it.
 */
public class DismissalTimestampTest {

    private final Store store = new MapStore();
    private long now = 1_700_000_000_000L;

    @Test
    public void aDismissalHoldsForOneWeekOnly() {
        DismissalTimestamp uploads = new UploadDismissalTimestamp(store, () -> now);
        assertFalse(uploads.isRecentlyDismissed());

        uploads.markDismissed();
        now += TimeUnit.DAYS.toMillis(7) - 1;
        assertTrue(uploads.isRecentlyDismissed());
        now += 1;
        assertFalse(uploads.isRecentlyDismissed());
    }

    @Test
    public void aResetEndsTheDismissal() {
        DismissalTimestamp uploads = new UploadDismissalTimestamp(store, () -> now);
        uploads.markDismissed();

        uploads.reset();

        assertFalse(uploads.isRecentlyDismissed());
    }

    @Test
    public void uploadAndDownloadDismissalsAreKeptApart() {
        new UploadDismissalTimestamp(store, () -> now).markDismissed();

        assertFalse(new DownloadDismissalTimestamp(store, () -> now).isRecentlyDismissed());
    }

    /** The app's key-value store over a map (the app keeps it in its settings). */
    private static final class MapStore extends Store {
        private final Map<String, String> values = new HashMap<>();

        @Override public void clear() { values.clear(); }
        @Override protected String getRaw(String key) { return values.get(key); }
        @Override protected void putRaw(String key, String value) { values.put(key, value); }
    }
}
