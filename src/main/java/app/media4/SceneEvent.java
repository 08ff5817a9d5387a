package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A scene found in a media item: the clip [clipStart, clipStart + clipDuration) in ms of the item,
 * its normalized score (0..1) and its absolute start time (ms since the epoch).
 */
public class SceneEvent {

    private final MediaItem item;
    private final long clipStart;
    private final long clipDuration;
    private final double score;
    private final long absoluteStart;

    public SceneEvent(MediaItem item, long clipStart, long clipDuration, double score, long absoluteStart) {
        this.item = item;
        this.clipStart = clipStart;
        this.clipDuration = clipDuration;
        this.score = score;
        this.absoluteStart = absoluteStart;
    }

    public MediaItem getMediaItem() {
        return item;
    }

    public long getClipStart() {
        return clipStart;
    }

    public long getClipDuration() {
        return clipDuration;
    }

    public double getScore() {
        return score;
    }

    public long getAbsoluteStart() {
        return absoluteStart;
    }
}
