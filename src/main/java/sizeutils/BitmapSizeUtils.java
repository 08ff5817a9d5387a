package sizeutils;

/**
 * Size helpers of the photo editor.
 */
public final class BitmapSizeUtils {
    private BitmapSizeUtils() {
    }

    public static int roundToInt(float value) {
        return Math.round(value);
    }
}
