package com.gallavio.client.controller;

/**
 * Listeners to notify when progress happens.
 *
 */
public interface ProgressListener {

    /**
     * Receives progress as a percentage; the range is up to the caller.
     */
    public void onProgress(int percent);
}
