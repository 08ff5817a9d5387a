// Stand-in for the IMG.LY SDK's ClampUtils (outside code): keeps a value within bounds.
package ly.img.android.pesdk.utils;

public final class ClampUtils {

    private ClampUtils() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
