package com.gallavio.sapi.exceptions;

/**
 * A SAPI call failed because the call needs valid credentials (HTTP 401).
 */
public class NotAuthorizedCallException extends HttpErrorException {

    public NotAuthorizedCallException(String message) {
        super(401, message);
    }
}
