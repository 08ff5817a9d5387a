/*
 * Builds a 256-entry tone curve from an image's histogram. prepare samples the pixels into a
 * histogram and reduces it to four shares. computeCurvePoints pulls those shares toward 0.25 each,
 * clamps them to [0.2, 0.3] and rebalances them to sum to 1. The running sums become the knees at
 * input levels 64, 128 and 192. buildCurve then interpolates between the knees, with zero-count
 * tails at both ends clipped to 0 and 255.
 */
package app.media4;

public abstract class ToneCurveBuilder {

    protected final PixelFilter sampler;
    /**
     * Stays null until the first prepare call and is then reused for every later call.
     */
    public float[] curve;

    public ToneCurveBuilder(PixelFilter sampler) {
        super();
        this.sampler = sampler;
    }

    /**
     * Entries whose source share is above 0.25 give up the surplus in proportion to how far they
     * exceed 0.25. The others keep their clamped values.
     */
    private void redistributeExcessHigh(float[] source, float[] dest) {
        float excessRedistribution = 0.0f;
        float totalOverflow = 0.0f;
        /* there is excess in destination buckets so redistribute */
        for (int j = 0 ; j < 4 ; j++)
        {
            if (source[j] > 0.250f)
            {
                totalOverflow = (float) (totalOverflow + (source[j] - 0.250));
                excessRedistribution += source[j];
            }
            else
            {
                excessRedistribution += dest[j];
            }
        }
        float extra = excessRedistribution - 1.0f;
        for (int j = 0; j < 4; j++)
        {
            if (source[j] > 0.250f)
            {
                dest[j] = source[j] - (((source[j] - 0.250f)/totalOverflow) * extra);
            }
        }
    }

    /**
     * Output before radius1 stays 0 and after radius2 is 255. Between them, four linear pieces run
     * from 0 up to v1 at 64, to v2 at 128, to v3 at 192 and to 1 at radius2, with values above 1
     * capped at 255.
     */
    private float[] buildCurve(float v1, float v2, float v3, int radius1, int radius2) {
        float[] curve = new float[256];
        int mi1 = 64;
        int mi2 = 128;
        int mi3 = 192;
        int mi4 = 64;
        for (int i = radius1; i < mi1; i++) {
            float ratio = (float) (i - radius1) / ((float) (mi1 - radius1));
            curve[i] = (0 + ratio * (v1 - 0)) * 255.0f;
        }
        float tail = 255 - radius2;
        for (int i = mi1; i < mi2; i++) {
            float ratio = (float) (i - mi1) / ((float) mi1);
            float val = (v1 + (ratio * (v2 - v1)));
            curve[i] = val > 1.0f ? 255.0f : val * 255.0f;
        }
        for (int i = mi2; i < mi3; i++) {
            float ratio = (float) (i - mi2) / ((float) mi1);
            float val = (v2 + (ratio * (v3 - v2)));
            curve[i] = val > 1.0f ? 255.0f : val * 255.0f;
        }
        for (int i = mi3; i <= radius2;  i++) {
            // Equals (i − 192)/(radius2 − 191). With radius2 = 255 the ratio runs 0 to 63/64, and
            // with radius2 = 240 it runs 0 to 48/49.
            float ratio = (float) (i - mi3) / ((float) (mi4 - tail));
            float val = (v3 + (ratio * (1.0f - v3)));
            curve[i] = val > 1.0f ? 255.0f : val * 255.0f;
        }
        for (int i = radius2 + 1; i <= 255; i++) {
            curve[i] = 255;
        }
        return curve;
    }


