/*
 * Maintains a size-limited directory of prepared media for story segments. Cloud items are fetched
 * from their device, oversized local videos are transcoded and panoramic photos are cropped, and
 * then each segment's URL is pointed at the resulting file. The reference-counted singleton is
 * created by init and torn down by release. prepareAssets leads to startCaching, which splits
 * segments into done and pending CacheItems, checks network and space, weights the items for
 * progress and dispatches them. Each path ends in finishItem, whose countdown reaches
 * finishPrepare for the single completion callback. Run state shared with callbacks is guarded by
 * lock, while file lookups synchronize on the instance.
 */
package com.altarel.IMP.realtimes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NoConnectionException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VisualExtractor;
import com.altarel.IMP.scanner.VideoInfoReader;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.ResourceUtils;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.media4.DownloadTask;
import app.media4.TransferListener;
import app.media4.TransferTask;
import logging.Logger;
import common.PathUtils;
import ph.ThumbnailCache;
import settings.AppSettings;
import settings.Preferences;

/**
 * Registers itself as listener on its own downloads and transcode tasks, so the onProgress,
 * onCompleted and onFailed overrides below are how asynchronous work reports back into the current
 * preparation run.
 */
public final class CacheManager implements TransferListener, TranscodeTask.TranscodeListener
{
    /**
     * Root for every cached segment file and every named asset; ensureFreeSpace and purgeAll treat
     * each file directly inside it as part of the cache budget.
     */
    private File cacheDir;

    /**
     * Volatile because finishPrepare can set it from a download or crop thread while
     * startCaching's dispatch loop reads it between items.
     */
    private volatile boolean cancelled;
    /**
     * Non-null only while a preparation run is active; startCaching refuses to start a second run
     * while it is set.
     */
    private CompletionListener prepareListener;
    private ProgressListener progressListener;
    /**
     * Items of the current run that need work; updateProgress sums the normalized weights of the
     * ones marked started.
     */
    private ArrayList<CacheItem> pendingItems;
    /**
     * Segments that already have their final URL; handed to the completion listener as the result,
     * then set to null so late finishItem calls stop adding to it.
     */
    private ArrayList<Segment> completedSegments;
    /**
     * Countdown of pending items not yet finished; the call that brings it to zero or below
     * triggers finishPrepare.
     */
    private int remainingCount;
    /**
     * Highest overall progress reported in this run, from 0 to 1; updateProgress never reports a
     * lower value.
     */
    private float progress;
    /**
     * Links each running download to its CacheItem so transfer callbacks can find the segment;
     * created lazily by startDownload.
     */
    private HashMap<DownloadLoad, CacheItem> activeDownloads;
    /**
     * Item whose transcode is running, so transcode progress callbacks can be attributed to it.
     */
    private CacheItem currentItem;
    /**
     * Set once any download starts in the run and passed to the completion listener as the
     * downloaded flag.
     */
    private boolean downloading;
    /**
     * Together with hasError, holds the last download or device failure; finishPrepare wraps it in
     * ACMCloudException when the run ends with no other error.
     */
    private Exception error;
    private boolean hasError;
    /**
     * Guards the run state that download, transcode and crop callbacks touch from other threads.
     */
    private final Object lock;

    /**
     * Single-thread executor for panorama crops, created on first use, so crops run one after
     * another off the calling thread.
     */
    private Executor executor;
    private final Context context;

    /**
     * Number of init calls not yet matched by release; the instance exists while this is above
     * zero.
     */
    private static int instanceCount;
    private static CacheManager instance;

    /**
     * Resolves the cache directory, then wipes it when the stored cache version is older than
     * ASSET_CACHE_VERSION.
     */
    private CacheManager(Context context)
    {
        this.context = context;

        cacheDir = createCacheDir();
        lock = new Object();

        // Purge cache if version no longer matches
        if (ASSET_CACHE_VERSION > Preferences.getLong(ASSET_CACHE_VERSION_KEY, 0L))
        {
            // With nothing stored the default 0 is below version 1, so a first run purges and
            // records 1, and later constructions skip the purge.
            purgeAll();
            Preferences.putLong(ASSET_CACHE_VERSION_KEY, ASSET_CACHE_VERSION);
        }
    }

    /**
     * Returns null before the first init and after the last matching release.
     */
    public static synchronized CacheManager getInstance()
    {
        return instance;
    }

    /**
     * Only the first call builds the instance, and it keeps the application context rather than
     * the one passed; each call must be balanced by one release.
     */
    public static synchronized void init(Context context)
    {
        // Later calls only bump the count, so their context argument is not used.
        if (instanceCount == 0)
            instance = new CacheManager(context.getApplicationContext());
        instanceCount++;
    }

    /** The editors' name for init. */
    public static void initialize(Context context)
    {
        init(context);
    }

    /**
     * Decides under the class lock whether this was the last reference, then resets the detached
     * instance outside the lock so cancellation callbacks don't run while the class monitor is
     * held.
     */
    public static void release()
    {
        CacheManager release;
        synchronized (CacheManager.class)
        {
            // Extra releases drive the count below zero, and that is clamped back to 0 below.
            // Example: after two inits, the first release leaves the count at 1 and keeps the
            // instance; the second reaches 0 and resets it.
            if (--instanceCount <= 0)
            {
                release = (instance != null) ? instance : null;
                instanceCount = 0;
                instance = null;
            }
            else
                release = null;
        }

        // Failures during reset are swallowed, because the singleton has already been cleared at
        // this point.
        if (release != null)
        {
            try { release.reset(); } catch (Exception ignored) {}
        }
    }

    /**
     * Ends any running preparation with a CancellationException, then drops the crop executor
     * reference so the next crop creates a new one.
     */
    private void reset()
    {
        cancelPrepare();

        if (executor != null)
        {
            executor = null;
        }
    }

    /**
     * Receives overall progress as a fraction from 0 to 1, on whichever thread produced the
     * update.
     */
    public interface ProgressListener
    {
        void onProgress(CacheManager mgr, float progress);
    }

    /**
     * Called once per run with the segments that received a URL, whether any download was started,
     * and the error that ended the run, or null when it succeeded.
     */
    public interface CompletionListener
    {
        void onComplete(CacheManager mgr, List<Segment> result, boolean downloaded, Throwable error);
    }

    /**
     * One segment that still needs work: isLocal means its source is on the device and needs a
     * transcode or crop, otherwise it must be fetched from its device; cropPanorama marks a
     * panorama that needs cropping.
     */
    private class CacheItem
    {
        Segment segment;
        boolean isLocal;
        boolean cropPanorama;

        /**
         * Set by finishItem when the item is done, successfully or not, so updateProgress counts
         * its whole weight.
         */
        boolean started;

        /**
         * Raw weight in rough units of work (seconds of video or a fixed photo cost);
         * normalizedWeight is its share of the run's total, and all shares add up to 1.
         */
        double weight;
        float normalizedWeight;

        CacheItem(Segment segment, boolean isLocal, boolean cropPanorama)
        {
            this.segment = segment;
            this.isLocal = isLocal;
            this.cropPanorama = cropPanorama;
        }
    }

    /**
     * With skipDownload the listener is called synchronously with the input list and downloaded
     * set to false. Otherwise completion may arrive synchronously, when everything is already
     * cached, or later on a download, device or crop thread.
     */
    public void prepareAssets(List<Segment> segments, HelixVideoTranscoder.Profile profile,
                              ProgressListener progressListener, CompletionListener completionListener, boolean skipDownload)
    {
        if (skipDownload)
        {
            // Report the segments as they are
            completionListener.onComplete(this, segments, false, null);
        }
        else
        {
            // first, find out which items really need to be prepared
            startCaching(segments, profile, progressListener, completionListener);
        }
    }

    /**
     * Raising ASSET_CACHE_VERSION above the stored value under this key makes the constructor
     * purge the whole cache once.
     */
    private static final String ASSET_CACHE_VERSION_KEY = "AssetCacheManagerVersion";
    private static final long ASSET_CACHE_VERSION = 1L;

