package com.altarel.IMP.imagemanager;

/** Told on ImageManager's worker thread when a requested image is loaded or failed. */
public interface ImageRequestListener {

    void imageRequestDidComplete(ImageRequest request, ImageResult result, Throwable error);
}
