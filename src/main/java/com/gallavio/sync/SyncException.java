package com.gallavio.sync;

/**
 * A sync failed; the code tells why (e.g. 9 local storage error, 10 metadata table error).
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
