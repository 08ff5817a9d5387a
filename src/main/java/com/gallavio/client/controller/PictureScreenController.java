/*
 * Picture-viewing variant of the open-item screen controller. Autoplay is on, play controls and
 * item-loaded callbacks do nothing, and a play request only logs a warning.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;

/**
 * this controller to display pictures
 */
public class PictureScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = "OpenPictureScreenController";

    /**
     * PLAY is not expected for pictures, so completion just logs a warning instead of opening
     * anything.
     */
    @Override
    public void onComplete() {
        Log.warn(TAG_LOG, "PLAY should not be available for this controller");
    }

    @Override
    protected void onItemLoaded(StorageRecord item) {
        // nothing to do here
    }

    @Override
    protected boolean isAutoPlayEnabled() {
        return true;
    }

    @Override
    protected void showPlayControl(int state) {

    }

    @Override
    protected void pasteItemIntoPager(Playback.ScriptPosition position) {
        handlePlayback(position, true);
    }

    private void handlePlayback(Playback.ScriptPosition position, boolean playbackAlreadyStarted) {
    }

}
