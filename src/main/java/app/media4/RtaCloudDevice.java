/*
 * Acts as a media-library device for items held on a cloud service. It claims URLs whose host
 * equals the configured cloud URL's host, and it strips the "rta" scheme prefix so image requests
 * and property loads get a plain URL. It also adds an auth token header to requests. enable and
 * disable start and stop a ReconThread that refreshes this device's items in MediaLibrary, timed
 * by an expiry kept in Preferences. The lock guards the reconThread field in enable and disable,
 * and it also guards the URL rewrite.
 */
package app.media4;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.imagemanager.UrlImageRequest;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import settings.AppSettings;
import settings.Preferences;
import zg.AuthToken;

public final class RtaCloudDevice extends Device
{
    private final Object lock = new Object();
    /**
     * Read once in the constructor, so ownsUrl compares against the host the setting had at that
     * time.
     */
    private final URL cloudUrl;
    /**
     * The current refresh thread, or null when the device is disabled or closed.
     */
    private ReconThread reconThread;

    public RtaCloudDevice(Context context)
    {
        super(context, 64, "RTACloud", "RTACloud", 0);
        this.cloudUrl = new URL(AppSettings.getInstance().getCloudUrl());
    }

    private URL toPlainUrl(URL url) throws DeviceException
    {
        synchronized (this.lock)
        {
            // Only URLs with the "rta" scheme are rewritten, and any other URL is returned as it
            // is.
            if (url.getScheme().compareTo("rta") == 0)
            {
                // Drop the fixed-length prefix in front of the plain URL
                String url_s = url.toString();
                return new URL(url_s.substring(15));
            }
            return url;
        }
    }

