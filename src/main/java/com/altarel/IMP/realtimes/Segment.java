package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * A piece of a story: a scene of a video (media type 0), a photo (1) or the story's audio. It is
 * read from url; a video scene starts startTime ms into the clip and takes clipDuration ms of it,
 * and the segment lasts duration ms in the story. Audio starts trackOffset ms into its source.
 * sourceInfo and region are handed on to the section that shows the segment. EMPTY stands for a
 * scene with no media.
 */
public class Segment {

    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_PHOTO = 1;

    /** What a photo (PLACEHOLDER_URL) or video (ALTERNATE_URL) that could not be fetched shows. */
    public static final URL PLACEHOLDER_URL = new URL("asset", "", "/placeholder/photo");
    public static final URL ALTERNATE_URL = new URL("asset", "", "/placeholder/video");

    public static final Segment EMPTY = new Segment(-1, null, 0, 0, 0, 0, null, null, 0);

    private final int mediaType;
    private URL url;
    private long startTime;
    private final long clipDuration;
    private final long duration;
    private final int orientation;
    private Object sourceInfo;
    private final Object region;
    private final long trackOffset;

    public Segment(int mediaType, URL url, long startTime, long clipDuration, long duration, int orientation,
                   Object sourceInfo, Object region, long trackOffset) {
        this.mediaType = mediaType;
        this.url = url;
        this.startTime = startTime;
        this.clipDuration = clipDuration;
        this.duration = duration;
        this.orientation = orientation;
        this.sourceInfo = sourceInfo;
        this.region = region;
        this.trackOffset = trackOffset;
    }

    public int getMediaType() {
        return mediaType;
    }

    public URL getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getClipDuration() {
        return clipDuration;
    }

    public long getDuration() {
        return duration;
    }

    public int getOrientation() {
        return orientation;
    }

    public Object getSourceInfo() {
        return sourceInfo;
    }

    public Object getRegion() {
        return region;
    }

    /** The asset cache points a segment at the file it prepared. */
    public void setUrl(URL url) {
        this.url = url;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The asset cache's names: the media type, the item and the clip's length. */
    public int getType() {
        return mediaType;
    }

    public MediaItem getItem() {
        return getMediaItem();
    }

    public long getLength() {
        return clipDuration;
    }

    /** The size of the item's picture (0 without an item). */
    public int getWidth() {
        return getMediaItem() != null ? getMediaItem().getVideoWidth() : 0;
    }

    public int getHeight() {
        return getMediaItem() != null ? getMediaItem().getVideoHeight() : 0;
    }

    public long getTrackOffset() {
        return trackOffset;
    }

    /**
     * The library item the segment shows (its sourceInfo), or null for a segment of no item.
     */
    public MediaItem getMediaItem() {
        return sourceInfo instanceof MediaItem ? (MediaItem) sourceInfo : null;
    }

    /**
     * Only a segment of a library item can be picked for a story.
     */
    public boolean isSelectable() {
        return getMediaItem() != null;
    }

    public boolean isPhoto() {
        return mediaType == MEDIA_TYPE_PHOTO;
    }

    public boolean isVideo() {
        return mediaType == MEDIA_TYPE_VIDEO;
    }

    /** A photo or video scene (not the story's audio or an empty scene). */
    public boolean isMediaContent() {
        return isPhoto() || isVideo();
    }

    /** Points the segment at another copy of its item (e.g. the one a download made). */
    public void setMediaItem(MediaItem item) {
        this.sourceInfo = item;
    }
}
