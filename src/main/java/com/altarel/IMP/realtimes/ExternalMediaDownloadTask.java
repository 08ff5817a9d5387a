/*
 * Downloads media through an external provider picked from the source URI instead of transferring
 * it directly. run blocks in the provider's downloadFile. On success it sets progress to 1, marks
 * the task done, and notifies the transfer queue (flag true) and then the listener's onCompleted.
 * On any exception it prints the trace and notifies the queue with false and the listener's
 * onFailed. isExternalScheme recognises URLs whose scheme is exactly "rtexternal".
 */
package com.altarel.IMP.realtimes;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import com.altarel.IMP.imagemanager.ExternalMediaProviderFactory;

public class ExternalMediaDownloadTask extends DownloadLoad
{
    private final ExternalMediaQualityOptions qualityOptions;
    private final long startOffset;

    public ExternalMediaDownloadTask(URL source, URL destination, ExternalMediaQualityOptions eqo)
    {
        super(source, destination);
        // -1 is passed to the provider when the caller gives no start offset.
        this.startOffset = -1;
        this.qualityOptions = eqo;
    }

    public ExternalMediaDownloadTask(URL source, URL destination, long startOffset, ExternalMediaQualityOptions eqo)
    {
        super(source, destination, startOffset);
        this.startOffset = startOffset;
        this.qualityOptions = eqo;
    }

    @Override
    public void run()
    {
        Uri externalUri = Uri.parse(this.sourceUrl.toString());
        ExternalMediaProvider externalMediaProvider = ExternalMediaProviderFactory.getProvider(externalUri);

        try
        {
            // Writes to the path of the inherited fallbackUrl; every exception from here on is
            // routed to the failure branch.
            externalMediaProvider.downloadFile(externalUri, fallbackUrl.getPath(), startOffset, qualityOptions);
            progress = 1.0f;
            this.markDone();
            if (this.transferQueue != null)
            {
                this.transferQueue.cancelDownload(this, true);
            }
            if (this.listener != null)
            {
                this.listener.onCompleted(this);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            if (this.transferQueue != null)
            {
                this.transferQueue.cancelDownload(this, false);
            }
            if (this.listener != null)
            {
                this.listener.onFailed(this, e);
            }
        }
    }


    public static boolean isExternalScheme(URL url)
    {
        // A null URL or a URL without a scheme is never treated as external.
        if (url == null || url.getScheme() == null)
        {
            return false;
        }
        String schemeName = url.getScheme();
        return "rtexternal".equals(schemeName);
    }
}
