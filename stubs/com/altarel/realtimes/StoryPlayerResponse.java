/*
 * Stand-in for the RealTimes SDK's playback response (the SDK can't be had): the story videos the
 * user saved while the story played.
 */
package com.altarel.realtimes;

import java.util.List;

public class StoryPlayerResponse {
    private final List<MediaItem> savedStoryVideoItems;

    public StoryPlayerResponse(List<MediaItem> savedStoryVideoItems) {
        this.savedStoryVideoItems = savedStoryVideoItems;
    }

    public List<MediaItem> getSavedStoryVideoItems() {
        return savedStoryVideoItems;
    }
}
