/*
 * Classifies files by extension as audio (0), video (1) or photo (2), and maps MIME types to a
 * numeric id and a default file extension. A static block registers each MIME type through
 * registerMime into a lowercase-keyed table, which getMimeId and getMimeExtension read via
 * findMimeInfo. The same block also builds container, video codec and audio codec id tables.
 */
package app.media4;

import util.PathUtils;

import java.util.HashMap;

public final class MediaTypes {
    /**
     * Codes returned by getMediaKind; -1 there means no extension list matched.
     */
    private static final int AUDIO_ITEM = 0;
    private static final int VIDEO_ITEM = 1;
    private static final int PHOTO_ITEM = 2;

    /**
     * The three lists share no extension, so the video, audio, image search order in getMediaKind
     * never changes a result.
     */
    private static String[] videoExtensions = {"3gp", "3gpp", "m4v", "mp4", "wmv", "asf", "avi", "divx", "mkv", "mov", "flv", "rm", "rv", "rmvb"};
    private static String[] audioExtensions = {"aac", "wma", "m4a", "mp3", "wav", "ra", "aif", "aiff"};
    private static String[] imageExtensions = {"png", "bmp", "bm", "jpeg", "jpg", "jpe", "webp", "jp2", "tif", "tiff", "gif", "pict", "heif", "heic"};

    /**
     * Per MIME type: the default file extension, possibly null, and the numeric id returned by
     * getMimeId.
     */
    private static class MimeInfo {
        public String extension;
        public int code;
    }

    /**
     * Keys are the MIME strings as registered, all lowercase, which findMimeInfo relies on when it
     * lowercases the query.
     */
    private static HashMap<String, MimeInfo> mimeInfos = new HashMap();
    private static HashMap<String, Integer> containerIds;
    private static HashMap<String, Integer> videoCodecIds;
    private static HashMap<String, Integer> audioCodecIds;

    /**
     * Picks the extension in order: defaultExtension, else the first listed one, else null, so
     * video/mpeg, with an empty list and no default, gets null. A repeated MIME type would replace
     * the earlier entry.
     */
    private static void registerMime(String mimeType, int mediaType, int mediaId, String[] extensions, String defaultExtension) {
        MimeInfo mimeInfo = new MimeInfo();
        if (defaultExtension != null) {
            mimeInfo.extension = defaultExtension;
        } else if (extensions.length > 0) {
            mimeInfo.extension = extensions[0];
        } else {
            mimeInfo.extension = null;
        }
        mimeInfo.code = mediaId;
        mimeInfos.put(mimeType, mimeInfo);
    }

