/*
 * Holds one requestImage call's fixed parameters and a cancel flag; ImageManager's worker reads
 * the getters and checks isCancelled once, just before loading.
 */
package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

/**
 * One asynchronous image load of ImageManager.requestImage: what was asked for.
 */
public class ImageRequest {

    private final URL url;
    private final int width;
    private final int height;
    private final int flags;
    private final ImageRequestOptions options;
    /**
     * Volatile because cancel is called from another thread than the worker that reads it; a
     * cancel after the load has begun does not stop it.
     */
    private volatile boolean cancelled;

    ImageRequest(URL url, int width, int height, int flags, ImageRequestOptions options) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.options = options;
    }

    public URL getUrl() {
        return url;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getFlags() {
        return flags;
    }

    ImageRequestOptions getOptions() {
        return options;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
