// Stand-in for the IMG.LY SDK's ConvertUtils (outside code): value conversions.
package ly.img.android.pesdk.utils;

public final class ConvertUtils {
    private ConvertUtils() {
    }

    /** @return the value, 0 for null */
    public static float toFloatValue(Float value) {
        return value != null ? value : 0F;
    }
}
