/*
 * Holds a pixel width and height that never change. Any int is accepted, including zero or
 * negative values, and toString shows 640 by 480 as "640x480".
 */
package com.gallavio.util;

/**
 * A width and a height in pixels.
 */
public class Dimension {

    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
