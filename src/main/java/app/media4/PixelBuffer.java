/*
 * Wraps a bitmap and copies its ARGB pixels into an array the first time getPixels is called.
 * toBitmap builds a new bitmap from that cached array, so getPixels must have run first.
 */
package app.media4;

import android.graphics.Bitmap;

public class PixelBuffer
{
    private int[] pixels;
    private Bitmap bitmap;

    public PixelBuffer(Bitmap image)
    {
        bitmap = image;
    }

    public Bitmap toBitmap()
    {
        return Bitmap.createBitmap(pixels, 0, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public int[] getPixels()
    {
        if (pixels == null)
        {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        return pixels;
    }
}
