package com.gallavio.sapi;

import java.io.Serializable;

/**
 * The "error" member of a SAPI response: the server's error code, its message and any extra data.
 */
public class ErrorWrapper implements Serializable {

    private String code;
    private String message;
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