    private float[] computeCurvePoints(float[] histogram) {
        float[] targetDist = new float[] { 0.250f, 0.250f, 0.250f, 0.250f };
        final float KAPPA = 0.600f;
        float correctedKappaHigh = 0.3f;
        float correctedKappaLow = 0.2f;
        float[] redistTarget = new float[4];
        float[] curvePoints = new float[5];
        // Moves each share 60% of the way from 0.25 toward the measured share. For h = [0.5, 0.3,
        // 0.1, 0.1] this gives [0.4, 0.28, 0.16, 0.16].
        redistTarget[0] = targetDist[0] + (histogram[0] - targetDist[0])*KAPPA;
        redistTarget[1] = targetDist[1] + (histogram[1] - targetDist[1])*KAPPA;
        redistTarget[2] = targetDist[2] + (histogram[2] - targetDist[2])*KAPPA;
        redistTarget[3] = targetDist[3] + (histogram[3] - targetDist[3])*KAPPA;

        float t1 = redistTarget[0];
        float t2 = redistTarget[1];
        float t3 = redistTarget[2];
        float t4 = redistTarget[3];

        // The example clamps to [0.3, 0.28, 0.2, 0.2], which sums to 0.98 and takes the deficit
        // branch below.
        t1 = Math.max(correctedKappaLow, Math.min(correctedKappaHigh, t1));
        t2 = Math.max(correctedKappaLow, Math.min(correctedKappaHigh, t2));
        t3 = Math.max(correctedKappaLow, Math.min(correctedKappaHigh, t3));
        t4 = Math.max(correctedKappaLow, Math.min(correctedKappaHigh, t4));

        float total = t1 + t2 + t3 + t4;
        if (total > 1.0f)
        {
            /* we have an overflow, redistribute*/
            float[] clamped = new float[] { t1, t2, t3, t4 };
            redistributeExcessHigh(redistTarget, clamped);
            t1 = clamped[0];
            t2 = clamped[1];
            t3 = clamped[2];
            t4 = clamped[3];
        }
        else if (total < 1.0f)
        {
            /* we have an underflow, redistribute*/
            float[] clamped = new float[] { t1, t2, t3, t4 };
            // In the example, buckets 2 and 3 each get 0.01, giving [0.3, 0.28, 0.21, 0.21]. The
            // knees then become 0.3, 0.58 and 0.79.
            redistributeDeficitLow(redistTarget, clamped);
            t1 = clamped[0];
            t2 = clamped[1];
            t3 = clamped[2];
            t4 = clamped[3];
        }
        curvePoints[0] = 0.0f;
        curvePoints[1] = t1;
        curvePoints[2] = t1 + t2;
        curvePoints[3] = t1 + t2 + t3;
        curvePoints[4] = 1.0f;
        return curvePoints;
    }

    /**
     * Reads histogram indices 0 to 255, so the sampler must return at least 256 bins.
     */
    private float[] buildFromHistogram(int[] histogram)
    {
        float[] h = ColorHistogram.normalize(histogram, 4);

        float[] curvePoints = computeCurvePoints(h);
        float threshold = 0.0005f;
        int mi2 = 235;
        int mi1 = 20;
        float v1 = curvePoints[1];
        float v2 = curvePoints[2];
        float v3 = curvePoints[3];

        float radius1 = 0.0f;
        float radius2 = 255.0f;

        // Because the counts are ints, a bin passes the 0.0005 test only when it is zero or below.
        // The scan stops at the first non-empty bin, looking at most 20 bins in from each end.
        for(int x = 0; x < mi1; x++) {
            if(histogram[x] < threshold) {
                radius1 = x;
            } else {
                break;
            }
        }

        for(int x = 255; x > mi2; x--) {
            if(histogram[x] < threshold) {
                radius2 = x;
            }
            else {
                break;
            }
        }

        radius1 = Math.round(radius1);
        radius2 = Math.round(radius2);

        return buildCurve(v1, v2, v3, (int) radius1, (int) radius2);
    }


    private void redistributeDeficitLow(float[] source, float[] dest) {
        float excessRedistribution = 0.0f;
        float totalOverflow = 0.0f;
        /* there is a deficit in destination buckets so redistribute */
        for (int j = 0; j < 4; j++) {
            if (source[j] < 0.250f) {
                // Entries below 0.25 share the missing amount in proportion to how far they fall
                // short of 0.25.
                totalOverflow = (float) (totalOverflow + (0.250 - source[j]));
                excessRedistribution += source[j];
            } else {
                excessRedistribution += dest[j];
            }
        }
        float deficit = 1.0f - excessRedistribution;
        for (int j = 0; j < 4; j++) {
            if (source[j] < 0.250f) {
                dest[j] = source[j] + (((0.250f - source[j]) / totalOverflow) * deficit);
            }
        }
    }

    /**
     * Only the first call reads pixels. Later calls leave the stored curve unchanged, whatever
     * buffer they are given.
     */
    public void prepare(PixelBuffer p)
    {
        if (curve == null)
        {
            int[] pixels = p.getPixels();
            int[] h = sampler.apply(256, pixels);
            curve = buildFromHistogram(h);
        }
    }
}
