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
}
