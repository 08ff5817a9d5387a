package com.gallavio.client.controller;

/**
 * Schedules, runs and removes the automatic import of the media URIs.
 */
public interface ScreenCallbacks {

    void schedulePeriodicImports();

    void scheduleImportsOnChange();

    void importNow();

    void removeSources();
}
