/*
 * Abstract callbacks for a value delivered as text, an int code or a long timestamp.
 */
package com.gallavio.client.controller;

public abstract class ValueHandler {
    public abstract void handleText(String value);

    public abstract void handleCode(int value);

    public abstract void handleTimestamp(long timestamp);
}
