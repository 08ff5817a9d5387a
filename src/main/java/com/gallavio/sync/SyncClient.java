package com.gallavio.sync;

/**
 * Runs the synchronization of one source with the server.
 */
public interface SyncClient {

    /**
     * @param syncMode 200 incremental, 201/205 full (every item of the server is listed again)
     * @param askServerCaps whether the server's capabilities are to be read again first
     */
    void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException;
}
