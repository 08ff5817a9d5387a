/*
 * Runs the fragment's transcoding check and playback on its own thread, using the player and
 * location stored in the bandwidth callback.
 */
package com.gallavio.android.activities;

class BandwidthCastThread extends Thread {
    final BandwidthCastCallback callback;

    BandwidthCastThread(BandwidthCastCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.checkTranscodingAndPlay(callback.player, callback.location);
    }
}
