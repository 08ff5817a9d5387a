package com.gallavio.contacts.sync;

/**
 * A source taking part in a contacts sync: its settings and the state (anchor) it has reached.
 */
public interface SyncSession {

    SyncSourceConfig getConfig();

    sync.SyncAnchor getSyncState();
}
