package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A scene of a video in a story: read from the item's asset URL, it starts startTime ms into the
 * clip and lasts duration ms. The trimmer works on a copy and sets a new start, duration and
 * trimmed duration.
 */
public class VideoSegment extends Segment {

    private long duration;
    private long trimmedDuration;
    private boolean trimmed;

    public VideoSegment(MediaItem item, long startTime, long duration) {
        super(MEDIA_TYPE_VIDEO, item.getAssetUrl(), startTime, duration, duration, item.getOrientation(), item, null, 0);
        this.duration = duration;
        this.trimmedDuration = duration;
    }

    public VideoSegment(VideoSegment other) {
        super(MEDIA_TYPE_VIDEO, other.getUrl(), other.getStartTime(), other.getClipDuration(), other.getDuration(),
                other.getOrientation(), other.getSourceInfo(), other.getRegion(), other.getTrackOffset());
        this.duration = other.duration;
        this.trimmedDuration = other.trimmedDuration;
        this.trimmed = other.trimmed;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrimmedDuration(long trimmedDuration) {
        this.trimmedDuration = trimmedDuration;
    }

    /** Where the scene ends in the clip (ms). */
    public long getEndTime() {
        return getStartTime() + duration;
    }

    public void setEndTime(long endTime) {
        this.duration = endTime - getStartTime();
    }

    /** The user trimmed the scene. */
    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }
}
