/*
 * Keeps a "download forced by user" flag in the controller's notifier store under one key,
 * defaulting to false; reads, writes and observation fetch the store from the controller on every
 * call instead of holding a reference.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import io.reactivex.Observable;

/**
 * Store reference to specify if a download has been forced by the user.
 */
public class ForcedDownloadStore {
    private static ForcedDownloadStore instance;

    private ForcedDownloadStore(){};

    public static ForcedDownloadStore getInstance() {
        if(instance==null) {
            instance = new ForcedDownloadStore();
        }
        return instance;
    }

    public Boolean isForcedDownload() {
        return Controller.getInstance().getNotifier().getOrDefault("forced_download_store_key", Boolean.class,false);
    }

    public Observable<Boolean> observeForcedDownload() {
        // Uses the same key and false default as isForcedDownload, so both report the same value
        // before anything has been written.
        return Controller.getInstance().getNotifier().observe("forced_download_store_key", Boolean.class, false);
    }

    public void setForcedDownload(boolean value) {
        Controller.getInstance().getNotifier().put("forced_download_store_key", value);
    }
}
