package com.gallavio.contacts.sync;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Process-wide owner of the contacts sync engine. Sync counts as enabled while Android's automatic
 * sync is on.
 */
public class SyncManager {

    private static final SyncManager INSTANCE = new SyncManager();

    private final SyncEngine syncEngine = new SyncEngine();

    private SyncManager() {}

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public SyncEngine getSyncEngine() {
        return syncEngine;
    }

    /**
     * Sets the engine's anchor back to its start, so the next sync is a full one.
     */
    public void resetAnchor() {
        syncEngine.getSyncState().reset();
    }

    /**
     * True while the user has the contacts sync on.
     */
    public boolean isAllowed() {
        return app.sync.config.SyncRegistry.getInstance().getSyncSettings().isEnabled();
    }

    public boolean isSyncEnabled(Context context) {
        return ContentResolver.getMasterSyncAutomatically();
    }
}
