package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the overlays (stickers) of a sticker set over a picture and lets the editor move, turn
 * and size them. The picture lies in the bounds set with setImageBounds (this view's
 * coordinates); each overlay is drawn by its renderer, in the set's order.
 */
public class StickeredPhotoOverlayEditorView extends View {

    private StickerSet layout = new StickerSet();
    private final Map<StickeredPhotoOverlay, OverlayRenderer> renderers = new HashMap<>();
    private final RectF imageRect = new RectF();

    public StickeredPhotoOverlayEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayout(StickerSet layout) {
        this.layout = layout;
        reloadOverlays();
    }

    /** Makes a renderer for each overlay of the set that has none yet (overlays were added). */
    public void reloadOverlays() {
        for (StickeredPhotoOverlay overlay : layout.getOverlays()) {
            if (!renderers.containsKey(overlay) && overlay.getType() == StickeredPhotoOverlay.Type.STICKER) {
                renderers.put(overlay, new StickerRenderer(getContext(), overlay));
            }
        }
        invalidate();
    }

    /** Draws again (the set's order changed). */
    public void invalidateOverlays() {
        invalidate();
    }

    public void setImageBounds(int left, int top, int right, int bottom) {
        imageRect.set(left, top, right, bottom);
        invalidate();
    }

    /** Moves the overlay by a scroll's distance (pixels; positive = finger moved left/up). */
    public void moveOverlay(StickeredPhotoOverlay overlay, float distanceX, float distanceY) {
        if (imageRect.width() > 0 && imageRect.height() > 0) {
            overlay.setCenterX(overlay.getCenterX() - distanceX / imageRect.width());
            overlay.setCenterY(overlay.getCenterY() - distanceY / imageRect.height());
        }
        invalidate();
    }

    public void scaleOverlay(StickeredPhotoOverlay overlay, float factor) {
        overlay.setWidth(overlay.getWidth() * factor);
        overlay.setHeight(overlay.getHeight() * factor);
        invalidate();
    }

    public void rotateOverlay(StickeredPhotoOverlay overlay, float rotation) {
        overlay.setRotation(rotation);
        invalidate();
    }

    /** The top overlay under the point (screen coordinates), or null. */
    public StickeredPhotoOverlay findOverlayAt(int x, int y) {
        float side = imageRect.width();
        if (side <= 0) {
            return null;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float px = x - location[0] - imageRect.left;
        float py = y - location[1] - imageRect.top;
        List<StickeredPhotoOverlay> overlays = layout.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            StickeredPhotoOverlay overlay = overlays.get(i);
            if (contains(overlay, px, py)) {
                return overlay;
            }
        }
        return null;
    }

    /** The overlay under the middle of two fingers, else under either finger, or null. */
    public StickeredPhotoOverlay findOverlayBetween(int x0, int y0, int x1, int y1) {
        StickeredPhotoOverlay overlay = findOverlayAt((x0 + x1) / 2, (y0 + y1) / 2);
        if (overlay == null) {
            overlay = findOverlayAt(x0, y0);
        }
        if (overlay == null) {
            overlay = findOverlayAt(x1, y1);
        }
        return overlay;
    }

    /** Whether the overlay's centre was dragged off a picture of that size (it is dropped). */
    public boolean isInRemovalArea(StickeredPhotoOverlay overlay, int width, int height) {
        float x = overlay.getCenterX() * width;
        float y = overlay.getCenterY() * height;
        return x < 0 || y < 0 || x > width || y > height;
    }

    public void onOverlayRemoved(StickeredPhotoOverlay overlay) {
        renderers.remove(overlay);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(imageRect.left, imageRect.top);
        for (StickeredPhotoOverlay overlay : layout.getOverlays()) {
            OverlayRenderer renderer = renderers.get(overlay);
            if (renderer != null) {
                renderer.render(canvas, imageRect.width(), imageRect.height());
            }
        }
        canvas.restore();
    }

    /** Whether the point (pixels of the picture) lies on the turned overlay. */
    private boolean contains(StickeredPhotoOverlay overlay, float x, float y) {
        float cx = overlay.getCenterX() * imageRect.width();
        float cy = overlay.getCenterY() * imageRect.height();
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-overlay.getRotation(), cx, cy);
        float[] point = {x, y};
        unrotate.mapPoints(point);
        return Math.abs(point[0] - cx) <= overlay.getWidth() * imageRect.width() / 2
                && Math.abs(point[1] - cy) <= overlay.getHeight() * imageRect.width() / 2;
    }
}
