package com.gallavio.client.controller;

/**
 * Represents something that can be refreshed
 */
public interface Refreshable {
    /**
     * Reloads the current state. It takes no argument and returns no result.
     */
    void refresh();
}
