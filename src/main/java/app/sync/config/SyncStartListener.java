package app.sync.config;

/**
 * Told before every contacts sync (ContactsSyncEngine); ContactsSyncBridge hands in the user
 * activity reporter.
 */
public interface SyncStartListener {
    void onSyncStarting();
}
