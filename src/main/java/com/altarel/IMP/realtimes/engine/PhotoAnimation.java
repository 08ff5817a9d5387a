package com.altarel.IMP.realtimes.engine;

import app.gl.TextureRegion;

import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;

/**
 * The slow zoom or pan a photo shows while its section plays, over a photo texture of width x
 * height. Photos take the moving animation types in turn; a section's region is computed from
 * how far through the section the time is.
 */
public class PhotoAnimation {

    public enum PhotoAnimationType {
        None,
        ZoomIn,
        ZoomOut,
        PanLeft,
        PanRight
    }

    /** The most a photo is zoomed in (the region's size shrinks to 1 / MAX_ZOOM). */
    private static final float MAX_ZOOM = 1.2f;

    private final int width;
    private final int height;
    private PhotoTrackSection section;
    private int nextType;

    public PhotoAnimation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasSection(PhotoTrackSection section) {
        return this.section == section;
    }

    public void setSection(PhotoTrackSection section) {
        this.section = section;
    }

    /**
     * A new viewport: the next region is computed afresh for the current section.
     */
    public void onViewportChanged() {
        section = null;
    }

    /**
     * The moving types in turn: ZoomIn, ZoomOut, PanLeft, PanRight, ZoomIn...
     */
    public PhotoAnimationType nextAnimationType(PhotoTrackSection section) {
        PhotoAnimationType[] types = PhotoAnimationType.values();
        PhotoAnimationType type = types[1 + nextType];
        nextType = (nextType + 1) % (types.length - 1);
        return type;
    }

    /**
     * The region of the texture shown at time (ms) of the section, scaled by the viewport's uv
     * scale.
     */
    public TextureRegion computeRegion(PhotoTrackSection section, long time, float uvScaleX, float uvScaleY) {
        int length = section.getEndTime() - section.getStartTime();
        float progress = length <= 0 ? 0f : Math.max(0f, Math.min(1f, (time - section.getStartTime()) / (float) length));
        float zoom;
        float panX = 0.5f;
        switch (section.getAnimationType()) {
            case ZoomIn:
                zoom = 1f + (MAX_ZOOM - 1f) * progress;
                break;
            case ZoomOut:
                zoom = MAX_ZOOM - (MAX_ZOOM - 1f) * progress;
                break;
            case PanLeft:
                zoom = MAX_ZOOM;
                panX = 1f - progress;
                break;
            case PanRight:
                zoom = MAX_ZOOM;
                panX = progress;
                break;
            default:
                zoom = 1f;
                break;
        }
        int regionWidth = Math.round(width / zoom);
        int regionHeight = Math.round(height / zoom);
        int x = Math.round((width - regionWidth) * panX);
        int y = (height - regionHeight) / 2;
        return new TextureRegion(x, y, regionWidth, regionHeight, zoom * uvScaleX, zoom * uvScaleY);
    }
}
