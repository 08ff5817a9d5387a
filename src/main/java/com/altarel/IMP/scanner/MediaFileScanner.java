package com.altarel.IMP.scanner;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the media item of a photo or video file from the file itself: name, size, type (from the
 * extension) and date (the file's last change).
 */
public final class MediaFileScanner {

    private MediaFileScanner() {
    }

    /** The media type bits of a file name: 65536 for a photo, 32768 for a video, 0 otherwise. */
    public static int mediaTypeForName(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif")) {
            return 65536;
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mov")
                || lower.endsWith(".m4v")) {
            return 32768;
        }
        return 0;
    }

    /** Null when the file is missing or is no photo or video. */
    public static MediaItem createItem(String path, String mimeType, String persistentId) {
        File file = new File(path);
        int mediaType = mediaTypeForName(file.getName());
        if (!file.isFile() || mediaType == 0) {
            return null;
        }
        MediaItem item = new MediaItem();
        item.setPersistentID(persistentId);
        item.setGlobalPersistentID(persistentId);
        item.setAssetUrl(URL.fromFile(file));
        item.setFileName(file.getName());
        item.setFileSize(file.length());
        item.setMediaType(mediaType);
        item.setTitle(URL.fromFile(file).getBaseName());
        item.setReleaseDate(new Date(file.lastModified()));
        return item;
    }
}
