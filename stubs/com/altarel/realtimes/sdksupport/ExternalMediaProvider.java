/*
 * Stand-in for the RealTimes SDK's external media provider interface (com.altarel.realtimes
 * .sdksupport; the SDK can't be had): a host app's source of media that lives outside the device
 * (rtexternal:// URIs), which copies one item into a local file.
 */
package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import java.io.IOException;

public interface ExternalMediaProvider {

    /** Writes the item into the file at destinationPath, from startOffset on (-1: from the start). */
    void downloadFile(Uri uri, String destinationPath, long startOffset, ExternalMediaQualityOptions qualityOptions)
            throws IOException;
}
