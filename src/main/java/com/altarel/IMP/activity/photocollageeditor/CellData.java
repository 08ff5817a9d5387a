package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * One cell of a collage layout: where it lies in the collage (frame, as fractions 0..1 of the
 * collage's side), the item it shows, and how that item is framed in it: scale (1 = the item
 * just covers the cell) and the visible centre (offsetX/offsetY, as fractions of the scaled item;
 * 0.5 = centred).
 */
public class CellData {
    public final RectF frame;
    public MediaItem item;
    public float scale = 1;
    public float offsetX = 0.5f;
    public float offsetY = 0.5f;

    public CellData(RectF frame, MediaItem item) {
        this.frame = new RectF(frame);
        this.item = item;
    }

    public CellData(CellData other) {
        this(other.frame, other.item);
        scale = other.scale;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
    }

    public Orientation getOrientation() {
        return Orientation.of(frame.width(), frame.height());
    }

    /** Cells of one kind take each other's framing as it is. */
    public Orientation getKind() {
        return getOrientation();
    }
}
