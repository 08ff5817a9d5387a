package app.util;

/**
 * A closed range of float values with a default (the point a slider snaps back to). Values are
 * moved between ranges linearly with mapTo.
 */
public class ValueRange {

    public final float min;
    public final float max;
    public final float defaultValue;

    /** The default is the middle of the range. */
    public ValueRange(float min, float max) {
        this(min, max, (min + max) / 2f);
    }

    public ValueRange(float min, float max, float defaultValue) {
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    /**
     * The value at the same relative position in target, e.g. 50 in 0..100 gives 0.2 in 0..0.4.
     */
    public float mapTo(float value, ValueRange target) {
        return target.min + (value - min) / (max - min) * (target.max - target.min);
    }
}
