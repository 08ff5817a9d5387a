package com.gallavio.contacts.sync;

import com.gallavio.sync.SyncException;

/**
 * Runs one sync of a session in the given mode; cancel stops a running sync.
 */
public interface SyncRunner {

    void execute(SyncSession session, int syncMode, boolean askServerCaps) throws SyncException;

    void cancel();
}
