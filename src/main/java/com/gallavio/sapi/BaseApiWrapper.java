package com.gallavio.sapi;

import java.io.Serializable;

/**
 * Envelope of a SAPI request or response body: {"data": ..., "error": {...}}.
 */
public class BaseApiWrapper<T> implements Serializable {

    private T data;
    private ErrorWrapper error;
    private Long responsetime;
    private String cursor;
    private String success;

    public BaseApiWrapper() {
    }

    public BaseApiWrapper(T data) {
        this(data, null);
    }

    public BaseApiWrapper(T data, ErrorWrapper error) {
        this.data = data;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    /**
     * Server time of the response (ms), from its "responsetime" field; null when absent.
     */
    public Long getResponsetime() {
        return responsetime;
    }

    /**
     * Paging cursor of a list response, from its "cursor" field; null when absent.
     */
    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    /**
     * The "success" field of an answer that carries no data (e.g. a delete); null when absent.
     */
    public String getSuccess() {
        return success;
    }

    public ErrorWrapper getError() {
        return error;
    }

    public boolean isErrorResponse() {
        return error != null;
    }
}
