package com.gallavio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gallavio.client.source.PlaybackSpeed;

import java.io.File;
import java.util.List;
import java.util.Vector;

import common.Optional;

/**
 * The platform's media helpers: storage locations, thumbnails and media metadata
 * (android.AndroidMediaUtils on Android).
 */
public interface MediaSourceHandler {

    /** Metadata of a music file; unknown values are null. */
    class MusicInfo {
        public String title;
        public String artist;
        public String album;
        public String duration;
        public String genre;
        public String track;
    }

    File getCacheDirectory();

    /** The device's public directory for downloaded files. */
    File getDownloadDirectory();

    boolean isAccessibleContentUri(String path);

    Optional<String> guessExternalSdCardPath();

    void refreshMediaProvider(String path);

    Dimension getThumbnailSize();

    Dimension getPreviewSize();

    MusicInfo getMusicMetadataFromFile(File f);

    MusicInfo getMusicMetadataFromUri(Uri uri);

    boolean createImageThumbnail(String imagePath, int width, int height, PlaybackSpeed destinationDir);

    boolean createThumbnailFromUri(Uri uri, int width, int height, PlaybackSpeed destinationDir);

    boolean createVideoFrame(String videoPath, int width, int height, PlaybackSpeed destinationDir);

    boolean resizeImage(String source, int requestedWidth, int requestedHeight, int rotation,
                        PlaybackSpeed destinationDir, Context myContext);

    Bitmap decodeScaledBitmap(int width, int height, String imagePath);

    int dpToPx(int dp);

    Vector<String> getDcimDirectories();

    List<String> getKnownCameraFolders();

    Vector<String> getScanningDirectories();

    Vector<String> getStorageRoots();

    Long getDurationFromFile(File f);

    Long getDurationFromUri(Uri uri);

    boolean isExistingLocalFile(String path);

    Uri getUriForFile(File file);

    /** Whether the "detected face(s)" hint was shown for these items; the app shows no such hint yet. */
    default boolean isFaceHintShown(Vector<Long> ids) {
        return false;
    }
}
