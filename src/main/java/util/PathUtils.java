package util;

/**
 * File name helpers.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** The extension without the dot; "" when the name has none. */
    public static String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 || dot == filename.length() - 1 ? "" : filename.substring(dot + 1);
    }
}
