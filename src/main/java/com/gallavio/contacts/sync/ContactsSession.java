package com.gallavio.contacts.sync;

/**
 * The contacts session, which can also tell whether the server supports contacts sync.
 */
public interface ContactsSession extends SyncSession {

    ServerCaps getServerCaps();

    interface ServerCaps {
        boolean isSupported();
    }
}
