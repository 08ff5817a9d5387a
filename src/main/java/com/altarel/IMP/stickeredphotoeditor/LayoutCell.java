package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The one cell of a stickered photo's layout: the photo shown in it, its bounds (fractions of the
 * layout), its zoom and the point of the photo kept in the centre (fractions of the photo).
 */
public class LayoutCell {

    public MediaItem item;
    public double x;
    public double y;
    public double width;
    public double height;
    public float zoom = 1.0f;
    public float centerX = 0.5f;
    public float centerY = 0.5f;

    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
