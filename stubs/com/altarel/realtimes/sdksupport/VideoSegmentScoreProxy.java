/*
 * Stand-in for the RealTimes SDK's scene score transfer object (the SDK can't be had).
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

public class VideoSegmentScoreProxy implements Serializable {
    private final long startTime;
    private final long duration;
    private final float score;

    public VideoSegmentScoreProxy(long startTime, long duration, float score) {
        this.startTime = startTime;
        this.duration = duration;
        this.score = score;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public float getScore() {
        return score;
    }
}
