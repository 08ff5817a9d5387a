// Stand-in for the IMG.LY SDK's ColorMatrixUtils (outside code): colour matrices for a sticker's
// saturation, contrast, brightness and opacity. 0 leaves saturation, contrast and brightness as
// they are; an opacity of 1 keeps the alpha.
package ly.img.android.pesdk.utils;

import android.graphics.ColorMatrix;

public final class ColorMatrixUtils {

    private ColorMatrixUtils() {
    }

    /** Saturation -1 (grey) to 1 (twice as saturated). */
    public static ColorMatrix saturationMatrix(float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1f + saturation);
        return matrix;
    }

    /** Contrast -1 (flat grey) to 1 (twice the contrast), around the middle grey. */
    public static ColorMatrix contrastMatrix(float contrast) {
        float scale = 1f + contrast;
        float offset = 127.5f * (1f - scale);
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
    }

    /** Brightness -1 (black) to 1 (white), added to each colour channel. */
    public static ColorMatrix brightnessMatrix(float brightness) {
        float offset = 255f * brightness;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }

    /** Opacity 0 (transparent) to 1 (as is), multiplied into the alpha. */
    public static ColorMatrix opacityMatrix(float opacity) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(1f, 1f, 1f, opacity);
        return matrix;
    }
}
