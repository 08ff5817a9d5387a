package app.sync.config;

/**
 * Called when the contacts permission is missing (ContactsSyncEngine, ContactsSyncScheduler);
 * ContactsSyncBridge hands in the contacts backup permission prompt.
 */
public interface PermissionMissingListener {
    void onPermissionMissing();
}
