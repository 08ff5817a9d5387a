package com.altarel.IMP.realtimes;

import com.altarel.util.URL;

import app.media4.FileDownloadTask;

/**
 * Downloads source into the file of destination, from startOffset on.
 */
public class DownloadLoad extends FileDownloadTask {

    public DownloadLoad(URL source, URL destination) {
        this(source, destination, 0);
    }

    public DownloadLoad(URL source, URL destination, long startOffset) {
        setSourceUrl(source);
        setFallbackUrl(destination);
        setStartOffset(startOffset);
    }

    /**
     * Starting a new load queues it with the download manager; the manager starts the queued load
     * again right before it runs it, once its transfer may run (network, source device connected).
     */
    @Override
    public void start() {
        if (state == -1) {
            enqueue();
        } else {
            super.start();
        }
    }
}
