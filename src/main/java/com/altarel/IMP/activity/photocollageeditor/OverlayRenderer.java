package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Canvas;

/**
 * Draws one overlay. draw paints it at its own size (getOverlayWidth x getOverlayHeight) at the
 * canvas origin; render places that on a collage of the given side, its width the overlay's
 * width and its height in proportion.
 */
public abstract class OverlayRenderer {
    private final PhotoCollageOverlay overlay;
    private int alpha = 255;

    protected OverlayRenderer(PhotoCollageOverlay overlay) {
        this.overlay = overlay;
    }

    public abstract void draw(Canvas c);

    protected abstract float getOverlayWidth();

    protected abstract float getOverlayHeight();

    public PhotoCollageOverlay getOverlay() {
        return overlay;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Draws the overlay centred on its place in a collage of side size, scaled and rotated. */
    public void render(Canvas c, float size) {
        float width = getOverlayWidth();
        float height = getOverlayHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        c.save();
        c.translate(overlay.getCenterX() * size, overlay.getCenterY() * size);
        c.rotate(overlay.getRotation());
        float scale = overlay.getWidth() * size / width;
        c.scale(scale, scale);
        c.translate(-width / 2, -height / 2);
        draw(c);
        c.restore();
    }
}
