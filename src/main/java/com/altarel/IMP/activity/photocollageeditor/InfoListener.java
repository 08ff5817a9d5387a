package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout: its named arrangement of cells (StoryFactory makes them), the border around
 * and between them and the page margin it is shown with. Sizes are fractions of the collage's
 * side.
 */
public final class InfoListener {
    private final String name;
    private final List<CollageCell> cells;
    private PhotoCollageBorder border;
    private float spacing;
    private float margin;

    public InfoListener(String name, List<CollageCell> cells, PhotoCollageBorder border, float spacing, float margin) {
        this.name = name;
        this.cells = cells;
        this.border = border;
        this.spacing = spacing;
        this.margin = margin;
    }

    /** A copy whose cells can be changed without changing this layout's. */
    public InfoListener(InfoListener other) {
        this.name = other.name;
        this.cells = new ArrayList<>(other.cells.size());
        for (CollageCell cell : other.cells) {
            this.cells.add(new CollageCell(cell));
        }
        this.border = new PhotoCollageBorder(other.border);
        this.spacing = other.spacing;
        this.margin = other.margin;
    }

    public String getName() {
        return name;
    }

    public int getCellCount() {
        return cells.size();
    }

    public CollageCell getCell(int index) {
        return cells.get(index);
    }

    /** The index of the cell showing the item, or -1. */
    public int indexOfItem(MediaItem item) {
        for (int i = 0; i < cells.size(); i++) {
            MediaItem cellItem = cells.get(i).item;
            if (cellItem != null && cellItem.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where the cell lies in the collage: its frame inside the outer border, less half the spacing
     * on each side it shares with another cell.
     */
    public void getCellBounds(int index, RectF out) {
        RectF frame = cells.get(index).frame;
        float inset = border.getWidth();
        float inner = getCellScale();
        float half = spacing / 2;
        out.set(inset + frame.left * inner, inset + frame.top * inner,
                inset + frame.right * inner, inset + frame.bottom * inner);
        if (frame.left > 0) out.left += half;
        if (frame.top > 0) out.top += half;
        if (frame.right < 1) out.right -= half;
        if (frame.bottom < 1) out.bottom -= half;
    }

    /** The part of the collage's side the cells share (inside the outer border). */
    public float getCellScale() {
        return 1 - 2 * border.getWidth();
    }

    public PhotoCollageBorder getBorder() {
        return border;
    }

    public void setBorder(PhotoCollageBorder border) {
        this.border = border;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }
}
