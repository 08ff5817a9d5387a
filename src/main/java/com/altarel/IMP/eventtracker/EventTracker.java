package com.altarel.IMP.eventtracker;

import com.altarel.IMP.medialibrary.MediaItem;

import logging.Logger;

/**
 * Records what the user made with the story screens (an exported story) in the app's log.
 */
public final class EventTracker {

    private static final EventTracker instance = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public void trackItem(MediaItem item) {
        Logger.info("RP-Tracker", "created " + item.getCreator() + " " + item.getFileName() + " ("
                + item.getPlaybackDuration() + " s)");
    }
}
