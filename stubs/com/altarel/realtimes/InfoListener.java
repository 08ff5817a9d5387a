/*
 * Stand-in for the RealTimes SDK's InfoListener checks as story creation uses them (the SDK can't
 * be had). A standalone item (one not taken as part of an outing) joins a story by time only
 * through an event clump; this stand-in finds no clumps. An item with no place counts as near
 * home whenever a home is known.
 */
package com.altarel.realtimes;

import media.MediaItemIterator;

public final class InfoListener {

    private InfoListener() {
    }

    public static boolean canGroup(Story story, MediaItem item) {
        return !item.isStandalone();
    }

    public static boolean checkEventClump(Story story, MediaItemIterator items, boolean[] clumped) {
        clumped[0] = false;
        return false;
    }

    public static boolean isNearHome(MediaItemIterator items, Location homeLocation) {
        return homeLocation != null;
    }
}
