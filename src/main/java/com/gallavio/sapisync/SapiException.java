package com.gallavio.sapisync;

/**
 * An error of a SAPI call, identified by the server's error code ("MED-1005", "HTTP-401", ...) or by
 * one of the client-side codes of the nested classes.
 */
public class SapiException extends Exception {

    private String code;
    private String details;

    public SapiException(String code, String message) {
        this(code, message, null);
    }

    public SapiException(String code, String message, String details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "SapiException " + code + ": " + getMessage();
    }

    /** The server could not be reached. */
    public static class NoConnection extends SapiException {
        public NoConnection() {
            super("NO_CONNECTION", "No connection");
        }
    }

    /** The server does not offer the called SAPI. */
    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super("CALL_NOT_SUPPORTED", "Call not supported");
        }
    }

    /** The account must pay for the call. */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            super("HTTP-402", "Payment required");
        }
    }

    /** A failure with no more precise cause, such as an unreadable response. */
    public static class Unknown extends SapiException {
        public Unknown() {
            super("UNKNOWN", "Unknown error");
        }
    }
}
