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
}
