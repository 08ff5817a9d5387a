package com.gallavio.client.engine;

/**
 * Download task message whose target is the gallery
 */
public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {
    /**
     * Adds no state. Only its type distinguishes it from DownloadTaskMessage.
     */
    public DownloadToGalleryTaskMessage(int type, ItemTask item) {
        super(type, item);
    }
}
