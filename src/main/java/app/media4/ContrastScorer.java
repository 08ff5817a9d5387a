package app.media4;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.curation.ColorMath;

// Scores the contrast of a picture by sampling pixels in its central area,
// sorting their contrast values and summing the highest third of them,
// divided by the number of all samples.
public class ContrastScorer {
    private Bitmap bitmap;

    private Float contrast;

    public ContrastScorer(Bitmap image) {
        bitmap = image;
    }

    /**
     * Get a ((0-255)-(0-255)) rough contrast for given pixel
     * @param x of pixel
     * @param y of pixel
     */
    private double pixelContrast(int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int R = (pixel >> 16) & 0xff;
        int G = (pixel >> 8) & 0xff;
        int B = pixel & 0xff;
        // Channel spread max minus min, range 0 to 255; e.g. RGB (200, 100, 50) gives 150. The
        // masks drop the alpha byte.
        return (double) ColorMath.max(R, G, B) - ColorMath.min(R, G, B);
    }

    private float averageTopThird (int yStart, int yEnd, int yStep, int xStart, int xEnd, int xStep) {

        List<Double> contrasts = new ArrayList<>();
        for (int y = yStart; y < yEnd; y += yStep) {
            for (int x = xStart; x < xEnd; x += xStep) {
                contrasts.add(pixelContrast(x, y));
            }
        }

        // With fewer than three samples this is 0, so the score is 0.
        int theRichest = contrasts.size() / 3;
        double sum = 0;

        // Sort descending
        Collections.sort(contrasts, Collections.<Double>reverseOrder());

        Iterator<Double> it = contrasts.iterator();
        for (int i = 0; i < theRichest; i++) {
            sum += it.next();
        }

        // Sum of the top third divided by the number of all samples
        return (float) sum / contrasts.size();
    }

    public float getContrast() {
        // Computed once and cached; later calls do not read the bitmap again.
        if (contrast == null) {
            // probe the central area
            int yMin = bitmap.getHeight() / 5;
            // The +1 keeps the band non-empty and includes the 4/5 row. E.g. height 100 gives rows
            // 20 to 80 in steps of 6, which is 11 rows.
            int yMax = 4 * bitmap.getHeight() / 5 + 1;
            int vStep = Math.max((yMax - yMin) / 10, 1);
            int xMin = bitmap.getWidth() / 5;
            int xMax = 4 * bitmap.getWidth() / 5 + 1;
            int hStep = Math.max((xMax - xMin) / 10, 1);
            contrast = averageTopThird(yMin, yMax, vStep, xMin, xMax, hStep);
        }
        return contrast;
    }
}
