/*
 * Stand-in for the RealTimes SDK's story player (the SDK and its player can't be had). Playing
 * needs the SDK's licence key: without one playStory fails with InvalidSDKKeyException, as the
 * SDK does.
 */
package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.Map;

public class StoryPlayer {

    /** Where the story's watermark is drawn. */
    public enum StoryWatermarkPosition {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT
    }

    public interface PlaybackCompletionHandler {
        void onPlaybackCompleted(Story story, boolean networkRequired, StoryPlayerResponse response, Exception exception);
    }

    private final PlaybackCompletionHandler handler;
    private Story story;
    private int requestCode;

    public StoryPlayer(Activity activity, PlaybackCompletionHandler handler) {
        this.handler = handler;
    }

    public StoryPlayer(Fragment fragment, PlaybackCompletionHandler handler) {
        this.handler = handler;
    }

    public void playStory(Story story, Map<String, Object> options, int requestCode) throws InvalidSDKKeyException {
        RealTimesSDK.validateKey();
        this.story = story;
        this.requestCode = requestCode;
    }

    /**
     * A result for this player's request ends the playback; no video was saved.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (story != null && requestCode == this.requestCode) {
            handler.onPlaybackCompleted(story, false, null, null);
            story = null;
        }
    }
}
