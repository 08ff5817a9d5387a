/*
 * Stand-in for the RealTimes SDK's story helpers (the SDK can't be had). Only the SDK's player
 * shares story videos, so an intent carries none here.
 */
package com.altarel.realtimes;

import android.content.Intent;

public final class StoryUtil {

    private StoryUtil() {
    }

    public static MediaItem getSharedStoryVideo(Intent intent) {
        return null;
    }
}
