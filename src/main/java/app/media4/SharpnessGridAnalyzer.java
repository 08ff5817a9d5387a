/*
 * Scores image sharpness on a grid of cells over the central part of a bitmap, for subclasses that
 * call scoreGrid. The pixels are copied once in the constructor, and all later reads use that
 * array. For each cell, scoreRegion finds the strongest colour step between neighbouring pixels,
 * sampling every step pixels. It then divides that step by the colour range in a small window
 * around the point, so a wide range lowers the score, and normalizes the result.
 */
package app.media4;

import android.graphics.Bitmap;

import app.curation.ColorMath;

public abstract class SharpnessGridAnalyzer implements ScoreProvider
{
    private int width;
    private int height;
    private int step;
    private int[] pixels;
    private float contrast;

    /**
     * stepSize must be positive, because at 0 the sampling loops in scoreRegion never advance.
     */
    public SharpnessGridAnalyzer(Bitmap image, int stepSize)
    {
        this(image, stepSize, 57f);
    }

    public SharpnessGridAnalyzer(Bitmap image, int stepSize, float contrast)
    {
        width = image.getWidth();
        height = image.getHeight();
        step = stepSize;
        pixels = new int[width * height];
        this.contrast = contrast;
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Normalize sharpness score value
     * 
     * @param value
     *            the value to normalize
     * @return normalized value
     */
    private float normalize(float value)
    {
        return (value - 0.730f) / 0.157f;
    }

    private float scoreRegion(int x0, int x1, int y0, int y1)
    {
        // If no sampled point has a positive gradient, the location stays at (0, 0) and maxValue
        // at 0, so the raw sharpness is 0.
        int maxX = 0;
        int maxY = 0;
        int maxValue = 0;

        for (int x = x0; x < x1; x += step)
            for (int y = y0; y < y1; y += step)
            {
                int value = gradientAt(x, y);
                if (value > maxValue)
                {
                    maxValue = value;
                    maxX = x;
                    maxY = y;
                }
            }

        float range = localColorRange(maxX, maxY);
        // maxValue is an int but contrast is a float, so the division is done in float. Example:
        // maxValue 100, contrast 57 and range 100 give 100/157 * 1.2235 ≈ 0.779, which normalizes
        // to about 0.31.
        float sharpness = (float) (maxValue / (contrast + range) * (contrast / 255f + 1.0));
        sharpness = normalize(sharpness);

        return sharpness;
    }

    /**
     * Returns the largest channel difference to the four direct neighbours, skipping any that lie
     * outside the image, so border pixels compare only with neighbours that exist.
     */
    private int gradientAt(int x, int y)
    {
        int dx0 = 0;
        int dx1 = 0;
        int dy0 = 0;
        int dy1 = 0;

        if (x + 1 < width)
            dx0 = pixelDifference(x, y, x + 1, y);

        if (y + 1 < height)
            dx1 = pixelDifference(x, y, x, y + 1);

        if (x - 1 >= 0)
            dy0 = pixelDifference(x, y, x - 1, y);

        if (y - 1 >= 0)
            dy1 = pixelDifference(x, y, x, y - 1);

        return ColorMath.max(dx0, dx1, dy0, dy1);
    }

    /**
     * Scans an 8 by 8 window, columns x-4 to x+3 and rows y-4 to y+3, clipped to the image and
     * skipping the centre pixel. It returns the widest spread found in any one channel.
     */
    private int localColorRange(int x, int y)
    {
        final int octants = 8;
        final int W = octants >> 1;

        int minR = Integer.MAX_VALUE;
        int maxR = 0;
        int minG = Integer.MAX_VALUE;
        int maxG = 0;
        int minB = Integer.MAX_VALUE;
        int maxB = 0;

        for (int sx = x - W; sx < x + W; sx++)
            for (int sy = y - W; sy < y + W; sy++)
                if (sx >= 0 && sx < width && sy >= 0 && sy < height && (sx != x || sy != y))
                {
                    int pixel = pixels[sy * width + sx];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    if (r < minR)
                        minR = r;
                    if (r > maxR)
                        maxR = r;
                    if (g < minG)
                        minG = g;
                    if (g > maxG)
                        maxG = g;
                    if (b < minB)
                        minB = b;
                    if (b > maxB)
                        maxB = b;
                }

        return ColorMath.max(maxR - minR, maxG - minG, maxB - minB);
    }

    /**
     * Alpha is ignored. Example: 0xFF102030 and 0xFF182010 differ by 8, 0 and 32 per channel,
     * giving 32.
     */
    private int pixelDifference(int x1, int y1, int x2, int y2)
    {
        int pixel1 = pixels[y1 * width + x1];
        int pixel2 = pixels[y2 * width + x2];

        int r = Math.abs(((pixel2 >> 16) & 0xff) - ((pixel1 >> 16) & 0xff));
        int g = Math.abs(((pixel2 >> 8) & 0xff) - ((pixel1 >> 8) & 0xff));
        int b = Math.abs(((pixel2) & 0xff) - ((pixel1) & 0xff));

        return ColorMath.max(r, g, b);
    }

    protected float[] scoreGrid()
    {
        final int total = 12;

        float[] scores = new float[total];

        // Landscape images get 4 columns by 3 rows and all others 3 by 4, always 12 cells filled
        // row by row. Example: 1200x800 gives x from 200 in steps of 200 and y from 133 in steps
        // of 177, covering roughly the middle two thirds.
        int regions = width > height ? 4 : 3;
        int slices = total / regions;
        int y0 = height / 6;
        int yRange = height * 2 / (slices * 3);

        for (int y = 0; y < slices; y++)
        {
            int x0 = width / 6;
            int xRange = width * 2 / (regions * 3);

            for (int x = 0; x < regions; x++)
            {
                scores[y * regions + x] = scoreRegion(x0, x0 + xRange, y0, y0 + yRange);
                x0 += xRange;
            }
            y0 += yRange;
        }

        return scores;
    }
}
