/*
 * Keeps the start, duration and score of one scene as values fixed at construction, and converts
 * them to and from the SDK-support proxy type. fromVideoSegmentScoreProxies turns a proxy array
 * into scores, and toProxy goes back the other way.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import java.io.Serializable;

/**
 * The score of one scene of a video: where it starts and how long it lasts, in ms.
 */
public class VideoSegmentScore implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Scenes are scored only by the video curation, version "1c".
     */
    private static final String VERSION = "1c";

    private final long mStartTime;
    private final long mDuration;
    private final float mScore;

    public VideoSegmentScore(long startTime, long duration, float score) {
        mStartTime = startTime;
        mDuration = duration;
        mScore = score;
    }

    /**
     * A null proxy array gives an empty array, not null, so callers can loop over the result
     * without checking it.
     */
    static VideoSegmentScore[] fromVideoSegmentScoreProxies(VideoSegmentScoreProxy[] proxies) {
        if (proxies == null) {
            return new VideoSegmentScore[0];
        }
        VideoSegmentScore[] scores = new VideoSegmentScore[proxies.length];
        for (int i = 0; i < proxies.length; i++) {
            scores[i] = new VideoSegmentScore(proxies[i].getStartTime(), proxies[i].getDuration(), proxies[i].getScore());
        }
        return scores;
    }

    public VideoSegmentScoreProxy toProxy() {
        return new VideoSegmentScoreProxy(mStartTime, mDuration, mScore);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public float getScore() {
        return mScore;
    }

    /**
     * Every instance reports the same constant; the version is not stored per score.
     */
    public String getVersion() {
        return VERSION;
    }
}
