package com.altarel.IMP.realtimes;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import java.util.Map;

import logging.Logger;

/**
 * Makes the download of a cloud item's asset for the asset cache, as a transfer of the item's
 * device; an external item's asset comes through its provider.
 */
public final class DownloadRequestFactory {

    private DownloadRequestFactory() {
    }

    public static DownloadLoad createRequest(MediaItem item, URL source, URL destination, long estimatedSize,
                                             ExternalMediaQualityOptions quality) {
        // Media of a host app's provider (rtexternal://) is fetched through that provider.
        DownloadLoad load = ExternalMediaDownloadTask.isExternalScheme(source)
                ? new ExternalMediaDownloadTask(source, destination, quality)
                : new DownloadLoad(source, destination);
        // The request carries the headers the item's device asks for (its session, its token).
        for (Map.Entry<String, String> header : item.getDevice().getHeaders(source).entrySet()) {
            load.addHeader(header.getKey(), header.getValue());
        }
        try {
            load.setTransfer(item.getDevice().createTransfer(item));
        } catch (NotEnoughStorageException e) {
            Logger.error("RP-RealTimes", "No room to download " + source + " (" + estimatedSize + " bytes)");
        }
        return load;
    }
}
