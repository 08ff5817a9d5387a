package com.gallavio.client.controller;

/**
 * A task that accepts the terms and conditions on the server and reports how it went.
 */
public interface AcceptTermsAndConditionsTaskI {

    enum Result {
        SUCCESS,
        FAILED,
        USER_DELETED
    }

    Result run();
}
