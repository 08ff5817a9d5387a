package com.altarel.IMP.exception;

/**
 * A cloud item was needed and there is no network.
 */
public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super("No network connection");
    }
}
