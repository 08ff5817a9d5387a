// Stand-in for the IMG.LY SDK's MathUtils (outside code): small number helpers.
package ly.img.android.pesdk.utils;

public final class MathUtils {
    private MathUtils() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float coerceAtLeast(float value, float min) {
        return Math.max(value, min);
    }

    public static float coerceAtMost(float value, float max) {
        return Math.min(value, max);
    }

    public static int coerceIntAtLeast(int value, int min) {
        return Math.max(value, min);
    }

    public static float atLeast(float value, float min) {
        return Math.max(value, min);
    }

    public static int atLeastInt(int value, int min) {
        return Math.max(value, min);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static long limit(long value, long max) {
        return Math.min(value, max);
    }

    public static int limitSize(int size, int maxSize) {
        return Math.min(size, maxSize);
    }

    /**
     * @return the scale, at most 1
     */
    public static float limitScale(float scale) {
        return Math.min(scale, 1f);
    }

    /**
     * @return the scale, at most max
     */
    public static float limitScale(float scale, float max) {
        return Math.min(scale, max);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * @return the angle, in degrees, of the direction from (x2, y2) back to (x1, y1) (a line from the
     * first point to the second is turned by this angle plus 180)
     */
    public static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    public static int coerceAtMost(int value, int max) {
        return Math.min(value, max);
    }

    public static double coerceAtLeast(double value, double min) {
        return Math.max(value, min);
    }
}
