/*
 * Callback interface that receives a Playback task through onPlayback.
 */
package com.gallavio.client.controller;

public interface PlaybackListener {
    
    void onPlayback(Playback task);
}
