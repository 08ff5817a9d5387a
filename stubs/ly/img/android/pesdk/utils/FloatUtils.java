// Stand-in for the IMG.LY SDK's FloatUtils (outside code): keeps a float within bounds.
package ly.img.android.pesdk.utils;

public final class FloatUtils {

    private FloatUtils() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
