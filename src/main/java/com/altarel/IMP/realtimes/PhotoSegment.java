package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A photo of a story, shown for a fixed time: read from the item's asset URL, with the item
 * handed on as the segment's source.
 */
public class PhotoSegment extends Segment {

    public PhotoSegment(MediaItem item, long duration) {
        super(MEDIA_TYPE_PHOTO, item.getAssetUrl(), 0, 0, duration, 0, item, null, 0);
    }

    public PhotoSegment(PhotoSegment other) {
        super(MEDIA_TYPE_PHOTO, other.getUrl(), other.getStartTime(), other.getClipDuration(), other.getDuration(),
                other.getOrientation(), other.getSourceInfo(), other.getRegion(), other.getTrackOffset());
    }
}
