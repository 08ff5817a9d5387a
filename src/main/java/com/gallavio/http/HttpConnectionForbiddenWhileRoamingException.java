package com.gallavio.http;

import java.io.IOException;

/**
 * Thrown instead of sending a request while roaming when the roaming saver forbids connections.
 */
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

    public HttpConnectionForbiddenWhileRoamingException() {
        super("Connection forbidden while roaming");
    }
}
