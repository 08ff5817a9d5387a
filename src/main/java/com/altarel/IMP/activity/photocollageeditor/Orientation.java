package com.altarel.IMP.activity.photocollageeditor;

/**
 * The shape of a collage cell: wider than high, higher than wide, or square.
 */
public enum Orientation {
    LANDSCAPE,
    PORTRAIT,
    SQUARE;

    static Orientation of(float width, float height) {
        if (width > height) {
            return LANDSCAPE;
        }
        return width < height ? PORTRAIT : SQUARE;
    }
}
