/*
 * Exception carrying a server error code and extra data alongside its message, built from an
 * ErrorWrapper, from a code and message, or around a cause.
 */
package com.gallavio.sapi;

/**
 * An error reported by a SAPI call, with the server's error code and data.
 */
public class SAPIException extends Exception {

    private String code;
    private Object data;

    /**
     * Copies the code, message and data from the wrapper, and a null wrapper throws
     * NullPointerException.
     */
    public SAPIException(ErrorWrapper error) {
        this(error.getCode(), error.getMessage(), error.getData());
    }

    public SAPIException(String code, String message) {
        this(code, message, null);
    }

    public SAPIException(String code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    /**
     * Wraps another failure, leaving code and data null.
     */
    public SAPIException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
