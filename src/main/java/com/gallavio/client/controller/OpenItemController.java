/*
 * Item opener that turns off remote playback, autoplay and paging by overriding those hooks of
 * OpenRemoteItemController with empty or false bodies.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.StorageRecord;

/**
 * Open item controller without remote playback, autoplay or paging.
 */
public class OpenItemController extends OpenRemoteItemController {

    @Override
    protected void startRemotePlayback() {
        // NO REMOTE
    }

    @Override
    protected void clearUnplayableMessage() {
        super.clearUnplayableMessage();
    }

    @Override
    protected void showPlayControl(int position) {
        // The requested position is not used: the play control is always set with 1, and nothing
        // happens when no screen is attached.
        if(screen != null) {
            screen.setPlayControl(this, 1);
        }
    }

    @Override
    protected void onItemLoaded(StorageRecord recordApp) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    protected boolean isAutoPlayEnabled() {
        // NO AUTOPLAY
        return false;
    }

    @Override
    protected void pasteItemIntoPager(Playback.ScriptPosition position) {
        // NO PAGING
    }
}
