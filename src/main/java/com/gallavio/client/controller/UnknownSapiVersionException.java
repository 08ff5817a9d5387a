package com.gallavio.client.controller;

/**
 * Thrown when the server API version of the current configuration is not known.
 */
public class UnknownSapiVersionException extends Exception {

    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
