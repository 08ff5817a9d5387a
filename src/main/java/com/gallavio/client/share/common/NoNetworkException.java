package com.gallavio.client.share.common;

/**
 * A share failed because there is no network connection.
 */
public class NoNetworkException extends Exception {

    public NoNetworkException() {
        super("No network connection");
    }
}
