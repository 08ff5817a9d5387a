/*
 * Connects the bandwidth-saver check to playback. It holds the fragment, player, item location and
 * file size captured when the check was requested. When the controller reports completion, it
 * starts a BandwidthCastThread that runs the fragment's transcoding check and playback.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;

class BandwidthCastCallback implements BandwidthSaverController.BandwidthTask {
    final VideoSourceHolderFragment fragment;
    final ItemPlayer player;
    final ItemLocation location;
    final long fileSize;

    BandwidthCastCallback(VideoSourceHolderFragment fragment,
                          ItemPlayer itemPlayer, ItemLocation itemLocation, long size) {
        this.fragment = fragment;
        player = itemPlayer;
        location = itemLocation;
        fileSize = size;
    }

    @Override
    public boolean isBandwidthAvailable(long bandwidth) {
        return fileSize > bandwidth;
    }

    @Override
    public void complete(boolean confirmedAfterWarning) {
        new BandwidthCastThread(this).start();
    }
}
