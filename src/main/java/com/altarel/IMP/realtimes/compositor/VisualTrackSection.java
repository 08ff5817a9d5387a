package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A section of a picture track: a video clip or a photo, with the size and rotation its frames
 * are output in.
 */
public class VisualTrackSection extends TrackSection {

    public enum MediaType {
        unknown,
        video,
        photo
    }

    private MediaType mediaType;
    private int width;
    private int height;
    private int rotation;
    private boolean firstSection;
    private boolean lastSection;
    private final float playbackRate = 1f;
    private final int renderMode = 0;
    private final boolean filterEnabled = true;
    private final boolean dropNeeded = false;

    public VisualTrackSection(URL source, int sourceOffset, int startTime, int endTime, MediaType mediaType) {
        super(source, sourceOffset, startTime, endTime);
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public boolean isPhoto() {
        return mediaType == MediaType.photo;
    }

    public boolean isVideo() {
        return mediaType == MediaType.video;
    }

    /**
     * A section whose media is not known yet.
     */
    public boolean isEmpty() {
        return mediaType == MediaType.unknown;
    }

    /**
     * Shows the section as a still, e.g. when its video can't be decoded.
     */
    public void switchToPhoto() {
        mediaType = MediaType.photo;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFirstSection(boolean firstSection) {
        this.firstSection = firstSection;
    }

    public void setLastSection(boolean lastSection) {
        this.lastSection = lastSection;
    }

    /**
     * How fast the section's video plays (1: as recorded).
     */
    public float getPlaybackRate() {
        return playbackRate;
    }

    /**
     * The renderer's drawing mode for the section (0: drawn as it is).
     */
    public int getRenderMode() {
        return renderMode;
    }

    /**
     * Whether the story's filter is drawn over the section.
     */
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * Whether the frames decoded ahead of a seek are dropped rather than shown.
     */
    public boolean needsDrop() {
        return dropNeeded;
    }

    /**
     * The media the section shows, for logs.
     */
    public String getMedia() {
        return mediaType + ":" + getSource();
    }
}
