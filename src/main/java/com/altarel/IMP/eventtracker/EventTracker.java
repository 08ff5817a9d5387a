package com.altarel.IMP.eventtracker;

import com.altarel.IMP.medialibrary.MediaItem;

import logging.Logger;

/**
 * Records what the user made with the story screens (an exported story) in the app's log.
 */
public final class EventTracker {

    private static final EventTracker instance = new EventTracker();

    private boolean started;

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return instance;
    }

    /** The tracker writes to the app's log; it needs nothing of the host. */
    public static void initialize(android.content.Context context) {
    }

    public static void release() {
        instance.started = false;
    }

    public void start() {
        started = true;
    }

    /** Each event is logged as it comes; nothing is held back to flush. */
    public void flush() {
        Logger.info("RP-Tracker", "flush, tracking " + (started ? "on" : "off"));
    }

    public void trackItem(MediaItem item) {
        Logger.info("RP-Tracker", "created " + item.getCreator() + " " + item.getFileName() + " ("
                + item.getPlaybackDuration() + " s)");
    }

    /** Logs that the user reached a screen or feature by its name. */
    public void logEvent(String name) {
        Logger.info("RP-Tracker", "event " + name);
    }

    /** Logs a session's summary (a collage editor session, its edits). */
    public void record(Object event) {
        Logger.info("RP-Tracker", "record " + event);
    }
}