    /**
     * Both load methods report this map, which has the single assetUrl entry holding the plain
     * form of the item's asset URL.
     */
    private HashMap<MediaProperty, Object> buildItemProperties(MediaItem i) throws DeviceException
    {
        URL url = toPlainUrl(i.getAssetUrl());
        HashMap<MediaProperty, Object> items = new HashMap<MediaProperty, Object>(1);
        items.put(MediaItem.assetUrl, url);
        return items;
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    @Override
    public boolean supportsEntity(MediaEntity entity)
    {
        return (false);
    }

    @Override
    protected boolean supportsImage(MediaItem item)
    {
        return (false);
    }

    @Override
    protected boolean supportsVideo(MediaItem item)
    {
        return (false);
    }

    @Override
    protected boolean supportsAudio(MediaItem item)
    {
        return (false);
    }

    @Override
    public boolean supportsFeature(int featureCode)
    {
        return (featureCode == 403);
    }

    @Override
    public boolean ownsUrl(URL url)
    {
        // An exact, case-sensitive match between the hosts.
        return (url.getHost().compareTo(this.cloudUrl.getHost()) == 0);
    }

    @Override
    public UrlImageRequest createImageRequest(
            URL entityUrl,
            int width,
            int height,
            boolean opaque)
    {
        try
        {
            // width, height and opaque are not used, and the request always points at the plain
            // URL. DeviceException is wrapped because this override declares no checked
            // exceptions.
            return (new UrlImageRequest(toPlainUrl(entityUrl), 0, true));
        }
        catch (DeviceException ex)
        {
            throw (new RuntimeException(ex));
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();

        // The base close runs first, and then the refresh thread is interrupted and dropped.
        if (this.reconThread != null)
        {
            this.reconThread.cancel();
            this.reconThread = null;
        }
    }

    @Override
    public Map<String, String> getHeaders(URL url)
    {
        Map<String, String> headers = new HashMap<String, String>();
        // A token is fetched on every call, and the same header is returned for any URL.
        headers.put("X-RSL-AUTHORIZATION", AuthToken.getToken());
        return (headers);
    }

    @Override
    public void flush() throws IOException
    {
    }

    @Override
    public void loadMediaProperties(
            MediaItem mediaItem,
            int propFilter,
            HashMap<MediaProperty, Object> items,
            boolean force,
            RequestCallback callback)
    {
        // The result is delivered synchronously on the calling thread, and propFilter, items and
        // force are ignored. With a null callback nothing is done, and on failure the callback
        // gets a null map and the exception.
        if (callback != null)
        {
            HashMap<MediaProperty, Object> result = null;
            DeviceException error = null;

            try
            {
                result = buildItemProperties(mediaItem);
            }
            catch (DeviceException e)
            {
                error = e;
            }

            callback.onResult(this, result, false, error);
        }
    }

    @Override
    public void loadMediaProgress(
            final MediaItem mediaItem,
            int flags,
            boolean wait,
            final ProgressCallback callback)
    {
        // Uses the same synchronous pattern as loadMediaProperties, reporting through onProgress
        // instead.
        if (callback != null)
        {
            HashMap<MediaProperty, Object> items = null;
            DeviceException error = null;

            try
            {
                items = buildItemProperties(mediaItem);
            }
            catch (DeviceException e)
            {
                error = e;
            }

            callback.onProgress(this, items, false, 2, error);
        }
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public void enable(Map<String, Object> opts, CompletionCallback callback)
    {
        synchronized (this.lock)
        {
            // The cleanup runs only while the flag is unset. Because the flag is written before
            // the delete thread starts, a failed delete is not retried on a later enable.
            if (!Preferences.getBoolean("rta.cleaned.legacy.tracks", false))
            {
                Preferences.putBoolean("rta.cleaned.legacy.tracks", true);

                // Reset the expiry so that the next refresh runs right away.
                Preferences.putLong("rta.rec.expiry-date", 0L);

                // Remove the entities of this device on a separate thread.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            final MediaLibrary library = MediaLibrary.getInstance();
                            // Selects every entity whose device id is "RTACloud", the same id
                            // passed to the superclass and used in refreshCloudTracks.
                            final EntityKey entityKey = new EntityKey("RTACloud", MediaEntity.PROPERTY_DEVICE_ID, 0);
                            final GroupQuery query = new GroupQuery(0);
                            query.addFilter(entityKey);
                            library.deleteEntities(query);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }

            // Any old thread is interrupted before the new one starts, so the field holds at most
            // one ReconThread.
            if (this.reconThread != null)
            {
                this.reconThread.cancel();
            }
            this.reconThread = new ReconThread();
            this.reconThread.start();
        }

        // The state is set and the callback run outside the lock. opts is ignored, and the
        // callback always gets a null error.
        setState(3);

        if (callback != null)
        {
            callback.onCompleted(this, null);
        }
    }

    @Override
    protected void onPropertyChanged(Object o, String s)
    {
        if (s.equals("dev.prop.enabled"))
        {
            // This is an identity check: only the Boolean.TRUE instance enables, and any other
            // value, including null, disables.
            if (o == Boolean.TRUE)
            {
                enable(null, null);
            }
            else
            {
                disable();
            }
        }
    }

    public void disable()
    {
        synchronized (this.lock)
        {
            if (this.reconThread != null)
            {
                this.reconThread.cancel();
                this.reconThread = null;
            }
        }

        // setState(0) runs even when no thread was running.
        setState(0);
    }

    private final class ReconThread extends Thread
    {
        public ReconThread()
        {
            setName("rta-recon");
        }

        public void cancel()
        {
            // A pending sleep in run ends with InterruptedException, and the loop then breaks.
            interrupt();
        }

        @Override
        public void run()
        {
            long limit;
            boolean recover = false;

            while (!isInterrupted())
            {
                // With recover false the wait runs until the stored expiry, and an expiry of 0 or
                // one already past means no wait. Example: an expiry 10 minutes ahead gives a
                // sleep of 600000 ms.
                if (!recover)
                {
                    long expiryTime = Preferences.getLong("rta.rec.expiry-date", 0L);
                    long now = System.currentTimeMillis();
                    if (expiryTime > now)
                        limit = expiryTime - now;
                    else
                        limit = 0;
                }
                else
                {
                    // Wait a day or an hour before retrying after a failed refresh
                    limit = ph.PowerUtils.isPowerSaving(getContext()) ? 86400000L : 3600000L;
                }

                if (limit > 0)
                {
                    try
                    {
                        sleep(limit);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }

                // recover is set before the attempt, so any exception, which is swallowed, leaves
                // the retry delay in force for the next pass.
                recover = true;
                try
                {
                    // After a successful refresh, refreshCloudTracks() has stored the next expiry
                    // which the following wait is based on.
                    refreshCloudTracks();
                    recover = false;
                }
                catch (Exception e)
                {
                }
            }
        }

        /**
         * Loads the item list, stores it in the media library for this device and saves the
         * next expiry date in the settings.
         *
         * @throws java.io.IOException         in the case of I/O errors
         * @throws AbortedException in case of cancellation signal
         */
        private void refreshCloudTracks() throws IOException, AbortedException
        {
            final List<MediaItem> items = new ArrayList<MediaItem>();
            // A one-element array lets the anonymous listener hand the expiry back, since captured
            // locals must be final.
            final long[] expiryDate = new long[1];

            new ItemListLoader().load(new ItemListLoader.ItemListListener()
            {
                @Override
                public void onItemsLoaded(List<MediaItem> itemList, long expiry)
                {
                    expiryDate[0] = expiry;
                    items.addAll(itemList);
                }
            });

            // items and expiryDate are read right after load returns. If the listener has not run
            // by then, an empty list and an expiry of 0 are used.
            final MediaLibrary library = MediaLibrary.getInstance();
            library.updateDeviceItems("RTACloud", items, null, null, 4, null);
            // Stores the next refresh time five minutes before the reported expiry, clamped at 0.
            // A reported expiry T gives T - 300000 ms, and any expiry under 300000 stores 0, so
            // run refreshes again without waiting.
            Preferences.putLong("rta.rec.expiry-date", Math.max(expiryDate[0] - 5 * 60 * 1000L, 0L));
        }
    }
}
