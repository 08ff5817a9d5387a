package com.gallavio.client.collection;

/**
 * Outcome of loading a collection: success, or an error with the key of its message.
 */
public class LoadCollectionResult {

    public enum Status {
        Success,
        Error
    }

    private final Status status;
    private final String errorKey;

    public LoadCollectionResult() {
        this(Status.Success, null);
    }

    public LoadCollectionResult(Status status, String errorKey) {
        this.status = status;
        this.errorKey = errorKey;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorKey() {
        return errorKey;
    }
}