    /**
     * Null or empty input gives 0 and an unregistered type gives -1. Lookup ignores case, so
     * IMAGE/JPEG gives 14. Because audio/aiff is registered with -1, a result of -1 alone does not
     * show that the type is unknown.
     */
    public static int getMimeId(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) {
            return 0;
        }
        MimeInfo mimeInfo = findMimeInfo(mimeType);
        return mimeInfo != null ? mimeInfo.code : -1;
    }

    /**
     * Comparison ignores case, and equalsIgnoreCase returns false for null, so a null extension
     * falls through to -1.
     */
    public static int getMediaKind(String filename) {
        String extension = PathUtils.getExtension(filename);
        for (String ext : videoExtensions) {
            if (ext.equalsIgnoreCase(extension))
                return VIDEO_ITEM;
        }

        for (String ext : audioExtensions) {
            if (ext.equalsIgnoreCase(extension))
                return AUDIO_ITEM;
        }

        for (String ext : imageExtensions) {
            if (ext.equalsIgnoreCase(extension))
                return PHOTO_ITEM;
        }

        return -1;
    }

    /**
     * Lowercases only the query; keys are looked up as stored.
     */
    private static MimeInfo findMimeInfo(String mimeType) {
        if (mimeType == null) {
            return null;
        } else {
            return (MimeInfo)mimeInfos.get(mimeType.toLowerCase());
        }
    }

    /**
     * Returns null both for unknown types and for registered ones without an extension, such as
     * video/ogg.
     */
    public static String getMimeExtension(String mimeType) {
        MimeInfo mimeInfo = findMimeInfo(mimeType);
        return mimeInfo != null ? mimeInfo.extension : null;
    }

    static {
        // Static initializers run in source order, so mimeInfos, created in its field declaration
        // above, exists before these calls fill it.
        registerMime("audio/mpeg", AUDIO_ITEM, 7, new String[]{"mp3"}, null);
        registerMime("audio/mpeg3", AUDIO_ITEM, 7, new String[]{"mp3"}, null);
        registerMime("audio/x-mpeg-3", AUDIO_ITEM, 7, new String[]{"mp3"}, null);
        registerMime("audio/x-pn-realaudio", AUDIO_ITEM, 9, new String[]{"ra"}, null);
        registerMime("audio/aiff", AUDIO_ITEM, -1, new String[]{"aiff", "aif"}, "aiff");
        registerMime("audio/x-aiff", AUDIO_ITEM, -1, new String[]{"aiff", "aif"}, "aiff");

        registerMime("image/png", PHOTO_ITEM, 16, new String[]{"png"}, null);
        registerMime("image/jpeg", PHOTO_ITEM, 14, new String[]{"jpeg", "jpg", "jpe"}, "jpg");
        registerMime("image/pjpeg", PHOTO_ITEM, 14, new String[]{"jpeg", "jpg", "jpe"}, "jpg");
        registerMime("image/jpeg2000", PHOTO_ITEM, 19, new String[]{"jp2", "jp2"}, "jp2");
        registerMime("image/gif", PHOTO_ITEM, 15, new String[]{"gif"}, null);
        registerMime("image/bmp", PHOTO_ITEM, 18, new String[]{"bmp", "bm"}, "bmp");
        registerMime("image/x-windows-bmp", PHOTO_ITEM, 18, new String[]{"bmp", "bm"}, "bmp");
        registerMime("image/tiff", PHOTO_ITEM, 17, new String[]{"tif", "tiff"}, "tiff");
        registerMime("image/heif", PHOTO_ITEM, 20, new String[]{"heif", "heic"}, "heif");
        registerMime("image/heic", PHOTO_ITEM, 20, new String[]{"heic"}, "heic");

        registerMime("video/mpeg", VIDEO_ITEM, -1, new String[0], null);
        registerMime("video/mp4", VIDEO_ITEM, 1, new String[]{"mp4"}, null);
        registerMime("video/ogg", VIDEO_ITEM, -1, new String[0], null);
        registerMime("video/quicktime", VIDEO_ITEM, 2, new String[]{"mov"}, null);
        registerMime("video/webm", VIDEO_ITEM, 12, new String[]{"webm"}, null);
        registerMime("video/x-matroska", VIDEO_ITEM, 5, new String[]{"mkv"}, null);
        registerMime("video/x-ms-wmv", VIDEO_ITEM, 10, new String[]{"wmv"}, null);
        registerMime("video/flv", VIDEO_ITEM, 6, new String[]{"flv"}, null);
        registerMime("video/x-flv", VIDEO_ITEM, 6, new String[]{"flv"}, null);
        registerMime("application/vnd.rn-realmedia", VIDEO_ITEM, 9, new String[]{"rm", "rmvb", "rv"}, "rv");
        registerMime("video/3gpp", VIDEO_ITEM, 1, new String[]{"3gp", "3gpp"}, "3gpp");
        registerMime("video/3gpp2", VIDEO_ITEM, 1, new String[]{"3gp", "3gpp"}, "3gpp");
        registerMime("application/x-troff-msvideo", VIDEO_ITEM, 4, new String[]{"avi"}, null);
        registerMime("video/x-msvideo", VIDEO_ITEM, 4, new String[]{"avi"}, null);
        registerMime("video/avi", VIDEO_ITEM, 4, new String[]{"avi"}, null);

        // Several names share an id, such as ts and m2ts at 8 or the five JPEG names at 14. The
        // ids match the MIME codes above, such as mp4 at 1 and heif at 20, and 29 is only an
        // initial capacity.
        containerIds = new HashMap(29);
        containerIds.put("mp4", 1);
        containerIds.put("mov", 2);
        containerIds.put("dmf", 3);
        containerIds.put("avi", 4);
        containerIds.put("mkv", 5);
        containerIds.put("flv", 6);
        containerIds.put("mp3", 7);
        containerIds.put("ts", 8);
        containerIds.put("m2ts", 8);

        containerIds.put("bmp", 18);

        containerIds.put("rm", 9);
        containerIds.put("rv", 9);
        containerIds.put("rmvb", 9);

        containerIds.put("wmv", 10);
        containerIds.put("wma", 10);

        containerIds.put("jpg", 14);
        containerIds.put("jpeg", 14);
        containerIds.put("jpe", 14);
        containerIds.put("jif", 14);
        containerIds.put("jfif", 14);

        containerIds.put("jp2", 19);

        containerIds.put("gif", 15);
        containerIds.put("png", 16);

        containerIds.put("mpegps", 11);
        containerIds.put("mpegraw", 13);

        containerIds.put("tif", 17);
        containerIds.put("tiff", 17);

        containerIds.put("heif", 20);
        containerIds.put("heic", 20);


        // Each video codec id is a distinct power of two, from 1 to 4096, so ids can be combined
        // as bit flags.
        videoCodecIds = new HashMap(13);
        videoCodecIds.put("h264", 1);
        videoCodecIds.put("mpeg4", 2);
        videoCodecIds.put("vp6", 4);
        videoCodecIds.put("vp8", 8);
        videoCodecIds.put("rv7", 16);
        videoCodecIds.put("rv8", 32);
        videoCodecIds.put("rv9", 64);
        videoCodecIds.put("wmv1", 128);
        videoCodecIds.put("wmv2", 256);
        videoCodecIds.put("wmv3", 512);
        videoCodecIds.put("vc1", 1024);
        videoCodecIds.put("mp43", 2048);
        videoCodecIds.put("div2", 4096);

        // Audio codec ids follow the same scheme, powers of two from 1 to 512.
        audioCodecIds = new HashMap();
        audioCodecIds.put("aac", 1);
        audioCodecIds.put("mp3", 2);
        audioCodecIds.put("ac3", 4);
        audioCodecIds.put("raac", 8);
        audioCodecIds.put("cook", 16);
        audioCodecIds.put("sipr", 32);
        audioCodecIds.put("atrc", 64);
        audioCodecIds.put("ralf", 128);
        audioCodecIds.put("161", 256);
        audioCodecIds.put("162", 512);
    }
}
