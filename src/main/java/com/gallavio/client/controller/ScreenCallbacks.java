package com.gallavio.client.controller;

/**
 * Screen lifecycle hooks for open, close, show and hide.
 */
public interface ScreenCallbacks {

    void schedulePeriodicImports();

    void scheduleImportsOnChange();

    void importNow();

    void removeSources();
}
