package com.gallavio.sapi.exceptions;

/**
 * A SAPI call failed because the account must pay for the call (HTTP 402).
 */
public class PaymentRequiredException extends HttpErrorException {

    public PaymentRequiredException(String message) {
        super(402, message);
    }
}
