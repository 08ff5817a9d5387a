/*
 * Callback for folder changes; PeriodicRefresher implements it to wake its worker.
 */
package com.gallavio.client.controller;

public interface FolderChangeListener {
    public void onFoldersChanged();
}
