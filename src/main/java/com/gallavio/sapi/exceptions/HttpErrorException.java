package com.gallavio.sapi.exceptions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A SAPI call answered with an HTTP status that is not a success; carries the status code and the
 * response headers.
 */
public class HttpErrorException extends IOException {

    private final int code;
    private final Map<String, List<String>> headers;

    public HttpErrorException(int code, String message) {
        this(code, message, Collections.<String, List<String>>emptyMap());
    }

    public HttpErrorException(int code, String message, Map<String, List<String>> headers) {
        super(message);
        this.code = code;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
