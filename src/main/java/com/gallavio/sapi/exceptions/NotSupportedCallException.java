package com.gallavio.sapi.exceptions;

/**
 * A SAPI call failed because the server does not offer the called SAPI (HTTP 404).
 */
public class NotSupportedCallException extends HttpErrorException {

    public NotSupportedCallException(String message) {
        super(404, message);
    }
}
