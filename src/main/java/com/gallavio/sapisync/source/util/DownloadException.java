package com.gallavio.sapisync.source.util;

/**
 * A failed download. The code is the HTTP status, or 1 (cancelled), 2 (local write failed),
 * 3 (invalid url).
 */
public class DownloadException extends Exception {

    private final long downloadedBytes;
    private final int code;

    public DownloadException(String message, long downloadedBytes, int code) {
        super(message);
        this.downloadedBytes = downloadedBytes;
        this.code = code;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public int getCode() {
        return code;
    }
}
