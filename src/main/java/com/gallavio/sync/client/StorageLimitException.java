package com.gallavio.sync.client;

/**
 * The device has no room for an item of the given size.
 */
public class StorageLimitException extends Exception {

    private final long contentLength;
    private final transient SyncConfig config;

    public StorageLimitException(long contentLength, SyncConfig config) {
        super("Not enough storage for " + contentLength + " bytes");
        this.contentLength = contentLength;
        this.config = config;
    }

    public long getContentLength() {
        return contentLength;
    }

    public SyncConfig getConfig() {
        return config;
    }
}
