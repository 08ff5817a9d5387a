package com.altarel.IMP.activity.photocollageeditor;

/**
 * The collage's border: what fills the space around and between the cells (a colour, or one of
 * the CollageLayoutPreset patterns), how wide the outer border is and how round the cells'
 * corners are, both as fractions of the collage's side.
 */
public final class PhotoCollageBorder {

    public enum Type {
        COLOR,
        PATTERN
    }

    /** A border colour (ARGB) with its "#RRGGBB" form. */
    public static final class BorderColor {
        private final int argb;

        public BorderColor(int argb) {
            this.argb = argb;
        }

        public int getArgb() {
            return argb;
        }

        public String getHexValue() {
            return String.format("#%06X", argb & 0xFFFFFF);
        }
    }

    private Type type;
    private BorderColor color;
    private CollageLayoutPreset pattern;
    private float width;
    private float cornerRadius;

    public PhotoCollageBorder(BorderColor color, float width, float cornerRadius) {
        this.type = Type.COLOR;
        this.color = color;
        this.width = width;
        this.cornerRadius = cornerRadius;
    }

    public PhotoCollageBorder(CollageLayoutPreset pattern, float width, float cornerRadius) {
        this.type = Type.PATTERN;
        this.pattern = pattern;
        this.color = new BorderColor(0xFFFFFFFF);
        this.width = width;
        this.cornerRadius = cornerRadius;
    }

    public PhotoCollageBorder(PhotoCollageBorder other) {
        this.type = other.type;
        this.color = other.color;
        this.pattern = other.pattern;
        this.width = other.width;
        this.cornerRadius = other.cornerRadius;
    }

    public Type getType() {
        return type;
    }

    public BorderColor getColor() {
        return color;
    }

    public CollageLayoutPreset getPattern() {
        return pattern;
    }

    public float getWidth() {
        return width;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }
}
