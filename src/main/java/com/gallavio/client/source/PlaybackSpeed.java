/*
 * Converts numerator/denominator pairs and percentages into speed ratios; ratioOf and fromPercent
 * keep the result within 0.5 to 2.
 */
package com.gallavio.client.source;

public class PlaybackSpeed {

    private static final float UNIT_PLAYBACK_SPEED = 1;
    private float ratio;
    private String name;

    public PlaybackSpeed(String name) {
        this.name = name;
    }

    public static float ratioOf(int num, int den) {
        float ratio = (float) num / (float) den;
        // Clamps the result; for example, 3/1 gives 2 and 1/4 gives 0.5.
        return clamp(ratio);
    }

    public void updateRatio(int num, int den) {
        // Stores the unclamped ratio, so getPercent can report values outside 50 to 200.
        this.ratio = computeRatio(num, den);
    }

    public static float computeRatio(int num, int den) {
        return (float) num / (float) den;
    }

    private static float clamp(float ratio) {
        if (ratio > 2) {
            return 2;
        } else if (ratio < 0.5) {
            return 0.5f;
        } else {
            return ratio;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static float getUnitSpeed() {
        return UNIT_PLAYBACK_SPEED;
    }

    public static long toPercent(float playback) {
        // Truncates toward zero, so 1.255 becomes 125.
        return (long) (playback * 100);
    }

    public static float fromPercent(long speed) {
        // Zero bypasses the clamp and returns 0; otherwise 150 gives 1.5 and 20 gives 0.5.
        if (speed == 0) {
            return 0.0f;
        }
        float ratio = speed / 100f;
        return clamp(ratio);
    }

    public long getPercent() {
        return toPercent(ratio);
    }
}
