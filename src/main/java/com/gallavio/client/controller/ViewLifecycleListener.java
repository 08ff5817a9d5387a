package com.gallavio.client.controller;

import app.screen.ScreenView;

/**
 * Receives the view each time its screen resumes, then pause and destroy events.
 */
public interface ViewLifecycleListener {

    void onViewCreated(ScreenView currentView);

    void onPause();

    void onDestroy();
}
