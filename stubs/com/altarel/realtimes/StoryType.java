/*
 * Stand-in for the RealTimes SDK's story kinds (the SDK can't be had): the kinds the app builds.
 */
package com.altarel.realtimes;

public enum StoryType {
    AD_HOC,
    HOME_EVENT,
    AWAY_EVENT,
    TRIP_EVENT
}
