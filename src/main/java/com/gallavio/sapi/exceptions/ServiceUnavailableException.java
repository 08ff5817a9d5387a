package com.gallavio.sapi.exceptions;

/**
 * A SAPI call failed because the server cannot serve the call now (HTTP 503).
 */
public class ServiceUnavailableException extends HttpErrorException {

    public ServiceUnavailableException(String message) {
        super(503, message);
    }
}
