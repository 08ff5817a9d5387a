/*
 * OpenRemoteItemController whose overrides do nothing: item loading, player release, remote
 * playback and pager pasting are empty, and auto-play reports disabled.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.StorageRecord;

/**
 * Open remote item controller that does nothing.
 */
public class NoopController extends OpenRemoteItemController {

    @Override
    protected void onItemLoaded(StorageRecord item) {

    }

    @Override
    protected boolean isAutoPlayEnabled() {
        return false;
    }

    @Override
    public void releasePlayer() {

    }

    @Override
    protected void startRemotePlayback() {

    }

    @Override
    protected void pasteItemIntoPager(Playback.ScriptPosition position) {

    }
}
