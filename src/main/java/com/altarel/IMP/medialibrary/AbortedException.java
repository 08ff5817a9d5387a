package com.altarel.IMP.medialibrary;

/**
 * Thrown by the media library when an operation is abandoned before it completes (the library was
 * closed or the work was cancelled).
 */
public class AbortedException extends Exception {

    public AbortedException() {
        super("aborted");
    }

    public AbortedException(String message) {
        super(message);
    }
}
