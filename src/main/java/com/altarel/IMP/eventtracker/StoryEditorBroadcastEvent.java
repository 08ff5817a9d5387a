package com.altarel.IMP.eventtracker;

import android.os.Bundle;

/**
 * The story editor session's usage event: how often scenes were duplicated, removed and
 * reordered in the content filter. Kept as a Bundle so it can be broadcast as intent extras.
 */
public class StoryEditorBroadcastEvent {

    private final Bundle extras = new Bundle();

    public void onPhotoDuplicated() {
        add("photo_duplicated");
    }

    public void onVideoDuplicated() {
        add("video_duplicated");
    }

    public void onPhotoRemoved() {
        add("photo_removed");
    }

    public void onVideoRemoved() {
        add("video_removed");
    }

    public void onSceneReordered() {
        add("scene_reordered");
    }

    private void add(String key) {
        extras.putInt(key, extras.getInt(key) + 1);
    }
}
