package com.gallavio.util;

/**
 * A requested or measured image size in pixels.
 */
public class Size extends Dimension {

    /** No size requested: any image is large enough. */
    public static final Size DEFAULT = new Size(0, 0);

    public Size(int width, int height) {
        super(width, height);
    }
}
