package com.gallavio.sync;

/**
 * A sync error that fails one item but lets the sync go on with the others.
 */
public class NonBlockingSyncException extends SyncException {

    public NonBlockingSyncException(int code, String message) {
        super(code, message);
    }
}
