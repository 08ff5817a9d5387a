package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Canvas;

/**
 * Draws one overlay of a stickered photo. draw paints it at its own size (getWidth x getHeight)
 * at the canvas origin; render places that on a picture of the given size: centred on the
 * overlay's centre, turned by its rotation, its width the overlay's width and its height in
 * proportion.
 */
public abstract class OverlayRenderer {
    private final StickeredPhotoOverlay overlay;
    private int alpha = 255;

    protected OverlayRenderer(StickeredPhotoOverlay overlay) {
        this.overlay = overlay;
    }

    public abstract void draw(Canvas canvas);

    protected abstract float getWidth();

    protected abstract float getHeight();

    public StickeredPhotoOverlay getOverlay() {
        return overlay;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void render(Canvas canvas, float pictureWidth, float pictureHeight) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(overlay.getCenterX() * pictureWidth, overlay.getCenterY() * pictureHeight);
        canvas.rotate(overlay.getRotation());
        float scale = overlay.getWidth() * pictureWidth / width;
        canvas.scale(scale, scale);
        canvas.translate(-width / 2, -height / 2);
        draw(canvas);
        canvas.restore();
    }
}
