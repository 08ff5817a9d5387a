package common;

import java.io.File;

/**
 * File name helpers of the story screens.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** name with the extension added after a dot ("story_mp4", "jpg" gives "story_mp4.jpg"). */
    public static String buildFileName(String name, String extension) {
        return name + "." + extension;
    }

    /** name with its extension, if any, replaced by extension. */
    public static String withExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        return buildFileName(dot > 0 ? name.substring(0, dot) : name, extension);
    }

    public static String join(String folder, String name) {
        return new File(folder, name).getPath();
    }

    /** The last segment of a path: "/a/b/c.jpg" gives "c.jpg". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The name with path separators, characters file systems refuse (backslash : * ? " < > |) and control
     * characters replaced by replacement, or removed when it is null.
     */
    public static String sanitizeFileName(String name, String replacement) {
        return name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", replacement == null ? "" : replacement);
    }
}