    /**
     * Tells whether a new file of newFileSize bytes can be added. If the directory total plus the
     * new size exceeds MAX_CACHE_SIZE, files are evicted oldest-modified first until the freed
     * bytes cover the new size, skipping files used by segmentsToSkip. It then requires usable
     * space minus the size to be at least MIN_FREE_SPACE. Example: 480 MiB cached and 30 MiB
     * requested gives 510 MiB, so old files are deleted until at least 30 MiB are freed.
     */
    private boolean ensureFreeSpace(long newFileSize, ArrayList<Segment> segmentsToSkip)
    {
        // Get total size of files
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, which is reported as
        // no room.
        if (files == null)
            return false;

        long totalSize = 0;
        for (File f: files)
        {
            totalSize += f.length();
        }

        // Free up some more space if the cache size limit is reached
        if (totalSize + newFileSize > MAX_CACHE_SIZE)
        {
            // Sort files by date
            ArrayList<File> sortedFiles = new ArrayList<File>(files.length);
            for (File f: files)
            {
                sortedFiles.add(f);
            }

            // Sorting by lastModified puts the oldest files first, so eviction removes the least
            // recently written files.
            Collections.sort(sortedFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs)
                {
                    // Compares the sign of the long difference instead of casting it to int, which
                    // could overflow and flip the order.
                    long diff = (lhs.lastModified() - rhs.lastModified());
                    return (diff < 0L) ? -1 : ((diff > 0) ? 1 : 0);
                }
            });

