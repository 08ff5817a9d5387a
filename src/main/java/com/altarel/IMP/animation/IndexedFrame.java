package com.altarel.IMP.animation;

/**
 * One GIF frame: each pixel's index into the palette, row by row.
 */
public class IndexedFrame {

    public final int width;
    public final int height;
    public final byte[] indices;
    public final int[] palette;

    public IndexedFrame(int width, int height, byte[] indices, int[] palette) {
        this.width = width;
        this.height = height;
        this.indices = indices;
        this.palette = palette;
    }
}
