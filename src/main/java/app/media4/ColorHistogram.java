/*
 * Builds equal-width color histograms from packed pixels and rescales a histogram into fractions
 * that sum to one.
 */
package app.media4;

import android.graphics.Color;

public class ColorHistogram {

    public static int[] histogram(int[] pixels, int bucketCount, boolean grayscale) {
        int[] greyBuckets = new int[bucketCount];
        int[] redBuckets = new int[bucketCount];
        int[] greenBuckets = new int[bucketCount];
        int[] blueBuckets = new int[bucketCount];

        for (int color : pixels) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            if (grayscale) {
                // The luma weights sum to one, so white gives 255/256*16 = 15.94, bucket 15 of 16,
                // and the index never reaches bucketCount.
                int gray = (int) ((0.299f * red + 0.587f * green + 0.114f * blue) / 256 * bucketCount);
                greyBuckets[gray]++;
            } else {
                redBuckets[(int) (red / 256.F * bucketCount)]++;
                greenBuckets[(int) (green / 256.F * bucketCount)]++;
                blueBuckets[(int) (blue / 256.F * bucketCount)]++;
            }
        }

        // calculate total histogram.

        if (grayscale)
            return greyBuckets;

        int[] buckets = new int[bucketCount];
        for (int i = 0; i < bucketCount; i++) {
            // Each combined bucket takes the largest of its three channel counts, not their sum.
            buckets[i] = Math.max(redBuckets[i], Math.max(greenBuckets[i], blueBuckets[i]));
        }

        return buckets;
    }

    public static float[] normalize(int[] base, int bucketCount) {
        float[] p1 = new float[bucketCount];
        // Source buckets map by index: 256 into 16 gives a size of 16, so source 37 lands in
        // bucket 37/16 = 2.
        float bucketSize = (float) base.length / bucketCount;

        float totalCount = 0;

        for (int i = 0; i < base.length; i++) {
            p1[(int) (i / bucketSize)] += base[i];
        }

        for (int i = 0; i < bucketCount; i++) {
            totalCount += p1[i];
        }

        for (int i = 0; i < bucketCount; i++) {
            // An all-zero input makes totalCount zero, so every bucket becomes NaN.
            p1[i] = p1[i] / totalCount;
        }

        return p1;
    }
}
