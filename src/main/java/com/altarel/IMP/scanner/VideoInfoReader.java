/*
 * Fills in a video's width, height and duration from the file's metadata. The size is set only
 * when both dimensions are present. The duration is converted from milliseconds to seconds, so
 * 1500 becomes 1.5. Runtime failures, such as an unreadable path or a non-numeric value, are
 * rethrown as IOException, and the retriever is released in every case.
 */
package com.altarel.IMP.scanner;

import android.media.MediaMetadataRetriever;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;

/**
 * Reads a video file's size and length into its library item.
 */
public final class VideoInfoReader {

    private VideoInfoReader() {
    }

    public static void readInfo(String path, MediaItem item) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width != null && height != null) {
                item.setVideoWidth(Integer.parseInt(width));
                item.setVideoHeight(Integer.parseInt(height));
            }
            if (duration != null) {
                item.setPlaybackDuration(Long.parseLong(duration) / 1000.0);
            }
        } catch (RuntimeException e) {
            // The message names the path, and the original runtime exception is kept as the cause.
            throw new IOException("Cannot read " + path, e);
        } finally {
            retriever.release();
        }
    }
}
