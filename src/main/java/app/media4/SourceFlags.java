/*
 * Maps a source name, compared case-insensitively under Locale.ROOT, to a single power-of-two
 * flag; null, empty or unknown names give 0.
 */
package app.media4;

public final class SourceFlags {

    public static int sourceFlag(String source)
    {
        if (source != null && source.length() > 0) {
            String s = source.toLowerCase(java.util.Locale.ROOT);
            if (s.equals("facebook")) {
                return 2;
            }
            else if (s.equals("facebook_liked")) {
                return 32;
            }
            else if (s.equals("facebook_shared")) {
                return 64;
            }
            else if (s.equals("ioscam") || s.equals("ios_camera") || s.equals("android_camera") || s.equals("camera_roll")) {
                // Four camera names share flag 16, and any name starting with realtimes or
                // real_times, such as "RealTimes_upload", gets 256.
                return 16;
            }
            else if (s.startsWith("realtimes") || s.startsWith("real_times")) {
                return 256;
            }
        }
        return 0;
    }

}
