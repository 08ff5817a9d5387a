package com.gallavio.sync.client;

/**
 * A ChangesTracker could not read or write its changes.
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }
}
