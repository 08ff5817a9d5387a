package com.gallavio.client.controller;

import app.screen.ScreenView;

/**
 * Receives the created view, then pause, resume and destroy events.
 */
public interface ViewLifecycleListener {

    void onViewCreated(ScreenView currentView);

    void onPause();

    void onResume();

    default void onDestroy() {
    }
}
