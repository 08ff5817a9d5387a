package com.gallavio.client.controller;

import app.screen.ScreenView;

/**
 * Receives the created view, then pause and resume events.
 */
public interface ViewLifecycleListener {

    void onViewCreated(ScreenView currentView);

    void onPause();

    void onResume();
}