            // Start with the oldest
            boolean skip;
            // Cropped panorama images live in the thumbnail cache directory, outside cacheDir, so
            // they are removed alongside their source file.
            File cropDir = ThumbnailCache.getInstance().getDirectory();
            for (File f: sortedFiles)
            {
                skip = false;

                if (segmentsToSkip != null)
                {
                    for (Segment segment : segmentsToSkip)
                    {
                        URL url = segment.getUrl();
                        // Files whose absolute path matches, ignoring case, the URL of an
                        // already-completed segment are kept, so eviction can't remove assets this
                        // run is about to report.
                        if ((url != null) && f.getAbsolutePath().equalsIgnoreCase(url.getPath()))
                        {
                            skip = true;
                            break;
                        }
                    }
                }

                if (skip)
                    continue;

                long len = f.length();
                if (f.delete())
                {
                    // also delete the associated cropped item as well if it exists
                    String croppedFileName = f.getName().replace('.','_');
                    File croppedFile = new File(cropDir, PathUtils.withExtension(croppedFileName,"jpg"));
                    if (croppedFile.exists())
                    {
                        croppedFile.delete();
                    }

                    // newFileSize now counts what still has to be freed, and the usable-space
                    // check at the end uses this reduced value.
                    newFileSize -= len;
                    totalSize -= len;

                    // Are we done yet?
                    if (newFileSize <= 0)
                    {
                        break;
                    }
                }
            }
        }

        // Purge cache if already full
        if (totalSize > MAX_CACHE_SIZE)
        {
            // Reached when skipped or undeletable files keep the total over the limit; everything
            // is wiped, and false is still returned for this request.
            purgeAll();
            return false;
        }

        return (cacheDir.getUsableSpace() - newFileSize) >= MIN_FREE_SPACE;
    }

    /**
     * Matches on the item's key and suffix only, so a cached photo, scene or audio file of any
     * range for the same item counts as a hit.
     */
    private boolean hasCachedFile(MediaItem mediaItem, String[] files)
    {
        String key = getItemKey(mediaItem) + "_" + getItemSuffix(mediaItem);
        for (String f: files)
        {
            if (f.endsWith(key))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Heuristic size cost of preparing items, returned for callers to compare rather than as an
     * exact byte count. Items are counted by kind (cloud video, cloud photo, local photo, local
     * video) and by whether they are already cached. The estimates are then capped by targetSize,
     * where -1 means a full-size export, and blended by each kind's share of the overall estimate.
     */
    public long estimateCost(List<MediaItem> items, AudioSegment audiosegment,
                             long targetSize, long cloudPhotoSize, long cloudVideoSize, long cloudVideoDuration,
                             HelixVideoTranscoder.Profile profile)
    {
        // Nothing to estimate, so 0 is returned after logging.
        if ((items == null) || (items.size() == 0))
        {
            Logger.error(REAL_TIMES_LOG_TAG, "Estimation routine invoked for 0 items!");
            return 0;
        }

        String[] files;
        // Takes one directory listing up front so every item is checked against the same snapshot.
        synchronized (this)
        {
            files = cacheDir.list();
        }

        int localPhotoCount = 0, localPhotoPanos = 0;
        int cachedCloudPhotoCount = 0, newCloudPhotoCount = 0, cloudPhotoPanos = 0;
        int cachedCloudVideoCount = 0, newCloudVideoCount = 0;
        long totalVideoDuration = 0;
        long localVideoTranscodeDuration = 0, localVideoPassThroughDuration = 0;
        long cachedCloudVideoDuration = 0, newCloudVideoDuration = 0;

        for (MediaItem mediaItem: items)
        {
            if (mediaItem.getLocalItem() == null)
            {
                // network only item
                if (mediaItem.isVideo())
                {
                    // Item durations are in seconds and are converted to milliseconds, then raised
                    // to at least cloudVideoDuration. Example: 2.5 s becomes 2500 ms, which is
                    // counted as 3000 when cloudVideoDuration is 3000.
                    long duration = (long)(mediaItem.getDuration() * 1000.0);
                    if (duration <= cloudVideoDuration)
                    {
                        duration = cloudVideoDuration;
                    }
                    totalVideoDuration += duration;

                    if (!hasCachedFile(mediaItem, files))
                    {
                        newCloudVideoDuration += duration;
                        newCloudVideoCount++;
                    }
                    else
                    {
                        cachedCloudVideoDuration += duration;
                        cachedCloudVideoCount++;
                    }
                }
                else if (!hasCachedFile(mediaItem, files))
                {
                    if (isPanoramicItem(mediaItem))
                    {
                        cloudPhotoPanos++;
                    }

                    newCloudPhotoCount++;
                }
                else
                {
                    cachedCloudPhotoCount++;
                }
            }
            else if (mediaItem.isPhoto())
            {
                // local photo
                localPhotoCount++;
                if (isPanoramicItem(mediaItem) && !hasCachedFile(mediaItem, files))
                {
                    localPhotoPanos++;
                }
            }
            else
            {
                // local video
                long duration = (long)(mediaItem.getDuration() * 1000.0);
                if (duration <= cloudVideoDuration)
                {
                    duration = cloudVideoDuration;
                }
                totalVideoDuration += duration;

                // A local video counts toward transcode time only if it has no cached file and its
                // smaller side is above 720; otherwise it is counted as passed through.
                if (!hasCachedFile(mediaItem, files) && isOversizedVideo(mediaItem))
                {
                    localVideoTranscodeDuration += duration;
                }
                else
                {
                    localVideoPassThroughDuration += duration;
                }
            }
        }

        long localVideoDuration = localVideoTranscodeDuration + localVideoPassThroughDuration;
        // Ratio of transcode duration to all local video duration, taken as 1 when there is no
        // local video; the cloud ratio below is built the same way from new against all cloud
        // video duration.
        float percentedLocalVideoTranscodeDurationOptimisic =
                (localVideoDuration == 0) ? 1.0f : localVideoTranscodeDuration / localVideoDuration;
        long cloudVideoTotalDuration = cachedCloudVideoDuration + newCloudVideoDuration;
        float percentedCloudVideoNewDurationOptimistic =
                (cloudVideoTotalDuration == 0) ? 1.0f : newCloudVideoDuration / cloudVideoTotalDuration;

        // limit to targetSize (when not exporting at full size)
        long maxVideoDuration;
        if (targetSize == -1)
        {
            // For a full-size export the video budget is the larger of cloudVideoSize and 10% of
            // the total duration, but never more than the total, and the transcode ratio is raised
            // by 0.5 when it is below 0.5.
            maxVideoDuration = Math.min(Math.max(cloudVideoSize, (long)(totalVideoDuration * 0.1)), totalVideoDuration);
            if (percentedLocalVideoTranscodeDurationOptimisic < 0.5)
                percentedLocalVideoTranscodeDurationOptimisic = (float)(percentedLocalVideoTranscodeDurationOptimisic + 0.5);
        }
        else
        {
            // For a sized export the budget is targetSize, capped at the total duration, and the
            // transcode ratio is raised by 0.3 when it is below 0.3.
            maxVideoDuration = Math.min(targetSize, totalVideoDuration);
            if (percentedLocalVideoTranscodeDurationOptimisic < 0.3)
                percentedLocalVideoTranscodeDurationOptimisic = (float)(percentedLocalVideoTranscodeDurationOptimisic + 0.3);
        }

        // Every cloud video costs cloudVideoSize; local video receives whatever budget remains
        // after that, or 0 when the cloud estimate alone exceeds the budget.
        long cloudVideoEstimate = (cachedCloudVideoCount + newCloudVideoCount) * cloudVideoSize;
        long localVideoEstimate = ((maxVideoDuration - cloudVideoTotalDuration != 0) && (cloudVideoEstimate <= maxVideoDuration))
                ? maxVideoDuration - cloudVideoEstimate : 0;

        long localPhotoEstimate = localPhotoCount * cloudPhotoSize;
        long cloudPhotoEstimate = (cachedCloudPhotoCount + newCloudPhotoCount) * cloudPhotoSize;
        if (targetSize != -1)
        {
            // Cloud photos are capped at 1.33 times targetSize, and local photos may only fill the
            // gap left below targetSize. Example: targetSize 1000 and cloud photos 600 leave local
            // photos at most 400.
            cloudPhotoEstimate = Math.min(cloudPhotoEstimate, (long)(targetSize * 1.33));
            if (cloudPhotoEstimate < targetSize)
            {
                localPhotoEstimate = Math.min(targetSize - cloudPhotoEstimate, localPhotoEstimate);
            }
        }

        long audioSize = 0;
        // Audio costs only when it comes from the cloud and no cached file for it exists; its
        // duration stands in for its size and enters the final sum at a quarter.
        if ((audiosegment != null) && (audiosegment.getItem().getLocalItem() == null) && !findCachedFile(audiosegment).exists())
        {
            audioSize = audiosegment.getDuration();
        }

        // Each term of the estimate below is scaled by its own share of this overall figure, so a
        // small category barely affects the result; panoramas add 1000 per item and new cloud
        // photos add 500.
        long overallSize = localVideoEstimate + cloudVideoEstimate + localPhotoEstimate + cloudPhotoEstimate;

        Logger.debug(REAL_TIMES_LOG_TAG, "Estimation LocalVideo=" + localVideoEstimate + " CloudVideo=" + cloudVideoEstimate +
                " LocalPhoto=" + localPhotoEstimate + " CloudPhoto=" + cloudPhotoEstimate + " Audio=" + audioSize +
                " Overall=" + overallSize + " LocalPanosToCrop=" + localPhotoPanos + " CloudPanosToCrop=" + cloudPhotoPanos);

        // normalize based on overall size such that if localVideoSize and cloudVideoSize are low relative to overall size, they are factored in less
        long estimatedSize = (long)(localVideoEstimate * percentedLocalVideoTranscodeDurationOptimisic) * localVideoEstimate / overallSize +
                (long)(cloudVideoEstimate * percentedCloudVideoNewDurationOptimistic / 2.0f) * cloudVideoEstimate / overallSize +
                localPhotoPanos * 1000 * localPhotoEstimate / overallSize +
                (newCloudPhotoCount * 500 + cloudPhotoPanos * 1000) * cloudPhotoEstimate / overallSize +
                audioSize / 4L;

        Logger.debug(REAL_TIMES_LOG_TAG,"Estimation LclNonCacheF=" + percentedLocalVideoTranscodeDurationOptimisic + " CloudNonCacheF=" + percentedCloudVideoNewDurationOptimistic + " Estimate=" + estimatedSize);

        return estimatedSize;
    }

    /**
     * Returns the existing file for the segment, cached or original, or null if none is on disk.
     */
    public synchronized File getAssetFile(Segment segment)
    {
        return resolveFile(segment, false);
    }

    /**
     * A video is oversized when its smaller side is above 720 pixels; non-video items never are.
     * Example: 1920×1080 has a smaller side of 1080, so it is oversized, while 1280×720 is not.
     */
    private boolean isOversizedVideo(MediaItem mediaItem)
    {
        // The ACM does not always have the width and height for a MediaItem so if it isn't available then calculate it
        int minDimension  = (mediaItem.getVideoWidth() < mediaItem.getVideoHeight()) ? mediaItem.getVideoWidth() : mediaItem.getVideoHeight();

        if (mediaItem.isVideo())
        {
            // Unknown dimensions are probed from the file, and a probe that still returns 0 counts
            // as oversized, so the video gets transcoded.
            if (minDimension <= 0)
            {
                minDimension = probeVideoHeight(mediaItem);
                // If the size is still unknown, treat the video as bigger than 720p
                return (minDimension > 720 || minDimension == 0);
            }
            else if (minDimension > 720)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the smaller of the video track's width and height, despite the method's name, or 0
     * when the item is not a local file, has no video track, or reading fails. The extractor is
     * released on every path.
     */
    private int probeVideoHeight(MediaItem mediaItem)
    {
        Logger.warn(REAL_TIMES_LOG_TAG, "Trying to use fallback method to determine videoWidth/Height in ACM as mediaItem does not report it");

        MediaExtractor extractor = null;
        try
        {
            extractor = new MediaExtractor();
            if (mediaItem.isLocalFile())
            {
                extractor.setDataSource(mediaItem.getUrl().getPath());
                int trackIndex = VisualExtractor.findVideoTrack(extractor, "");
                if (trackIndex >= 0)
                {
                    extractor.selectTrack(trackIndex);
                    MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
                    int videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    int videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);

                    Logger.warn(REAL_TIMES_LOG_TAG, "Fallback method to determine videoWidth/Height in ACM got item width=" + videoWidth + " height=" + videoHeight);

                    int min = (videoWidth < videoHeight) ? videoWidth : videoHeight;

                    return min;
                }
            }
        }
        catch (Throwable e)
        {
            Logger.error(REAL_TIMES_LOG_TAG, "Failed to use fallback method to determine videoHeight in ACM.");
        }
        finally
        {
            if (extractor != null)
            {
                try
                {
                    extractor.release();
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        return 0;
    }

    /**
     * Ends the current run with a CancellationException: undispatched items are skipped,
     * transcodes and downloads are cancelled, and the listener is told. When no run is active only
     * a warning is logged.
     */
    public void cancelPrepare()
    {
        finishPrepare(new CancellationException());
    }

    /**
     * Cancels every download still in the map without removing its entry; finishPrepare calls this
     * while already holding lock, which works because Java monitors are reentrant.
     */
    private void cancelDownloads()
    {
        synchronized (lock)
        {
            if (activeDownloads != null)
            {
                for (DownloadTask l: activeDownloads.keySet())
                {
                    l.cancel();
                }
            }
        }
    }

    /**
     * Builds the cache file name for a segment from its item's key and suffix. With localOrUrl the
     * name comes from the local item, which must exist. Example: a photo of 204800 bytes with
     * version tag v3 maps to photo_204800_v3, and a null suffix becomes the text null.
     */
    private File getCacheFile(Segment segment, boolean localOrUrl)
    {
        MediaItem mediaItem = segment.getItem();
        // Get cached file, based on original (local) source if needed
        if (localOrUrl)
        {
            mediaItem = mediaItem.getLocalItem();
        }

        String localKey = getItemKey(mediaItem);
        String suffix = getItemSuffix(mediaItem);

        String fileName;
        // Type 2 files also encode the segment length, which findCachedFile reads back; other
        // non-photo segments encode start time and length, so each time range gets its own file.
        if (segment.getType() == 2)
        {
            fileName = "video_for_audio_"
                        + segment.getLength() + "_" + localKey
                        + "_" + suffix;
        }
        else if (mediaItem.isPhoto())
        {
            fileName = "photo_" + localKey
                        + "_" + suffix;
        }
        else
        {
            fileName = "scene"
                    + segment.getStartTime()
                    + "_" + segment.getLength() + "_" + localKey
                    + "_" + suffix;
        }

        return new File(cacheDir, fileName);
    }

    private boolean isPanoramicItem(MediaItem mediaItem)
    {
        return isPanoramicDimensions(mediaItem.getVideoWidth(), mediaItem.getVideoHeight());
    }

    private boolean isPanoramicSegment(Segment segment)
    {
        return isPanoramicDimensions(segment.getWidth(), segment.getHeight());
    }

    /**
     * A size is panoramic when one side is more than 2.5 times the other. Example: 5000×1800
     * qualifies because 5000/2.5 = 2000 > 1800, while 4000×3000 does not, and 0×0 never does.
     */
    private boolean isPanoramicDimensions(int width, int height)
    {
        // Simple (conservative) criteria for determining if item is a panorama
        final float ASPECT_RATIO_THRESHOLD = 2.5f;
        return (width/ASPECT_RATIO_THRESHOLD > height) || (height/ASPECT_RATIO_THRESHOLD > width);
    }

    /**
     * Stored as a long, it holds a Profile ordinal, and defaults to the ENHANCED ordinal when
     * unset.
     */
    public static int getSavedQualityPref()
    {
        return (int) Preferences.getLong(EXPORT_QUALITY_PREFERENCE_KEY, HelixVideoTranscoder.Profile.ENHANCED.ordinal());
    }

    /**
     * Deletes a named asset if present; a null or empty name throws IllegalArgumentException from
     * assetFile.
     */
    public synchronized void deleteCachedAsset(String cacheFilename)
    {
        File toDelete = findAssetFile(cacheFilename);

        if ((toDelete != null) && toDelete.exists())
        {
            toDelete.delete();
        }
    }

    /*
    *   Delete file that ACM created when downloading or transcoding from item
    */
    public synchronized void deleteAsset(Segment segment)
    {
        // Only the name built from the segment's own item is removed, not the one built from its
        // local item.
        File asset = getCacheFile(segment, false);
        if (asset.exists())
        {
            Logger.debug(REAL_TIMES_LOG_TAG, "Deleting ACM file: " + asset.getAbsolutePath());
            asset.delete();
        }
    }

    /**
     * Null when no file of that name exists in the cache directory.
     */
    public synchronized File findAssetFile(String cacheFilename)
    {
        File file = assetFile(cacheFilename);
        if (file.exists())
            return file;
        else
            return null;
    }

    /**
     * Makes room for sizeBytes first (0 or less skips the check) and removes any old file of that
     * name. It returns a File the caller can write to, without creating it, or null when the space
     * can't be made.
     */
    public synchronized File reserveAsset(String cacheFilename, long sizeBytes)
    {
        // Make sure that we can create a file with requested size
        if ((sizeBytes > 0) && !ensureFreeSpace(sizeBytes, null))
            return null;

        // Get file reference
        File file = assetFile(cacheFilename);
        if ((file != null) && file.exists())
        {
            file.delete();
        }

        return file;
    }

    /**
     * Throws FileNotFoundException if the named asset is missing, deletes it when keepFile is
     * false, and then checks that a file of its length still fits. When it doesn't, the file is
     * deleted and a NotEnoughStorageException carries that size.
     */
    public synchronized void checkAsset(String cacheFilename, boolean keepFile) throws FileNotFoundException, NotEnoughStorageException
    {
        File file = findAssetFile(cacheFilename);

        // Make sure that file exists
        if (file == null)
        {
            throw new FileNotFoundException("Cached asset under name: " + cacheFilename + " could not be found");
        }
        else
        {
            if (!keepFile)
            {
                file.delete();
            }
        }

        // Make sure that we can create a file with current size
        long newFileSize = file.length();
        if (!ensureFreeSpace(newFileSize, null))
        {
            // If there is not enough space then delete file
            file.delete();
            throw new NotEnoughStorageException(newFileSize);
        }
    }

    /**
     * Deletes each entry directly in the cache directory; File.delete does not remove a directory
     * that still has content.
     */
    public synchronized void purgeAll()
    {
        Logger.warn(REAL_TIMES_LOG_TAG, "ACM purging all cached assets!");

        File[] files = cacheDir.listFiles();
        for (File f: files)
        {
            f.delete();
        }
    }

    /**
     * Type 2 segments may reuse any cached audio file of the same item whose recorded length is at
     * most this segment's duration; everything else, and a type 2 segment with no such file, falls
     * back to the exact name.
     */
    private File findCachedFile(Segment segment)
    {
        if (segment.getType() == 2)
        {
            // The length part of a cached audio file name may differ, so match on prefix and suffix
            MediaItem mediaItem = segment.getItem();
            String localKey = getItemKey(mediaItem);
            String suffix = getItemSuffix(mediaItem);
            final String prefix = "video_for_audio_";
            final String match = localKey + "_" + suffix;
            File[] fs = cacheDir.listFiles(
                    new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String filename)
                        {
                            return (filename.startsWith(prefix) && filename.endsWith(match));
                        }
                    }
            );

            for (File file : fs)
            {
                String key = file.getName();
                // Example: in video_for_audio_30000_204800_v3 with match 204800_v3, the length
                // runs from index 16, the prefix length, up to the underscore before the match,
                // giving 30000.
                int lastSegment = key.indexOf(match) - 1;
                // extract the length
                int begin = prefix.length();
                if (lastSegment > begin)
                {
                    String long_string = key.substring(begin, lastSegment);
                    long audio_segment_length = Long.parseLong(long_string);
                    if (audio_segment_length <= segment.getDuration())
                    {
                        return file;
                    }
                }
            }
        }
        // The returned File may not exist; callers check exists().
        return getCacheFile(segment, false);
    }

    /**
     * Null when resolveFile finds no existing file for the segment.
     */
    public URL getAssetUrl(Segment segment, boolean localUrl)
    {
        URL url = null;
        File file = resolveFile(segment, localUrl);
        if (file != null)
        {
            url = URL.fromFile(file);
        }
        return url;
    }

    /**
     * Cloud items (no local item) resolve to a cached download; localOrUrl false allows
     * findCachedFile's looser match for audio, while true requires the exact name. Local items
     * prefer their transcoded or cropped copy and fall back to the original file. A result that
     * doesn't exist becomes null.
     */
    private synchronized File resolveFile(Segment segment, boolean localOrUrl)
    {
        File file = null;
        MediaItem item = segment.getItem().getLocalItem();
        // Check if file already exists in the cache dir

        if (item == null)
        {
            file = (!localOrUrl) ? findCachedFile(segment) : getCacheFile(  segment, false);
        }
        else
        {
            file = getCacheFile(segment, true);
            if (!file.exists())
            {
                file = item.getUrl().toFile();
            }
        }

        if ((file != null) && !file.exists())
        {
            file = null;
        }

        return file;
    }

    /**
     * Named assets sit directly in cacheDir beside segment files, so they count toward
     * MAX_CACHE_SIZE and can be evicted like them.
     */
    private File assetFile(String cacheFilename)
    {
        if ((cacheFilename == null) || (cacheFilename.length() == 0))
            throw new IllegalArgumentException("asset name");

        return new File(cacheDir, "" + cacheFilename);
    }

    /**
     * Uses the file size in decimal when it is known; otherwise it uses the last 16 characters of
     * the persistent ID. Example: a 204800-byte item gives key 204800.
     */
    private String getItemKey(MediaItem mediaItem)
    {
        long fileSize = mediaItem.getFileSize();
        if (fileSize == 0)
        {
            // Without a file size, use the last 16 characters of the persistent ID
            String persistentId = mediaItem.getPersistentID();
            int len = persistentId.length();
            if (len > 16)
            {
                persistentId = persistentId.substring(len - 16);
            }

            // URL_SAFE Base64 uses - and _ instead of + and /, so the key can't introduce a path
            // separator into the file name.
            return Base64.encodeToString(persistentId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        else
        {
            return "" + fileSize;
        }
    }

    /**
     * Prefers the version tag, then the modification time in milliseconds, so a changed source
     * gets a new cache name; it returns null when neither is available.
     */
    private String getItemSuffix(MediaItem mediaItem)
    {
        String suffix = mediaItem.getVersionTag();
        if (suffix == null)
        {
            Date modified = mediaItem.getModificationDate();
            if (modified != null)
            {
                suffix = "" + modified.getTime();
            }
        }

        return suffix;
    }

    /**
     * Runs one preparation: scans the segments, checks connectivity and space, weights the pending
     * items and dispatches them. It holds the instance monitor throughout, including while
     * transcodeAsset waits for each transcode, so finishItem calls from other threads that resolve
     * URLs through synchronized methods wait until it returns.
     */
    private synchronized void startCaching(List<Segment> items,
                                          HelixVideoTranscoder.Profile exportProfile, ProgressListener progressListener, CompletionListener completionListener)
    {
        synchronized (lock)
        {
            // A second run while one is active throws IllegalStateException; the error flag from
            // the previous run is cleared here.
            if (prepareListener != null)
                throw new IllegalStateException();
            hasError = false;
        }

        Logger.info(REAL_TIMES_LOG_TAG, "Asset cache manager starting to cache items. Item count=" + items.size());
        // Downloads left over from an earlier run are only logged; they stay in the map.
        if (activeDownloads != null && activeDownloads.size() > 0)
        {
            Logger.error(REAL_TIMES_LOG_TAG, "Size of download queue at start of ACM (stalled items in progress)=" + activeDownloads.size());
        }

        // Set listeners
        prepareListener = completionListener;
        this.progressListener = progressListener;
        // A fresh result list per run; finishPrepare hands it to the listener and nulls the field.
        completedSegments = new ArrayList<>();
        cancelled = false;

        // Check which items need to be prepared
        ArrayList<CacheItem> pending = null;
        long requiredSize = 0;

        boolean downloadCacheAccessed = false;

        // Scan items
        for (Segment v : items)
        {
            // Segments with no media item need no work and pass through with their URL unchanged.
            if (v.getItem() == null)
            {
                completedSegments.add(v);
                continue;
            }
            MediaItem mediaItem = v.getItem();
            boolean needsCloudLoad = (mediaItem.getLocalItem() == null);
            CacheItem cacheItem = null;

            boolean needsCropping = false;
            // Type 1 segments with panoramic dimensions must be cropped, whether they come from
            // the cloud or not.
            if (v.getType() == 1 && isPanoramicSegment(v))
            {
                needsCropping = true;
            }

            if (needsCloudLoad)
            {
                // See if file is already cached
                File file = findCachedFile(v);
                // A cloud item missing from the cache needs a download, which also triggers the
                // connectivity check below.
                if (!file.exists())
                {
                    downloadCacheAccessed = true;
                    cacheItem = new CacheItem(v, false, needsCropping);
                }
                else
                {
                    // Get true dimensions if they haven't been already set
                    readImageDimensions(mediaItem, file.getAbsolutePath());

                    // Item already prepared
                    Logger.debug(REAL_TIMES_LOG_TAG, "Cache hit: Cached file size: " + file.length() + " MediaItem size: " + mediaItem.getFileSize() +
                                    "Cache file name= " + file.getName());
                }
            }
            else
            {
                // Check if cached file matches (potentially) transcoded or cropped
                if (((v.getType() == 0) && isOversizedVideo(mediaItem.getLocalItem())) || needsCropping)
                {
                    // See if transcode file is available
                    File cacheFile = getCacheFile(v, true);
                    // Local items only need work when they are an oversized type 0 video or need
                    // cropping, and then only if the derived file isn't already cached.
                    if (!cacheFile.exists())
                    {
                        cacheItem = new CacheItem(v,true, needsCropping);
                    }
                    else
                    {
                        // Item already prepared
                        if (v.getType() == 0)
                        {
                            // The cached transcode holds only the segment's range, so playback
                            // from it starts at 0.
                            v.setStartTime(0);
                        }
                    }
                }
            }

            // Add to list -or- to completed
            if (cacheItem != null)
            {
                if (pending == null)
                {
                    pending = new ArrayList<CacheItem>();
                }

                pending.add(cacheItem);
            }
            else
            {
                // Add existing URL to completed assets
                URL url = getAssetUrl(v, false);
                // Completed segments point at their cached file, or for local items at the derived
                // copy or the original file.
                v.setUrl(url);
                completedSegments.add(v);
            }
        }

        // If no items require preparation
        if (pending == null)
        {
            // Everything was ready, so the listener fires synchronously with all segments.
            finishPrepare(null);
            return;
        }

        // If any of the unavailable items are from cloud then check if there is network connectivity
        if (downloadCacheAccessed)
        {
            // If there is no network connectivity then return local files and error
            boolean hasConnectivity = NetworkMonitor.getInstance().isConnected();
            // Without a connection the run ends at once, and the listener gets the segments
            // completed so far along with a NoConnectionException.
            if (!hasConnectivity)
            {
                finishPrepare(new NoConnectionException());
                return;
            }
        }

        // Calculate how much free space is necessary
        for (CacheItem cacheItem: pending)
        {
            // Estimate how much space is needed for each asset
            if (!cacheItem.isLocal)
            {
                // Cloud items are sized by estimateAssetSize, local videos by duration × 2048 and
                // local crops by the original file size.
                requiredSize += estimateAssetSize(cacheItem.segment, exportProfile);
            }
            else
            {
                requiredSize += (cacheItem.segment.getType() == 0) ? estimateCloudSize(cacheItem.segment, exportProfile) : cacheItem.segment.getItem().getFileSize();
            }
        }

        // Is there still enough space left after cleanup?
        if (!ensureFreeSpace(requiredSize, completedSegments))
        {
            // If not then return error and delete local assets
            completedSegments.clear();
            // When there isn't room the completed list is cleared first, so the listener receives
            // an empty result with the error.
            finishPrepare(new NotEnoughStorageException(requiredSize));
            return;
        }

        // Calculate item weights
        double totalWeight = 0;
        // Weights reflect rough effort: a cloud photo is 0.5, or 1.5 with cropping; a cloud video
        // is its duration / 2000; a local video is its duration / 1000; a local crop is 1.
        for (CacheItem i: pending)
        {
            MediaItem item = i.segment.getItem();
            double weight = 0;

            if (!i.isLocal)
            {
                if (item.isPhoto())
                {
                    if (i.cropPanorama)
                    {
                        weight = 1.5;
                    }
                    else
                    {
                        weight = 0.5;
                    }
                }
                else
                {
                    // Long division truncates, for example 4500 ms gives 2.
                    weight = i.segment.getDuration() / 2000L;
                }
            }
            else
            {
                if (item.isVideo())
                {
                    weight = i.segment.getDuration() / 1000L;
                }
                else if (i.cropPanorama)
                {
                    weight = 1;
                }
            }

            i.weight = weight;
            totalWeight += weight;
        }

        for (CacheItem cacheItem: pending)
        {
            // Example: a local video of 10000 ms (weight 10) and a cloud photo (0.5) give shares
            // of about 0.952 and 0.048.
            cacheItem.normalizedWeight = (float)(cacheItem.weight / totalWeight);
        }

        // Store list of pending items
        pendingItems = pending;
        // Set before any dispatch because items can finish synchronously inside the loop and count
        // this down.
        remainingCount = pending.size();

        // Start processing
        updateProgress(null, 0);
        // Transcodes block this loop one at a time, while downloads and crops continue
        // asynchronously. A cancel or failure that reaches finishPrepare sets cancelled, so the
        // items not yet dispatched are skipped.
        for (CacheItem item: pending)
        {
            if (cancelled)
            {
                // Cancel ACM operation
                Logger.warn(REAL_TIMES_LOG_TAG, "ACM preparation cancelled!");
                break;
            }

            // Start download, transcoding or cropping
            if (!item.isLocal)
            {
                requestFromDevice(item, exportProfile);
            }
            else
            {
                // Local type 0 items are oversized videos; the other local items are panoramas to
                // crop.
                if (item.segment.getType() == 0)
                {
                    transcodeAsset(item, exportProfile);
                }
                else
                {
                    cropPanorama(item, exportProfile);
                }
            }
        }
    }

    /**
     * A type 1 panorama that has just been fetched is pointed at the downloaded file and cropped
     * with the ENHANCED profile whatever the export profile; any other ready item is finished.
     */
    private void onSegmentReady(CacheItem cacheItem)
    {
        if (cacheItem.segment.getType() == 1 && isPanoramicSegment(cacheItem.segment))
        {
            // Update segment to cached file
            URL url = getAssetUrl(cacheItem.segment, true);
            cacheItem.segment.setUrl(url);
            Logger.debug(REAL_TIMES_LOG_TAG, "New item URL: " + url);

            // Initiate crop
            cropPanorama(cacheItem, HelixVideoTranscoder.Profile.ENHANCED);
        }
        else
        {
            // Mark complete
            finishItem(cacheItem, true);
        }
    }

    /**
     * Marks the item done, sets its segment URL and counts it off. Failed items still count down
     * so the run can finish; their error surfaces from finishPrepare as ACMCloudException. Any
     * exception here is swallowed so callback threads never see it.
     */
    private void finishItem(CacheItem cacheItem, boolean success)
    {
        try
        {
            cacheItem.started = true; // Mark item as complete

            // Update segment reference -or- delete if failed
            URL url;
            // Until the outcome is known, type 1 segments get PLACEHOLDER_URL and others
            // ALTERNATE_URL; a failed item keeps that value.
            if (cacheItem.segment.getType() == 1)
            {
                url = Segment.PLACEHOLDER_URL;
            }
            else
            {
                url = Segment.ALTERNATE_URL;
            }

            // On success the URL is resolved from disk again, so it points at the derived file if
            // one exists and otherwise at the original local file.
            if (success)
            {
                url = getAssetUrl(cacheItem.segment, true);
            }
            else
            {
                deleteAsset(cacheItem.segment);
            }

            cacheItem.segment.setUrl(url);
            Logger.debug(REAL_TIMES_LOG_TAG, "New item URL: " + url);

            // Remove from pending list
            int r;
            synchronized (lock)
            {
                // The decrement and the add happen under one lock so concurrent completions can't
                // both see the same count; a null list means the run already ended and the segment
                // is not added.
                r = (--remainingCount);

                if (success && (completedSegments != null))
                {
                    completedSegments.add(cacheItem.segment);
                }
            }

            // Have we finished all items?
            if (r <= 0)
            {
                // Only the completion that takes the count to zero or below ends the run.
                finishPrepare(null);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Ends the run once: it reports full progress, snapshots the result, listener and downloaded
     * flag, clears the run state, cancels outstanding work on error and calls the listener outside
     * the lock. A later call finds no listener and only logs a warning.
     */
    private void finishPrepare(Throwable error)
    {
        ArrayList<Segment> result;
        CompletionListener listener;
        boolean downloaded;

        // Reported before the listeners are cleared below, so the progress listener hears it.
        updateProgress(null, 1);

        // State is cleared before the listener runs, so later callbacks from this run find the
        // listener gone and the result list null.
        synchronized (lock)
        {
            // Remember state of the manager
            result = completedSegments;
            listener = prepareListener;
            downloaded = this.downloading;

            // Cancel outstanding transcode and download tasks, if any
            if (error != null)
            {
                // Setting cancelled here also stops startCaching's dispatch loop when the failure
                // happened during it.
                cancelled = true;
                TranscodeTask.cancelAll();
                cancelDownloads();
            }

            // Clear state
            completedSegments = null;
            pendingItems = null;
            prepareListener = null;
            progressListener = null;
            currentItem = null;
            downloading = false;
            remainingCount = 0;
            progress = 0;

        }

        synchronized (lock)
        {
            // A recorded download or device failure turns an otherwise successful end into an
            // ACMCloudException carrying that failure; hasError is reset only when the next run
            // starts.
            if (hasError && error == null)
            {
                error = new ACMCloudException(this.error);
            }
        }

        // Notify listener
        try
        {
            if (listener != null)
            {
                // Called outside lock, so the listener may call back into the manager without
                // holding it.
                listener.onComplete(this, result, downloaded, error);

                synchronized (lock)
                {
                    prepareListener = null;
                }
            }
            else
            {
                Logger.warn(REAL_TIMES_LOG_TAG, "FinishCurrentPrepareAssets() finishing without invoking completion handler!");
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Overall progress is the shares of finished items plus the current item's share times pct,
     * never lower than before, and reported only when it rises by more than 0.001. Example:
     * finished shares of 0.4 plus a 0.5 share at 50% give 0.65.
     */
    private void updateProgress(CacheItem currentItem, float pct)
    {
        boolean isBigger = true;
        try
        {
            // With no item, pct is passed to the listener unchanged and always reported;
            // startCaching and finishPrepare use this for 0 and 1.
            if (currentItem != null)
            {
                synchronized (lock)
                {
                    // Calculate overall progress
                    float p = 0;
                    // After finishPrepare pendingItems is null, and the resulting exception is
                    // swallowed below, so nothing is reported.
                    for (CacheItem i: pendingItems)
                    {
                        if (i.started)
                        {
                            p += i.normalizedWeight;
                        }
                    }

                    p += (currentItem.normalizedWeight * pct);
                    pct = Math.max(progress, p);

                    // Only report noticeable increases
                    isBigger = (pct - progress > 0.001);
                    if (isBigger)
                    {
                        progress = pct;
                    }
                }
            }

            // Read once into a local, since finishPrepare may clear the field on another thread.
            ProgressListener listener = progressListener;
            if (listener != null && isBigger)
            {
                listener.onProgress(this, pct);
            }
        }
        catch(Exception ignored) {}
    }

    /**
     * Transcodes the segment's time range of the local source into the derived cache file and
     * waits for it. A failure deletes the target and ends the whole run with a
     * TranscodingException, not just this item.
     */
    private void transcodeAsset(CacheItem cacheItem, HelixVideoTranscoder.Profile profile)
    {
        final MediaItem item = cacheItem.segment.getItem();

        // Resolve files
        URL sourceUrl = item.getUrl();
        File source = sourceUrl.toFile();
        // The range runs from the segment start to start + length in the source's timeline.
        HelixVideoTranscoder.TimeRange segment = new HelixVideoTranscoder.TimeRange(cacheItem.segment.getStartTime(), cacheItem.segment.getStartTime() + cacheItem.segment.getLength());
        File target = getCacheFile(cacheItem.segment, true);

        // Start transcoding
        Exception error;
        Logger.debug(REAL_TIMES_LOG_TAG, "Starting to transcode: " + source.getAbsolutePath() + " " + segment.toString());

        // Set for the duration of the task so onProgress(TranscodeTask) can attribute progress,
        // and cleared in finally even when interrupted.
        currentItem = cacheItem;
        TranscodeTask task = new TranscodeTask(source, target, profile, segment, null, this);
        try
        {
            task.transcode();
            Logger.debug(REAL_TIMES_LOG_TAG, "Transcode complete: " + source.getAbsolutePath() + " " + segment.toString());
            error = task.getError();
        }
        catch (InterruptedException e)
        {
            error = e;
        }
        finally
        {
            currentItem = null;
        }

        Logger.debug(REAL_TIMES_LOG_TAG, "Transcoding done: " + source.getAbsolutePath() + "" + target.getAbsolutePath() + " error: " + error);

        // Raise completion event on error
        if (error != null)
        {
            target.delete();
            Logger.error(REAL_TIMES_LOG_TAG, "Transcoding failed with error=" + error);
            finishPrepare(new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
            return;
        }

        // The target begins at the segment start, so a produced file is played from 0.
        if (task.getState() != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED)
        {
            cacheItem.segment.setStartTime(0);
            Logger.debug(REAL_TIMES_LOG_TAG, "Setting source start time to: " + cacheItem.segment.getStartTime());
        }
        else
        {
            // Nothing was transcoded, so the target file is not needed
            target.delete();
            Logger.warn(REAL_TIMES_LOG_TAG, "Warning! ACM sent item to transcode but it was not transcoded.");
        }

        // When no transcoding was needed the target was deleted, so finishItem resolves the
        // segment to the original local file and its start time stays as it was.
        onSegmentReady(cacheItem);
    }

    /**
     * Crops run on the single background executor, reading the image at the segment's current URL
     * and writing to the name built from the segment's own item. Whether the crop fails or the
     * executor rejects the task, the item still finishes as a success, so the segment resolves to
     * whichever file exists.
     */
    private void cropPanorama(final CacheItem cacheItem, final HelixVideoTranscoder.Profile profile)
    {
        // Crop on a background thread
        try
        {
            if (executor == null)
            {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Segment segment = cacheItem.segment;
                        Logger.debug(REAL_TIMES_LOG_TAG, "Cropping panorama starting: " + segment.getUrl());

                        // The output is sized to the export profile's width and height.
                        PhotoExtractor extractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), null);
                        extractor.loadImage(null, segment.getUrl().getPath());

                        extractor.cropAndSave(getCacheFile(segment, false).getAbsolutePath(), REASONABLE_PANO_PANNING_TRAVERSAL);
                        extractor.release();

                        Logger.debug(REAL_TIMES_LOG_TAG, "Cropping panorama complete: " + segment.getUrl());

                        // Raise completion event
                        finishItem(cacheItem, true);
                    }
                    catch (Throwable error)
                    {
                        // If there is an error, then just mark item complete
                        Logger.error(REAL_TIMES_LOG_TAG, "Error preparing cropped panorama: " + error.getMessage());
                        error.printStackTrace();

                        finishItem(cacheItem, true);
                    }
                }
            });
        }
        catch (Throwable error)
        {
            // If there is an error, then just mark item complete
            Logger.error(REAL_TIMES_LOG_TAG, "Error preparing cropped panorama: " + error.getMessage());
            error.printStackTrace();

            finishItem(cacheItem, true);
        }
    }

    /**
     * Fills in width, height and, for photos, orientation only when the item reports a width of 0;
     * failures are logged and the item is left as it was.
     */
    private void readImageDimensions(MediaItem mediaItem, String path)
    {
        // If item is missing dimensions, then try to read them
        if (mediaItem != null && mediaItem.getVideoWidth() == 0)
        {
            try
            {
                if (mediaItem.isVideo())
                {
                    VideoInfoReader.readInfo(path, mediaItem);
                }
                else if (mediaItem.isPhoto())
                {
                    // inJustDecodeBounds reads only the header into outWidth and outHeight without
                    // decoding pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    mediaItem.setVideoWidth(options.outWidth);
                    mediaItem.setVideoHeight(options.outHeight);

                    // A missing orientation tag reads as 1, the normal orientation.
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                    // 0 is not a valid orientation
                    mediaItem.setOrientation(orientation != 0 ? orientation : 1);
                }
            }
            catch (Exception e)
            {
                Logger.error(REAL_TIMES_LOG_TAG, "Failed to retrieve image dimensions", e);
            }
        }
    }

    /**
     * Downloads into the name built from the segment's own item, passing the estimated size. The
     * request is put in activeDownloads under lock before it starts, so its first callback can
     * already find the item.
     */
    private void startDownload(CacheItem cacheItem, URL url, HelixVideoTranscoder.Profile profile)
    {
        MediaItem item = cacheItem.segment.getItem();
        File cacheFile = getCacheFile(cacheItem.segment, false);

        DownloadLoad load =  DownloadRequestFactory.createRequest(item, url, URL.fromFile(cacheFile), estimateAssetSize(cacheItem.segment, profile), ExternalMediaQualityOptions.STORY);

        // Start download
        synchronized (lock)
        {
            if (activeDownloads == null)
            {
                activeDownloads = new HashMap<>();
            }

            activeDownloads.put(load, cacheItem);
            downloading = true;
        }


        load.setListener(this);
        load.setPriority(2);
        load.start();
    }

    /**
     * Ignores the profile; example: 10000 ms gives 10000 × 2048 = 20,480,000.
     */
    private long estimateCloudSize(Segment segment, HelixVideoTranscoder.Profile profile)
    {
        return segment.getDuration() * 2048;
    }

    /**
     * Predicts the bytes a download will take. For type 2 it is seconds × combined bitrate, capped
     * at seconds × 800 × 1024, with the cap also used when no bitrate is known. Example: 30000 ms
     * and no bitrate give 30 × 819200 = 24,576,000.
     */
    private long estimateAssetSize(Segment segment, HelixVideoTranscoder.Profile profile)
    {
        MediaItem mediaItem = segment.getItem();
        long size = 0;

        if (segment.getType() == 2)
        {
            long bps = mediaItem.getVideoBitrate() + mediaItem.getAudioBitrate();
            size = (segment.getDuration() / 1000) * bps;
            long maxSize = (segment.getDuration() / 1000) * 800L * 1024L;
            size = (size != 0) ? (size < maxSize ? size : maxSize) : (maxSize);
        }
        else if (mediaItem.isPhoto())
        {
            // Four bytes per pixel at profile size; example: 1920×1080 gives 8,294,400.
            size = (4* profile.getWidth()*profile.getHeight());
        }
        else
        {
            if (ResourceUtils.isResource(mediaItem.getUrl())) // is resource
            {
                size = 3675;
            }
            else
            {
                // The device limit is multiplied by 1024 before being compared with the profile
                // bitrate. Example: a profile of 4,000,000 and a limit of 2000 use 2,048,000,
                // giving 2,048,000 × 6 / 8 = 1,536,000.
                int cloudBandwidth = mediaItem.getDevice().getMaxBitrate() * 1024;
                int bitrate = Math.min(profile.getBitRate(), cloudBandwidth);
                size = bitrate * 6 / 8; // assume six second length
            }
            // Every non-audio video estimate, including the fixed resource value, is capped at 10
            // MiB.
            long maxSize = 10 * 1024 * 1024;
            size = Math.min(size, maxSize);
        }
        return size;
    }

    private File createCacheDir()
    {
        return AppSettings.getInstance().getAssetCacheDir(context.getApplicationContext(), true);
    }

    /**
     * Transcode progress goes to whichever item transcodeAsset marked as current.
     */
    @Override
    public void onProgress(TranscodeTask task, float pct)
    {
        CacheItem item;

        synchronized (lock)
        {
            // Get current item
            item = currentItem;
        }

        updateProgress(item, pct);
    }

    /**
     * Download progress is attributed through the activeDownloads map to the item that started the
     * transfer.
     */
    @Override
    public void onProgress(TransferTask task)
    {
        float p = task.getProgress();

        CacheItem item;
        synchronized (lock)
        {
            // Get associated item
            item = activeDownloads.get(task);
        }

        updateProgress(item, p);
    }

    /**
     * A null task is only logged, because no item can be found for it. Otherwise the entry is
     * removed under lock and the item's dimensions are read from the file at the task's fallback
     * URL path before the segment is treated as ready.
     */
    @Override
    public void onCompleted(TransferTask task)
    {
        if (task == null)
        {
            Logger.warn(REAL_TIMES_LOG_TAG, "ACM Download Complete - cannot determine load (probably cancelled!)");
            return;
        }
        Logger.debug(REAL_TIMES_LOG_TAG, "ACM Download Complete Load: " + task
                + ", size: " + task.getStartOffset());

        // Remove from download request map
        CacheItem cacheItem;
        synchronized (lock)
        {
            // Get associated item
            cacheItem = activeDownloads.get(task);
            if (cacheItem != null)
                activeDownloads.remove(task);
        }

        if (cacheItem != null)
            readImageDimensions(cacheItem.segment.getItem(), task.getFallbackUrl().getPath());

        onSegmentReady(cacheItem);
    }

    /**
     * A failed download removes its entry and records the error under lock, then finishes only
     * this item as a failure, so the run continues and reports the error at the end.
     */
    @Override
    public void onFailed(TransferTask task, Exception error)
    {
        String responseCode = "No response -- load is null!";
        if (task != null)
        {
            responseCode = "code: " + task.getAttempts();
        }

        if (error == null)
        {
            error = new RuntimeException("Download failed but error not set. Response: " + responseCode);
        }

        Logger.warn(REAL_TIMES_LOG_TAG, "ACM Download Error for load: " + task + "" + error);

        // Remove from download request map
        CacheItem cacheItem;
        synchronized (lock)
        {
            // Get associated item
            cacheItem = activeDownloads.get(task);
            if (cacheItem != null)
                activeDownloads.remove(task);

            hasError = true;
            this.error = error;
        }

        // Raise error
        finishItem(cacheItem, false);
    }

    /**
     * Asks the item's device for a rendition sized to the export profile. Photos use
     * loadMediaProperties and videos requestMediaProperties; resources skip the device and go
     * straight to onDeviceResult with no result, which then falls back to the item's own URL.
     */
    private void requestFromDevice(final CacheItem cacheItem, final HelixVideoTranscoder.Profile profile)
    {
        // Request asset from device
        MediaItem item = cacheItem.segment.getItem();
        Device device = item.getDevice();
        if (item.isPhoto())
        {
            HashMap<MediaProperty, Object> props = new HashMap<MediaProperty, Object>();

            // Request a scaled down image instead of the full-size one
            int originalWidth = cacheItem.segment.getItem().getVideoWidth();
            int originalHeigth = cacheItem.segment.getItem().getVideoHeight();
            // The box is the profile size times 1.55; example: 1920×1080 gives 2976×1674.
            int boxWidth = (int)(profile.getWidth() * FACTOR_FOR_ACM_UPSCALING);
            int boxHeight = (int)(profile.getHeight() * FACTOR_FOR_ACM_UPSCALING);

            double exportScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,
                    originalWidth, originalHeigth, boxWidth, boxHeight);

            // The requested length is the smaller side after scaling. Example: a scale of 0.5 on a
            // 4000×3000 photo gives 2000×1500, so 1500 is requested for both width and height.
            int newWidth = (int)(originalWidth * exportScale);
            int newHeight = (int)(originalHeigth * exportScale);
            int scaledBoxLength = Math.min(newWidth, newHeight);

            Logger.debug(REAL_TIMES_LOG_TAG, "Requesting image box of size: " + scaledBoxLength);
            props.put(MediaItem.videoWidth, scaledBoxLength);
            props.put(MediaItem.videoHeight, scaledBoxLength);

            if (ResourceUtils.isResource(item.getUrl()))
            {
                onDeviceResult(device, cacheItem, profile, null, false, null);
            }
            else
            {
                // Request resized image
                device.loadMediaProperties(item, 33795, props, false, new Device.RequestCallback()
                {
                    @Override
                    public void onResult(Device device, HashMap<MediaProperty, Object> result, boolean isPartial, Exception error)
                    {
                        onDeviceResult(device, cacheItem, profile, result, isPartial, error);
                    }
                });
            }
        }
        else
        {
            int srcBitrate = cacheItem.segment.getItem().getVideoBitrate();

            HashMap<MediaProperty, Object> props = new HashMap<MediaProperty, Object>();
            int d = 0;
            if (cacheItem.segment.getType() == 2)
            {
                // Audio segment: limit the bitrate and request a minimal picture size
                d = Math.min(800, srcBitrate);
                // Type 2 segments ask for at most 800 bitrate and a 1×1 picture, since only their
                // audio is used.
                props.put(MediaItem.videoBitrate, d);
                props.put(MediaItem.videoWidth, 1);
                props.put(MediaItem.videoHeight, 1);
            }
            else
            {
                // Other videos ask for 97% of the source bitrate, at most 1900, and 1900 when the
                // source bitrate is unknown. Example: 1500 gives 1455 and 3000 gives 1900.
                d = Math.min(1900, srcBitrate > 0 ? (int)(srcBitrate * 0.97f) : 1900);

                props.put(MediaItem.videoBitrate, d);
                props.put(MediaItem.videoWidth, profile.getWidth());
                props.put(MediaItem.videoHeight, profile.getHeight());

            }

            Logger.debug(REAL_TIMES_LOG_TAG, "Requesting cloud video of profile size, with bitrate=" + d);

            if (ResourceUtils.isResource(item.getUrl()))
            {
                onDeviceResult(device, cacheItem, profile, null, false, null);
            }
            else
            {
                device.requestMediaProperties(item, 33795, props, false, new Device.RequestCallback()
                {
                    @Override
                    public void onResult(Device device, HashMap<MediaProperty, Object> result, boolean isPartial, Exception error)
                    {
                        onDeviceResult(device, cacheItem, profile, result, isPartial, error);
                    }
                });
            }
        }
    }

    /**
     * Handles the device's answer. Errors are recorded and fail the item; otherwise the returned
     * asset URL, or the item's own URL, is either copied from a content resource into the cache or
     * downloaded.
     */
    private void onDeviceResult(Device device, final CacheItem cacheItem,
                                HelixVideoTranscoder.Profile profile, HashMap<MediaProperty, Object> result, boolean isPartial, Exception error)
    {
        MediaItem mediaItem = cacheItem.segment.getItem();
        if (error == null)
        {
            URL url;

            // Get URL or download
            if (result != null && result.containsKey(MediaItem.assetUrl))
            {
                // The device may return a dedicated URL for the requested rendition, which takes
                // precedence over the item's URL.
                url = (URL) result.get(MediaItem.assetUrl);
            }
            else
            {
                url = mediaItem.getUrl();
            }

            // Download asset
            boolean isResource = ResourceUtils.isResource(url);
            if (isResource)
            {
                // Handle resource type
                ContentResolver resolver = context.getContentResolver();
                File file = getCacheFile(cacheItem.segment, false);
                // A failed copy re-enters this method with a FileNotFoundException, so it takes
                // the same error path as a device failure.
                if (!ResourceUtils.copyToFile(Uri.parse(url.toString()), resolver, file))
                {
                    // Raise the failed copy as the device's error
                    onDeviceResult(device, cacheItem, profile, result, isPartial, new FileNotFoundException("Could not copy " + url));
                    return;
                }
                onSegmentReady(cacheItem);
            }
            else
            {
                startDownload(cacheItem, url, profile);
            }
        }
        else
        {
            synchronized (lock)
            {
                // The failure is recorded for finishPrepare, and only this item fails; the run
                // goes on.
                hasError = true;
                this.error = error;
            }
            // Raise error
            finishItem(cacheItem, false);
        }
    }

    private static final String REAL_TIMES_LOG_TAG = "RP-RealTimes";
    /**
     * Total bytes allowed in cacheDir before ensureFreeSpace starts evicting; 500 × 1024 × 1024 =
     * 524,288,000 still fits in an int.
     */
    private static final long MAX_CACHE_SIZE = 500 * 1024 * 1024; // Limit cache size to 500mb
    /**
     * ensureFreeSpace refuses a file that would leave less than this much usable space on the
     * cache volume.
     */
    private static final long MIN_FREE_SPACE = 100 * 1024 * 1024; // Minimal storage space to leave in cache dir
    private static final String EXPORT_QUALITY_PREFERENCE_KEY = "pref_save_quality_for_rt_profile";
    /**
     * Enlarges the profile box that requestFromDevice fits photos into before choosing the size to
     * request.
     */
    private static final float FACTOR_FOR_ACM_UPSCALING = 1.55f;
    /**
     * Passed to cropAndSave for every panorama crop.
     */
    private static final float REASONABLE_PANO_PANNING_TRAVERSAL = 2.4f;

}
