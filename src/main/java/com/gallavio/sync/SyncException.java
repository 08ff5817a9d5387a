package com.gallavio.sync;

/**
 * A synchronization failure with a numeric code (a SAPI error code or an HTTP status).
 */
public class SyncException extends RuntimeException {

    private final int code;

    public SyncException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
