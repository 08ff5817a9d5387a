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

    private static final String REASON_HEADER = "x-gallavio-reason";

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

    /**
     * The server refuses the call until the user has an e-mail address: 403 with the reason header
     * MANDATORY_EMAIL_NOT_SET.
     */
    public boolean isMandatoryEMailNotSetError() {
        return hasReason("MANDATORY_EMAIL_NOT_SET");
    }

    /**
     * The server refuses the call until the user accepts the terms: 403 with the reason header
     * TERMS_AND_CONDITION_NOT_ACCEPTED.
     */
    public boolean isMandatoryTermsAndConditionNotAcceptedError() {
        return hasReason("TERMS_AND_CONDITION_NOT_ACCEPTED");
    }

    private boolean hasReason(String reason) {
        List<String> reasons = headers.get(REASON_HEADER);
        return code == 403 && reasons != null && reasons.contains(reason);
    }
}
