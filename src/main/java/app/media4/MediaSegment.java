package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A segment cut from a media item by duration (DurationSegmenter): a scene event whose clip is
 * chosen by length rather than by content.
 */
public class MediaSegment extends SceneEvent {

    public MediaSegment(MediaItem item, long clipStart, long clipDuration, double score, long absoluteStart) {
        super(item, clipStart, clipDuration, score, absoluteStart);
    }
}
