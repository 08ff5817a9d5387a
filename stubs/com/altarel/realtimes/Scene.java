/*
 * Stand-in for the RealTimes SDK's scene (the SDK can't be had): one item shown from a start
 * offset for a duration, in milliseconds, and whether the story uses it.
 */
package com.altarel.realtimes;

public class Scene {
    private final MediaItem mediaItem;
    private final long startTime;
    private final long duration;
    private boolean selected;

    public Scene(MediaItem mediaItem, long startTime, long duration) {
        this.mediaItem = mediaItem;
        this.startTime = startTime;
        this.duration = duration;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
