package app.sync.config;

/**
 * A switch SyncRegistry keeps for the contacts sync (ContactsSyncBridge hands in the network
 * interceptor toggle).
 */
public interface OnOffSwitch {
    void enable();

    void disable();
}
