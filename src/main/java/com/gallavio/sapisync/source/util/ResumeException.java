package com.gallavio.sapisync.source.util;

/**
 * The server refused to resume a download from a byte offset.
 */
public class ResumeException extends DownloadException {

    public ResumeException(String message, long downloadedBytes, int httpError) {
        super(message, downloadedBytes, httpError);
    }

    public int getHttpError() {
        return getCode();
    }
}
