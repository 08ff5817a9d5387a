package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Something laid over a collage (a sticker): its centre and size as fractions of the collage's
 * side, and its rotation in degrees. Subclasses hear each change.
 */
public abstract class PhotoCollageOverlay {

    public enum Type {
        STICKER
    }

    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;

    protected PhotoCollageOverlay() {
    }

    /** Reads the fields writeOverlay wrote, in its order. */
    PhotoCollageOverlay(ObjectInput in) throws IOException {
        centerX = in.readFloat();
        centerY = in.readFloat();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        rotation = in.readFloat();
    }

    void writeOverlay(ObjectOutput out) throws IOException {
        out.writeFloat(centerX);
        out.writeFloat(centerY);
        out.writeFloat(scaleX);
        out.writeFloat(scaleY);
        out.writeFloat(rotation);
    }

    public abstract Type getType();

    /** Whether the overlay still shows on the collage. */
    public abstract boolean isInBounds();

    public abstract boolean isHorizontallyVisible();

    protected void onRotationChanged(float rotation) {
    }

    protected void onPositionChanged(float dx, float dy) {
    }

    protected void onScaleChanged(float scale) {
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterX(float centerX) {
        float dx = centerX - this.centerX;
        this.centerX = centerX;
        onPositionChanged(dx, 0);
    }

    public void setCenterY(float centerY) {
        float dy = centerY - this.centerY;
        this.centerY = centerY;
        onPositionChanged(0, dy);
    }

    /** The overlay's width, as a fraction of the collage's side. */
    public float getWidth() {
        return scaleX;
    }

    public float getHeight() {
        return scaleY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        onScaleChanged(scaleX);
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        onScaleChanged(scaleY);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        onRotationChanged(rotation);
    }
}
