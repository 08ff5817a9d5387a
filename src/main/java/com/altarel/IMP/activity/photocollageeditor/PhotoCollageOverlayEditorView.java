package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a collage's overlays (stickers) over the collage and lets the editor move, turn and size
 * them. The collage lies in the bounds set with setBounds (this view's coordinates); an overlay
 * dragged off the collage shows faded and is dropped when committed.
 */
public class PhotoCollageOverlayEditorView extends View {

    private FileDeleteHandler overlays = new FileDeleteHandler();
    private final List<OverlayRenderer> renderers = new ArrayList<>();
    private final RectF collageRect = new RectF();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PhotoCollageOverlay handlesFor;

    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(4);
        handlePaint.setColor(0xFFFFFFFF);
    }

    public void setLayout(FileDeleteHandler overlays) {
        this.overlays = overlays;
        refresh();
    }

    /** Makes the overlays' renderers again (overlays were added or removed). */
    public void refresh() {
        renderers.clear();
        for (PhotoCollageOverlay overlay : overlays.getOverlays()) {
            renderers.add(new StickerOverlayRenderer(getContext(), overlay));
        }
        invalidate();
    }

    /** The collage's place in this view: the square centred in the given rectangle. */
    public void setBounds(int left, int top, int right, int bottom) {
        float side = Math.min(right - left, bottom - top);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        collageRect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        invalidate();
    }

    /** The top overlay under the point (screen coordinates), or null; its handles show. */
    public PhotoCollageOverlay findOverlayAt(int x, int y) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float side = collageRect.width();
        if (side <= 0) {
            return null;
        }
        float px = (x - location[0] - collageRect.left) / side;
        float py = (y - location[1] - collageRect.top) / side;
        List<PhotoCollageOverlay> list = overlays.getOverlays();
        for (int i = list.size() - 1; i >= 0; i--) {
            PhotoCollageOverlay overlay = list.get(i);
            if (contains(overlay, px, py)) {
                handlesFor = overlay;
                invalidate();
                return overlay;
            }
        }
        return null;
    }

    /** The overlay under the middle of two fingers, else under either finger, or null. */
    public PhotoCollageOverlay findOverlayByPointers(int x0, int y0, int x1, int y1) {
        PhotoCollageOverlay overlay = findOverlayAt((x0 + x1) / 2, (y0 + y1) / 2);
        if (overlay == null) {
            overlay = findOverlayAt(x0, y0);
        }
        if (overlay == null) {
            overlay = findOverlayAt(x1, y1);
        }
        return overlay;
    }

    public void setOverlayAngle(PhotoCollageOverlay overlay, float angle) {
        overlay.setRotation(angle);
        invalidate();
    }

    public void scaleOverlay(PhotoCollageOverlay overlay, float factor) {
        overlay.setScaleX(overlay.getWidth() * factor);
        overlay.setScaleY(overlay.getHeight() * factor);
        invalidate();
    }

    /** Moves the overlay by a scroll's distance (pixels; positive = finger moved left/up). */
    public void moveOverlay(PhotoCollageOverlay overlay, float distanceX, float distanceY) {
        float side = collageRect.width();
        if (side > 0) {
            overlay.setCenterX(overlay.getCenterX() - distanceX / side);
            overlay.setCenterY(overlay.getCenterY() - distanceY / side);
        }
        invalidate();
    }

    public void hideHandles() {
        handlesFor = null;
        invalidate();
    }

    /** An overlay dragged off the collage is dropped when the drag ends. */
    public boolean isDraggable(PhotoCollageOverlay overlay) {
        return !overlay.isInBounds();
    }

    /** Ends the drag of an overlay dragged off the collage: it is no longer shown. */
    public void commitOverlay(PhotoCollageOverlay overlay) {
        for (int i = renderers.size() - 1; i >= 0; i--) {
            if (renderers.get(i).getOverlay() == overlay) {
                renderers.remove(i);
            }
        }
        if (handlesFor == overlay) {
            handlesFor = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = collageRect.width();
        canvas.save();
        canvas.translate(collageRect.left, collageRect.top);
        for (OverlayRenderer renderer : renderers) {
            PhotoCollageOverlay overlay = renderer.getOverlay();
            renderer.setAlpha(overlay.isInBounds() ? 255 : 128);
            renderer.render(canvas, side);
            if (overlay == handlesFor) {
                canvas.save();
                canvas.translate(overlay.getCenterX() * side, overlay.getCenterY() * side);
                canvas.rotate(overlay.getRotation());
                float w = overlay.getWidth() * side / 2;
                float h = overlay.getHeight() * side / 2;
                canvas.drawRect(-w, -h, w, h, handlePaint);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /** Whether the point (fractions of the collage's side) lies on the turned overlay. */
    private static boolean contains(PhotoCollageOverlay overlay, float x, float y) {
        Matrix unrotate = new Matrix();
        unrotate.setRotate(-overlay.getRotation(), overlay.getCenterX(), overlay.getCenterY());
        float[] point = {x, y};
        unrotate.mapPoints(point);
        return Math.abs(point[0] - overlay.getCenterX()) <= overlay.getWidth() / 2
                && Math.abs(point[1] - overlay.getCenterY()) <= overlay.getHeight() / 2;
    }
}
