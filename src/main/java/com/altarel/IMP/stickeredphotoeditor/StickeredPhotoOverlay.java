package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Something laid over a stickered photo (a sticker): its centre as fractions of the picture's
 * width and height, its size as fractions of the picture's width, and its rotation in degrees.
 */
public abstract class StickeredPhotoOverlay {

    public enum Type {
        STICKER
    }

    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float width;
    private float height;
    private float rotation;

    protected StickeredPhotoOverlay() {
    }

    /** Reads the fields writeToStream wrote, in its order. */
    StickeredPhotoOverlay(ObjectInput in) throws IOException {
        centerX = in.readFloat();
        centerY = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        rotation = in.readFloat();
    }

    void writeToStream(ObjectOutput out) throws IOException {
        out.writeFloat(centerX);
        out.writeFloat(centerY);
        out.writeFloat(width);
        out.writeFloat(height);
        out.writeFloat(rotation);
    }

    public abstract Type getType();

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
