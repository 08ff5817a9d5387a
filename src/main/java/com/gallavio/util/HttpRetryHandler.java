/*
 * Declares the checks for retrying or redirecting an HttpRequest, and for network availability.
 */
package com.gallavio.util;

import com.gallavio.http.HttpRequest;

import java.io.IOException;

public interface HttpRetryHandler {
    boolean shouldRetry(HttpRequest onHttpStatus) throws IOException;

    boolean isNetworkAvailable();

    boolean shouldRedirect(HttpRequest httpRequest) throws IOException;
}
