/*
 * Exports one or more story groups to MP4 videos, one group at a time, either into the asset cache
 * or into a story folder on the primary local device, and reports the saved items, failed groups
 * and last error to a single listener. exportGroups first reuses videos that already exist, then
 * builds per-group progress weights and walks pendingGroups through resolveNextGroup. For each
 * group, a playable composition is resolved, startExport runs the encoder, and onFinished posts
 * back to the UI thread to finish that composition and move on. Progress from the resolve and
 * encode phases is folded into one percentage on an optional progress dialog, and the dialog's
 * dismissal result decides between a suspended finish and a normal one. A suspend event cancels
 * the current composition; failures lead to a retry, storage or generic dialog, guarded by a
 * completion flag, before the listener is told.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.RealTimesCompositionEncoder;
import com.altarel.IMP.realtimes.engine.RealTimesEngine;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import common.EventBus;
import logging.Logger;
import common.NotificationListener;
import common.PathUtils;
import common.StorageDirectories;
import features.FeatureFlags;
import app.media4.LocalDevice;
import app.media4.Mp4MetadataEditor;
import app.res.StringResIds;
import settings.AppSettings;

/**
 * The {@code StoryExportController} implements common functionality needed to encode stories from
 * collections of RealTimes.
 */
public class StoryExportController implements RealTimesCompositionEncoder.EncoderCallback,
                                              RealTimesGroup.ProgressHandler,
                                              RealTimesGroup.CompletionHandler,
                                              ViewController.PresentationCompletionHandler,
                                              NotificationListener
{
    // Types

    /**
     * The listener for completion of an export task.
     */
    public static interface ExportCompletionListener
    {
        // ExportCompletionListener

        /**
         * Notifies the listener when export of the specified composition has completed.
         * @param controller The source of the notification.
         * @param savedItems The list of stories that were successfully exported.
         * @param unprocessedGroups The list of collections that could not be exported.
         * @param error An error, if applicable.
         * @param suspended If {@code true}, the export task was suspended.
         */
        public void onExportComplete(StoryExportController controller, List<MediaItem> savedItems, List<RealTimesGroup> unprocessedGroups, Throwable error, boolean suspended);
    }

    // Group

    private class GroupWeight
    {
        /**
         * Estimated total time for the group in milliseconds: resolve time plus playback time,
         * plus half the playback time when transitions are included.
         */
        long durationMs;
        /**
         * Fractions of durationMs for the resolve phase (index 0), the encode phase (index 1) and
         * the transition share (index 2); they sum to 1 when durationMs is positive and stay 0
         * otherwise. updateProgress uses the index as its progress step.
         */
        double[] weights;

        GroupWeight()
        {
            weights = new double[3];
        }
    }

    // Members

    private int style;
    /**
     * Last value passed to updateProgress; together with lastProgressStep it spots a phase that
     * jumps from 0 straight to 1.
     */
    private double lastProgressValue;
    /**
     * Group being resolved or encoded; it stays set after the last group, so the finish paths and
     * the retry dialog still see it.
     */
    protected RealTimesGroup currentGroup;
    private Composition composition;

    /**
     * Encoder output: the reserved cache asset in cache mode, otherwise a .tmp file in the story
     * folder that is deleted once the composition finishes.
     */
    private File exportFile;
    private File artworkFile;
    /**
     * Final file name in the story folder, without the .tmp suffix; in folder mode getExportFile
     * returns null until startExport sets this.
     */
    private String fileName;
    /**
     * Cleared by finishCurrentComposition after the asset is checked, so the check runs once per
     * reserved asset.
     */
    private String assetKey;                       // set when using ACM
    private boolean useAssetCache;
    /**
     * Groups still to export, consumed from the front by resolveNextGroup; groupWeights is built
     * from it in the same order, so entries are removed from both lists in step.
     */
    private ArrayList<RealTimesGroup> pendingGroups;
    private ArrayList<GroupWeight> groupWeights;
    private GroupWeight currentWeight;
    private float baseProgress;
    /**
     * Time of the last dispatched progress update; dialog updates are throttled to at most one per
     * 100 ms.
     */
    private long lastProgressTime;
    private int lastProgressStep;
    private long durationMillis;
    /**
     * Length of the output file when the composition last finished; showStorageError puts it in
     * its message when it is non-zero.
     */
    private long existingFileSize;
    /**
     * Last error from resolving, encoding, caching or saving; a later error replaces an earlier
     * one.
     */
    private Throwable error;
    /**
     * Held weakly so a pending export does not keep the activity alive; once it is collected, the
     * dialog methods return early and the resolve call receives null.
     */
    private final WeakReference<Activity> activityRef;
    private ArrayList<RealTimesGroup> failedGroups;
    protected ArrayList<MediaItem> savedItems;
    private ExportCompletionListener completionListener;
    private boolean includeTransitions;
    private boolean centerWatermark;
    protected ProgressViewController progressDialog;
    private RealTimesCompositionEncoder exporter;
    private boolean showProgress;
    /**
     * Set while an error dialog is open, so a second error path cannot stack another dialog; it is
     * read and written only under lock.
     */
    private boolean completionPending;
    private final Object lock = new Object();
    protected String customTitle;
    private String folderName;
    private PowerManager.WakeLock wakeLock;
    /**
     * True when the constructor took the wake lock and published the background-suspend event, so
     * invokeCompletion knows whether to undo them.
     */
    private boolean backgroundModeActive;

    // Construction

    /**
     * Constructs an {@code StoryExportController} object.
     */
    public StoryExportController(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
        style = StringResIds.exportProgressStyle;
        customTitle = null;
        showProgress = true;
        // Default folder name; getStoryDirectory places it under the primary device root and
        // treats this default name specially when it creates the folder.
        folderName = AppSettings.getConfig().getDefaultExportDirectoryName();

        // enter background task mode
        EventBus.getInstance().subscribe(this, "app.suspending");
        // The wake lock and the background-suspend event apply only when no gallery presentation
        // is running. invokeCompletion undoes them only if they were applied here.
        if (!GalleryViewController.isPresentationActive())
        {
            backgroundModeActive = true;
            if (wakeLock == null || !wakeLock.isHeld())
                wakeLock = RealTimesEngine.createWakeLock();
            EventBus.getInstance().publish("app.suspend.background.activity", null, this);
        }
    }

    // StoryExportController

    private MediaItem createItemFromSavedFile(RealTimesGroup group)
    {
        // The group's signature keys both the cache lookup and the cache deletion if reading the
        // file fails.
        String signature = group.getSignature();
        MediaItem item = null;
        File assetFile = CacheManager.getInstance().findAssetFile(signature);

        if (assetFile != null)
        {
            Device device = getPrimaryDevice();
            String gpid = group.getGPIDForSavedRealTimes();
            long duration;
            int width, height;

            try
            {
                // Reads the duration, width and height from the cached file; if any key is
                // missing, parsing null throws and the catch below drops the asset.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                
                try
                {
                    retriever.setDataSource(assetFile.getAbsolutePath());
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
                finally
                {
                    // Released in finally so the retriever is freed even when a parse fails.
                    retriever.release();
                }

                URL url = URL.fromFile(assetFile);

                MediaItem newItem = new MediaItem();
                newItem.setDeviceID(device.getDeviceId());
                newItem.setLibraryInsertionDate(new Date());
                newItem.setAssetUrl(url);
                newItem.setReleaseDate(getAdjustedReleaseDate(group));
                newItem.setTitle(customTitle != null ? customTitle : group.getTitle());
                newItem.setLocationName(group.getLocationName());
                newItem.setFileName(url.getFileName());
    
                File exportFolder = StorageDirectories.getInstance().getExportDirectory();
    
                // Side effect: this also sets the artworkFile field, built from the item file name
                // with dots turned into underscores plus a jpg extension, inside the export
                // directory.
                artworkFile = new File(exportFolder, PathUtils.buildFileName(newItem.getFileName().replace('.', '_'), "jpg"));
                newItem.setArtworkURL(URL.fromFile(artworkFile));
                newItem.setLocalFileOrigin(256);
                newItem.setLocalFileLocation(129);
                newItem.setMediaType(16384);
                newItem.setCreator("realtimes_android");
                newItem.setFileSize(assetFile.length());
                newItem.setGlobalPersistentID(gpid);
                newItem.setVideoWidth(width);
                newItem.setVideoHeight(height);
                newItem.setVideoCodecs(1);
                newItem.setAudioCodecs(1);
                newItem.setContainerFileType(1);
                // The retriever reports duration in milliseconds, so 12500 becomes 12.5 seconds.
                newItem.setPlaybackDuration(duration / 1000.0);
                item = newItem;
            }
            catch (Exception ex)
            {
                // Any failure here deletes the cached asset so it is not reused, and the method
                // returns null, which leaves the group pending for a fresh export.
                CacheManager.getInstance().deleteCachedAsset(signature);
                ex.printStackTrace();
            }
        }

        return item;
    }
    
    private LocalDevice getPrimaryDevice()
    {
        // Takes the first device returned by getDevicesMatching(1) and casts it; List.get throws
        // if nothing matches.
        return (LocalDevice) DeviceManager.getInstance().getDevicesMatching(1).get(0);
    }

    private void handleExportError(final List<MediaItem> savedItems, 
                                   final List<RealTimesGroup> unprocessedGroups, 
                                   final Throwable error,
                                   final boolean suspended)
    {
        // Only one error dialog may be pending; if another is already open, this error is dropped
        // without notifying the listener.
        if (beginCompletion() == false)
            return;

        // When exports are saved to video, the user is offered retry, otherwise only a message;
        // the same flag is passed to showStorageError to pick its message text.
        if (AppSettings.getConfig().shouldSaveExportsToVideo())
        {
            if (error instanceof NotEnoughStorageException)
                showStorageError(savedItems, unprocessedGroups, error, suspended, true);
            else
            {
                // offer the user retry or cancel
                showRetryDialog(savedItems, unprocessedGroups, error, suspended);
            }
        }
        else
        {
            if (error instanceof NotEnoughStorageException)
                showStorageError(savedItems, unprocessedGroups, error, suspended, false);
            else
            {
                // show a generic error
                showGenericError(savedItems, unprocessedGroups, error, suspended);
            }
        }
    }

    private void showRetryDialog(final List<MediaItem> savedItems, 
                                final List<RealTimesGroup> unprocessedGroups, 
                                 final Throwable error,
                                 final boolean suspended)
    {
        // Without an activity, the method returns without a dialog and without notifying the
        // listener.
        Activity activity = activityRef.get();

        if (activity == null)
            return;

        String title = null;

        // Names the story in the message: the first unprocessed group's title, else the custom
        // title, else a fixed fallback phrase.
        if (unprocessedGroups.size() != 0)
            title = unprocessedGroups.get(0).getTitle();
        else if (customTitle != null)
            title = customTitle;
        else
            title = "your story";

        String headline = activity.getString(StringResIds.exportFailedTitle);
        String message = String.format(activity.getString(StringResIds.exportFailedMessage), title);
        
        ChoiceDialogController.showItemsDialog(headline,
                                                    message,
                                                    activity.getString(StringResIds.retryButtonLabel),
                                                    activity.getString(StringResIds.cancelButtonLabel),
                                                    null,
                                                    new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController controller, int result)
            {
                // Clears the pending flag before acting, so a retried export can show its own
                // error dialog.
                endCompletion();

                // Result 1 is the retry button: the export restarts for currentGroup with the same
                // cache mode and listener, which is still set because notifyCompletion has not run
                // yet.
                if (result == 1)
                    exportRealTimes(currentGroup, useAssetCache, completionListener);
                else
                    notifyCompletion(savedItems, unprocessedGroups, error, suspended);
            }
        });
    }

    private File getStoryDirectory()
    {
        LocalDevice device = getPrimaryDevice();
        File root = device.getRoot();
        File folder = new File(root, folderName);

        // The .nomedia marker is created only when the folder did not exist and has the default
        // name; an existing folder or a custom-named one is left as it is. A failure to create the
        // marker is only printed.
        if (!folder.exists())
        {
            folder.mkdirs();
            
            if (folderName.equals(AppSettings.getConfig().getDefaultExportDirectoryName()))
            {
                try
                {
                    File noMediaFile = new File(folder, ".nomedia");

                    noMediaFile.createNewFile();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return folder;
    }

    private void invokeCompletion(List<MediaItem> savedItems, List<RealTimesGroup> unprocessedGroups, Throwable error, boolean suspended)
    {
        // exit background task mode
        EventBus.getInstance().unsubscribe(this, "app.suspending");
        // Undoes the constructor's setup only if it was applied, so the background events and the
        // wake lock are released once and only when they were set up.
        if (backgroundModeActive)
        {
            backgroundModeActive = false;
            EventBus.getInstance().publish("app.resume.background.activity", null, this);
            RealTimesEngine.releaseWakeLock(wakeLock);
        }

        Logger.debug("RP-RealTimes", "invokeCompletionHandler: " + 
                                savedItems.size() + "/" + 
                                unprocessedGroups.size() + "/" + 
                                error + "/ " + 
                                suspended);

        // Suspended runs never show error dialogs; they go straight to the listener, as do runs
        // with no failed groups and no error.
        if ((unprocessedGroups.size() > 0 || error != null) && !suspended)
            handleExportError(savedItems, unprocessedGroups, error, suspended);
        else
            notifyCompletion(savedItems, unprocessedGroups, error, suspended);
    }

    private File getExportFile()
    {
        // In cache mode the reserved asset is the output; otherwise the path is the final name in
        // the story folder, which differs from the .tmp file the encoder writes.
        if (useAssetCache)
            return exportFile;
        else
        {
            File folder = getStoryDirectory();
            
            if (fileName != null)
                return new File(folder, fileName);
            else
                return null;
        }
    }
    
    /**
     * Returns true only for the caller that moves the flag from false to true; every other caller
     * gets false until endCompletion runs.
     */
    private boolean beginCompletion()
    {
        synchronized (lock)
        {
            if (completionPending)
                return false;
            completionPending = true;
            return true;
        }
    }
    
    private void endCompletion()
    {
        synchronized (lock)
        {
            completionPending = false;
        }
    }

    private void updateStoryMetadata()
    {
        // Nothing to do when the encoder produced no file.
        if (!exportFile.exists())
            return;

        File tmpFile = new File(exportFile.getAbsolutePath() + ".tmp");

        // The encoded file is moved aside so the editor can read it and write the updated copy
        // under the original name.
        exportFile.renameTo(tmpFile);

        if (updateMetadata(tmpFile, exportFile))
        {
            tmpFile.delete();
            Logger.error("RP-RealTimes", "Exporting story - metadata updated");
        } 
        else
        {
            // On failure, any partial output is removed and the untouched .tmp file is renamed
            // back, so the encoded video survives without the new metadata.
            Logger.error("RP-RealTimes", "Exporting story - metadata not updated");
            if (exportFile.getAbsoluteFile().exists())
                exportFile.delete();
            tmpFile.renameTo(exportFile);
            Logger.error("RP-RealTimes", "Exporting story - original restored");
        }
    }
    
    private MediaItem createStoryItem(File file, LocalDevice device) throws IOException
    {
        String gpid = currentGroup.getGPIDForSavedRealTimes(composition);
        // The URL points at getExportFile(), which in folder mode is the final name rather than
        // the .tmp file passed in as file; the file size below is taken from file.
        URL url = URL.fromFile(getExportFile());
        MediaItem item;
        
        item = new MediaItem();
        item.setDeviceID(device.getDeviceId());
        item.setLibraryInsertionDate(new Date());
        item.setAssetUrl(url);
        item.setReleaseDate(getAdjustedReleaseDate(currentGroup));
        item.setTitle(customTitle != null ? customTitle : currentGroup.getTitle());
        item.setFileName(url.getFileName());
        
        // Item location
        Logger.info("RP-RealTimes", "Setting location onto saved object");

        // Location comes from the theme's first item; a copy failure or a missing first item is
        // only logged, and the item is still built.
        MediaItem firstItem = currentGroup.getTheme().getFirstItem();
        if (firstItem != null)
        {
            try
            {
                item.copyLocationFrom(firstItem, true);
                Logger.info("RP-RealTimes", "Setting location onto saved object - SUCCESS - took data from MI: " + firstItem.getAssetUrl());
            }
            catch (Exception e)
            {
                Logger.error("RP-RealTimes", "Error setting geo location for saved story " + e.getMessage());
            }
        }
        else
            Logger.error("RP-RealTimes", "Error determining first item in the story");
        
        if (artworkFile != null)
        {
            item.setArtworkURL(URL.fromFile(artworkFile));
        }
        item.setLocalFileOrigin(256);
        item.setLocalFileLocation(129);
        item.setMediaType(16384);
        item.setCreator("realtimes_android");
        item.setFileSize(file.length());
        item.setGlobalPersistentID(gpid);
        item.setVideoWidth(composition.getOutputSize().getWidth());
        item.setVideoHeight(composition.getOutputSize().getHeight());
        item.setVideoCodecs(1);
        item.setAudioCodecs(1);
        item.setContainerFileType(1);
        // durationMillis is reset in startExport and set by onFinished only on a successful
        // encode.
        item.setPlaybackDuration(durationMillis / 1000.0);
        item.setPlayCount(1);
        
        return item;
    }
    
    private String buildExportFileName(RealTimesGroup group, String extension)
    {
        // build the file name
        Date date = group.getEndDate();
        // Locale.US keeps the date digits stable whatever the device locale; the prefix is
        // 'realtime_' plus the group's end date plus an underscore.
        SimpleDateFormat df = new SimpleDateFormat("'realtime_'yyyy_MM_dd", Locale.US);
        String prefix = df.format(date) + "_";
        // The rest of the name comes from IMPUtil.makeUniqueName, checked against the story folder
        // for this prefix and extension.
        String fileName = prefix + buildUniqueName(prefix, extension);
        
        return fileName;
    }

    private String buildUniqueName(String prefix, String extension)
    {
        File folder = getStoryDirectory();
        
        // Concatenating with the empty string turns whatever makeUniqueName returns into a String.
        return "" + IMPUtil.makeUniqueName(prefix, extension, folder);
    }

    private void computeGroupWeights()
    {
        // One weight per pending group, in the same order, so resolveNextGroup can pop both lists
        // together.
        groupWeights = new ArrayList<GroupWeight>(pendingGroups.size());

        for (RealTimesGroup group : pendingGroups)
        {
            long loadingDuration = group.getEstimatedTimeForResolvingPlayableComposition();
            long playbackDuration = group.getTheme().getDurationMs();
            long totalDuration;
            GroupWeight weight;

            // A duration of -1 means the theme has no fixed duration; the group then computes a
            // suggested one, which needs the activity.
            if (playbackDuration == -1)
            {
                group.computeSuggestedDuration(activityRef.get());
                playbackDuration = group.getSuggestedDuration();
            }

            // Example: resolve 2000 ms and playback 6000 ms with transitions gives 2000 + 6000 +
            // 3000 = 11000 ms and weights of about 0.18, 0.55 and 0.27; without transitions the
            // total is 8000 and the weights are 0.25, 0.75 and 0.
            totalDuration = loadingDuration + playbackDuration;
            totalDuration += (includeTransitions ? playbackDuration / 2 : 0);
            weight = new GroupWeight();
            weight.durationMs = totalDuration;

            // A zero total leaves all weights at 0, so that group's progress adds nothing to the
            // bar.
            if (totalDuration > 0)
            {
                weight.weights[0] = loadingDuration / (double)totalDuration;
                weight.weights[1] = playbackDuration / (double)totalDuration;
                weight.weights[2] = (includeTransitions ? 1.0 - weight.weights[0] - weight.weights[1] : 0);
            }

            groupWeights.add(weight);
        }

        // This loop only logs the weights.
        for (GroupWeight weight : groupWeights)
        {
            long totalDuration = weight.durationMs;

            Logger.debug("RP-Application", "rt(" + weight.weights[0] + ", " + weight.weights[1] + ", " + weight.weights[2] + ")");
        }
    }

    private void startExport(Composition composition, boolean watermarkEnabled, long watermarkDelay)
    {
        Logger.debug("RP-RealTimes", "startExportOfComposition: " + composition);

        this.composition = composition;
        // Cleared for each composition; onFinished sets it only when encoding succeeds.
        durationMillis = 0;

        File folder = StorageDirectories.getInstance().getExportDirectory();

        if (useAssetCache)
        {
            // In cache mode the asset is keyed by story type, end date and signature, and the
            // cache reserves the file the encoder writes to.
            assetKey = getStoryFileName(currentGroup);
            exportFile = CacheManager.getInstance().reserveAsset(assetKey, -1);
            artworkFile = new File(folder, PathUtils.buildFileName(exportFile.getName().replace('.', '_'), "jpg"));
        }
        else
        {
            // The result of buildExportFileName gets ".mp4" appended, and the encoder writes to
            // that name with a tmp extension in the story folder.
            fileName = buildExportFileName(currentGroup, ".mp4");
            fileName += ".mp4";
            File fileFolder = getStoryDirectory();
            exportFile = new File(fileFolder, PathUtils.buildFileName(fileName, "tmp"));

            // Old files at the same paths are removed so the encoder and the artwork writer start
            // fresh.
            if (exportFile.exists())
                exportFile.delete();

            artworkFile = new File(folder, PathUtils.buildFileName(fileName.replace('.', '_'), "jpg"));
        }

        if (artworkFile.exists())
            artworkFile.delete();

        exporter = new RealTimesCompositionEncoder(this.composition, exportFile, artworkFile, this, activityRef.get());
        exporter.setPlaybackEnabled(watermarkEnabled);

        // set watermark
        if (watermarkEnabled)
        {
            AppConfig config = AppSettings.getConfig();

            // The watermark is placed at the bottom centre when centerWatermark is set, otherwise
            // at the configured position, and it appears after watermarkDelay.
            exporter.setWatermark(config.getWatermarkFileName(), 
                                  watermarkDelay, 
                                  (centerWatermark ? StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER : config.getWatermarkPosition()));
        }

        // start the exporter
        exporter.start();
    }

    private void notifyCompletion(List<MediaItem> savedItems,
                                  List<RealTimesGroup> unprocessedGroups, 
                                  Throwable error,
                                  boolean suspended)
    {
        // The listener is cleared in finally even if it throws, so each export run notifies it at
        // most once; its exceptions are printed and not rethrown.
        if (completionListener != null)
        {
            try
            {
                completionListener.onExportComplete(this, savedItems, unprocessedGroups, error, suspended);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                completionListener = null;
            }
        }
    }

    private void showStorageError(final List<MediaItem> savedItems, 
                                  final List<RealTimesGroup> unprocessedGroups, 
                                  final Throwable error,
                                  final boolean suspended,
                                  boolean watermarkEnabled)
    {
        Activity activity = activityRef.get();
        
        if (activity == null)
            return;
        
        int titleId = StringResIds.storageErrorTitle;
        String mediaType;
        int messageId;
        String message;

        messageId = StringResIds.okButtonLabel;
        mediaType = activity.getString(FeatureFlags.getInstance().isEnabled() ? StringResIds.storageLocationFeatureLabel : StringResIds.storageLocationDefaultLabel);

        // With no recorded output size, the message only names the storage location, using the
        // save-specific text when watermarkEnabled is true (the save-to-video setting here);
        // otherwise it also states the size of the last output file.
        if (existingFileSize == 0)
        {
            int id1;
            
            if (watermarkEnabled)
                id1 = StringResIds.notEnoughStorageSaveMessage;
            else
                id1 = StringResIds.notEnoughStorageMessage;

            message = String.format(activity.getString(id1), mediaType);
        }
        else
        {
            // formatSize receives the byte count with 1024 * 1024 as its divisor.
            String required = ViewControllerUtils.formatSize(existingFileSize, (double)(1024 * 1024));
            message = String.format(activity.getString(StringResIds.notEnoughStorageSizeMessage), mediaType, required);
        }

        ChoiceDialogController.showMessageDialogRes(titleId, message, messageId , new ViewController.PresentationCompletionHandler()
        {
            public void viewControllerDidFinishPresentation(ViewController controller, int result)
            {
                // Clears the pending flag, then passes the original results on to the listener.
                endCompletion();
                notifyCompletion(savedItems, unprocessedGroups, error, suspended);
            }
        });
    }

    private boolean updateMetadata(File inputFile, File outputFile)
    {
        String inputPath;
        String outputPath;
        boolean success = false;
        
        try
        {
            inputPath = inputFile.getCanonicalPath();
            outputPath = outputFile.getCanonicalPath();
            
            Mp4MetadataEditor metaEdit = new Mp4MetadataEditor(inputPath);

            Date releaseDate = new Date();
            if (AppSettings.getConfig().isAnalyticsEnabled())
                releaseDate = this.getAdjustedReleaseDate(this.currentGroup);
            // The editor reads from inputPath and writes the updated video to outputPath. The
            // release date is the current time unless analytics is enabled. Any exception,
            // including one from resolving canonical paths, makes the method return false.
            metaEdit.updateMetadata(this.currentGroup, releaseDate, outputPath);
            success = true;
        }
        catch (Exception ex)
        {
            Logger.error("RP-RealTimes", "Failed to update story video file metadata!" + ex.toString());
            success = false;
        }
        
        return success;
    }

    private Date getAdjustedReleaseDate(RealTimesGroup group)
    {
       // The release date is moved one second earlier, then the created-video count plus 1 ms is
       // added back: with 0 videos it is 999 ms before the group's date, and after two it is 997
       // ms before, so successive saves get increasing dates.
       Date releaseDate = new Date(group.getReleaseDate().getTime() - 1000 + group.getNumberOfCreatedVideos() + 1);
        
       return releaseDate;
    }

    private void resolveNextGroup()
    {
        Activity activity = activityRef.get();
        
        // finish the previous composition
        if (currentGroup != null)
            finishCurrentComposition(false);

        if (!pendingGroups.isEmpty())
        {
            // The group and its weight are removed in step; the group reports progress and
            // completion back to this object, which continues in
            // realTimesGroupDidResolvePlayableComposition.
            currentGroup = pendingGroups.remove(0);
            currentWeight = groupWeights.remove(0);
            currentGroup.resolvePlayableComposition(this, this, activity);
        }
        else
        {
            // With no groups left, finish dismisses the dialog or completes directly.
            finish();
        }
    }

    private void showGenericError(final List<MediaItem> savedItems, 
                                  final List<RealTimesGroup> unprocessedGroups, 
                                  final Throwable error,
                                  final boolean suspended)
    {
        int headlineId = StringResIds.exportErrorTitle;
        int messageId = StringResIds.exportErrorMessage;
        int buttonTitleId = StringResIds.okButtonLabel;
    
        // Uses resource ids directly, so no activity is looked up here.
        ChoiceDialogController.showDialogByRes(headlineId, messageId, buttonTitleId, new ViewController.PresentationCompletionHandler()
        {
            public void viewControllerDidFinishPresentation(ViewController controller, int result)
            {
                endCompletion();
                notifyCompletion(savedItems, unprocessedGroups, error, suspended);
            }
        });
    }

    protected void finishAsSuspended()
    {
        // A suspended finish passes no error, so invokeCompletion goes straight to the listener.
        invokeCompletion(savedItems, failedGroups, null, true);
    }

    protected void finish()
    {
        // Dismissing with 1 comes back to viewControllerDidFinishPresentation, which then calls
        // finishWithError; without a dialog, that call is made here directly.
        if (progressDialog != null)
            progressDialog.dismiss(1);
        else
            finishWithError();
    }

    protected void finishWithError()
    {
        // This is also the normal finish: the error may be null, and only a non-null error or a
        // failed group leads to an error dialog.
        invokeCompletion(savedItems, failedGroups, error, false);
    }

    // EncoderCallback

    /*
     * @see com.altarel.IMP.realtimes.engine.RealTimesCompositionEncoder.EncoderCallback#onStarted(long)
     */
    @Override
    public void onStarted(long duration)
    {
        // The start of encoding is reported as step 1 at 0, so the bar shows the resolve phase as
        // done.
        updateProgress(1, 0);
    }

    /*
     * @see com.altarel.IMP.realtimes.engine.RealTimesCompositionEncoder.EncoderCallback#onFinished(com.altarel.IMP.realtimes.engine.RealTimesCompositionEncoder.EncodeResult, java.lang.Throwable)
     */
    @Override
    public void onFinished(RealTimesCompositionEncoder.EncodeResult result, Throwable error)
    {
        // update the metadata
        updateStoryMetadata();

        // The metadata has already been rewritten on the thread that called onFinished. The result
        // is handled on the UI thread, where the error or the duration is recorded and
        // resolveNextGroup finishes this composition and starts the next.
        final Throwable errorCopy = error;
        final RealTimesCompositionEncoder.EncodeResult resultCopy = result;

        AppState.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.error("RP-RealTimes", "Exporting story - completed");

                if (errorCopy != null)
                {
                    Logger.error("RP-RealTimes", "onCompleted: " + errorCopy + "/ " + currentGroup);

                    // A failed encode marks the group as failed and keeps the error;
                    // finishCurrentComposition then skips saving it.
                    StoryExportController.this.error = errorCopy;
                    failedGroups.add(currentGroup);
                }
                else
                {
                   durationMillis = resultCopy.getDurationUs();
                }

                resolveNextGroup();
            }
        });
    }

    /*
     * @see com.altarel.IMP.realtimes.engine.RealTimesCompositionEncoder.EncoderCallback#onProgress(long, long)
     */
    @Override
    public void onProgress(long currentUs, long totalUs)
    {
        // The ratio is clamped to 0..1: 3,000,000 of 12,000,000 µs gives 0.25, and a zero total
        // gives 0.
        double current = totalUs > 0 ? (double)currentUs / (double)totalUs : 0;

        current = Math.max(Math.min(current, 1.0), 0.0);
        
        updateProgress(1, current);
    }

    /**
     * Builds the cached story file name from the group's end date and the current group's signature.
     */
    public String getStoryFileName(RealTimesGroup group)
    {
        String typeString = AppSettings.getConfig().getStoryType();
        Date date = group.getEndDate();
        DateFormat df = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        
        return typeString + "_" + df.format(date) + "_" + currentGroup.getSignature() + ".mp4";
    }

    // NotificationListener

    /*
     * @see NotificationListener#handleNotification(java.lang.String, java.lang.Object, java.lang.Object)
     */
    @Override
    public void handleNotification(String name, Object source, Object params)
    {
        // On suspend, the current composition is cancelled; with a dialog, dismiss(0) leads back
        // to viewControllerDidFinishPresentation, which finishes as suspended; without one,
        // finishAsSuspended runs here.
        if (name.equals("app.suspending"))
        {
            finishCurrentComposition(true);

            if (progressDialog != null)
                progressDialog.dismiss(0);
            else
                finishAsSuspended();
        }

        return;
    }

    // ViewController.PresentationCompletionHandler
    
    /*
     * @see com.altarel.IMP.ui.viewcontroller.ViewController.PresentationCompletionHandler#viewControllerDidFinishPresentation(com.altarel.IMP.ui.viewcontroller.ViewController, int)
     */
    @Override
    public void viewControllerDidFinishPresentation(final ViewController controller, int result)
    {
        Logger.debug("RP-RealTimes", "Keep Screen -> OFF");
        // The keep-screen-on flag is cleared on the UI thread, matching the start action that set
        // it.
        AppState.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                controller.getView().setKeepScreenOn(false);
            }
        });
        // Result 0 comes from the suspend path and ends as suspended after cancelling the
        // composition again; any other result, such as 1 from finish, completes normally with
        // whatever error was recorded.
        if (result == 0)
        {
            finishCurrentComposition(true);
            finishAsSuspended();
        }
        else
            finishWithError();
    }

    /**
     * Sets the style.
     * @param style the style.
     */
    public final void setStyle(int style)
    {
        this.style = style;
    }

    /**
     * Maps a phase value from 0 to 1 onto overall progress: step 0 is resolving, step 1 is
     * encoding, and index 2 holds the transition share. Updates are throttled to one per 100 ms.
     */
    protected void updateProgress(int step, double value)
    {
        long now = System.currentTimeMillis();
        boolean dispatch = (now - lastProgressTime > 100);

        // A phase that goes from 0 to 1 in one call on the same step counts as skipped: its weight
        // is spread over the later steps and this update is not dispatched. For example, weights
        // of 0.2, 0.6 and 0.2 at step 0 become 0, 0.7 and 0.3.
        if (lastProgressValue == 0 && value == 1 && lastProgressStep == step)
        {
            int remaining = 2 - step;
            double delta = currentWeight.weights[step] / (double)remaining;

            for (int i = 0; i < remaining; ++i)
                currentWeight.weights[step + 1 + i] += delta;

            currentWeight.weights[step] = 0;
            dispatch = false;
        }

        lastProgressValue = value;
        lastProgressStep = step;

        if (dispatch)
        {
            if (currentWeight != null)
            {
                double completed = 0;

                for (int i = 0; i < step; ++i)
                    completed += currentWeight.weights[i];

                // Earlier steps count in full and the current step in part: with weights of 0.25,
                // 0.75 and 0 and encoding at 0.5, the value is 0.25 + 0.375 = 0.625, shown as 62.
                value = completed + currentWeight.weights[step] * value;
            }

            value += baseProgress;
            lastProgressTime = now;

            if (progressDialog != null)
                progressDialog.setProgressValue((int)(value * 100));
        }
    }

    /**
     * Creates a RealTimes story from a single group.
     * 
     * @param group  The group.
     * @param useAssetCache  Specifies whether to store the video in the ACM. If {@code false}, the video will be saved to the specified folder.
     * @param listener  The listener for this operation.
     */
    public void exportRealTimes(RealTimesGroup group, boolean useAssetCache, final ExportCompletionListener listener)
    {
        final ArrayList<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
        groups.add(group);
        Logger.debug("RP-RealTimes", "exportRealTimes: " + group);
    
        exportGroups(groups, useAssetCache, listener);
    }

    /**
     * Creates RealTimes stories (one story per group).
     * 
     * @param groups   The list of RealTimesGroup objects.
     * @param useAssetCache  Specifies whether to store the video in the ACM. If {@code false}, the video will be saved to the specified folder.
     * @param listener  The listener for this operation.
     */
    public void exportGroups(Collection<RealTimesGroup> groups, boolean useAssetCache, final ExportCompletionListener listener)
    {
        // The groups are copied, so removals below leave the caller's collection untouched.
        pendingGroups = new ArrayList<RealTimesGroup>(groups);
        completionListener = listener;
        this.useAssetCache = useAssetCache;

        Runnable startAction = null;

        // Empty input completes at once with empty lists and no error.
        if (groups == null || groups.size() == 0)
        {
            invokeCompletion(new ArrayList<MediaItem>(), new ArrayList<RealTimesGroup>(), null, false);
            return;
        }

        savedItems = new ArrayList<MediaItem>();
        failedGroups = new ArrayList<RealTimesGroup>();
        error = null;
        currentGroup = null;

        // iterate over a copy because groups are removed from the pending list
        for (RealTimesGroup group : new ArrayList<RealTimesGroup>(pendingGroups))
        {
            // A group whose saved video already exists is not exported again; in cache mode, a
            // cached asset without a library item is turned into one.
            MediaItem referenceItem = group.getMostRecentlySavedRealTimesVideo(33795);
            MediaItem item = referenceItem;

            if (useAssetCache)
            {
                if (item == null)
                    item = createItemFromSavedFile(group);

            }

            if (item != null)
            {
                File assetFile = item.getAssetUrl().toFile();

                // Only items whose file is still present count as saved; otherwise the group stays
                // pending and is exported.
                if (assetFile != null && assetFile.exists())
                {
                    // add the item to the list of converted items
                    savedItems.add(item);
    
                    // and remove the group from stories to create
                    pendingGroups.remove(group);
                }
            }
        }

        // When every group was already saved, an action from getPendingAction may still run under
        // the progress dialog; without one, the listener gets the reused items straight away.
        if (pendingGroups.size() == 0)
        {
            startAction = getPendingAction();
            
            if (startAction == null)
            {
                invokeCompletion(savedItems, failedGroups, null, false);
                return;
            }
        }

        // prepare to create the stories
        computeGroupWeights();
        lastProgressTime = 0;
        // Starting at -1 ensures the first update cannot match a previous step and be taken for a
        // skipped phase.
        lastProgressStep = -1;
        lastProgressValue = 0;
    
        if (showProgress)
        {
            final Runnable finalStartAction;
            String progressTitle;

            // show progess indicator view controller
            if (customTitle != null && customTitle.length() > 0)
                progressTitle = customTitle;
            else
                progressTitle = pendingGroups.size() != 0 ? pendingGroups.get(0).getTitle() : savedItems.get(0).getTitle();

            // The dialog title falls back to the first pending group's title, or to the first
            // reused item's title when every group was reused.
            progressDialog = new ProgressViewController();
            progressDialog.setCustomTitle(progressTitle);
            progressDialog.setDisplayStyle(style);
            progressDialog.setMaxProgress(100);
            
            // The start action runs when the dialog shows: by default it keeps the screen on and
            // starts the first group, and a pending action replaces it. The dialog's dismissal
            // comes back to viewControllerDidFinishPresentation, because this object is passed as
            // the handler.
            finalStartAction = startAction != null ? startAction : new Runnable()
            {
                public void run()
                {
                    Logger.debug("RP-RealTimes", "Keep Screen -> ON");
                    progressDialog.getView().setKeepScreenOn(true);
                    resolveNextGroup();
                }
            };

            progressDialog.showWithStartAction(finalStartAction, this);
        }
        else
            resolveNextGroup();
    }
    
    /**
     * Returns an action to run before the export operation starts, or {@code null} for none.
     *
     * @return  The action to run, or {@code null}.
     */
    protected Runnable getPendingAction()
    {
        // Overriding this supplies an action for the case where all groups were already saved;
        // null means the listener is notified at once.
        return null;
    }

    // RealTimesGroup handlers

    @Override
    public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group, 
                                                            final Composition composition, 
                                                            final Throwable error)
    {
        AppState.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A failed resolve records the error, marks the group as failed and moves on to
                // the next group.
                if (error != null)
                {
                    Logger.error("RP-RealTimes", "realTimesGroupDidResolvePlayableComposition: " + error);

                    StoryExportController.this.error = error;
                    failedGroups.add(group);
                    resolveNextGroup();
                    return;
                }
                else
                {
                    boolean watermarkEnabled = AppSettings.getConfig().isWatermarkEnabled();
                    Theme theme = group.getTheme();

                    // A watermark is applied only when the config enables it: it is off for
                    // disabled themes, follows the theme's premium flag for premium groups, and
                    // otherwise uses the default setting.
                    if (watermarkEnabled)
                    {
                       if (theme.isDisabled())
                           watermarkEnabled = false;
                       else if (group.getPremiumFlag())
                           watermarkEnabled = theme.isPremium();
                       else
                           watermarkEnabled = IMPUtil.isWatermarkEnabledByDefault();
                     }
                    // The theme's playback offset becomes the delay before the watermark appears.
                    long watermarkDelay = theme.getPlaybackOffset();
                     
                    startExport(composition, watermarkEnabled, watermarkDelay);
                }
            }
        });
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int phase, float value)
    {
        // Resolve progress is reported as step 0; the phase argument is not used.
        updateProgress(0, value);
    }

    /**
     * Finishes an export operation.
     * 
     * @param cancelled   Specifies whether to abort or continue.
     */
    protected void finishCurrentComposition(boolean cancelled)
    {
        // A composition counts as saved only if its group has not failed and it was not cancelled.
        // A cache commit that throws also turns it into a failure.
        boolean failed = false;
        boolean success = !cancelled && !failedGroups.contains(currentGroup);

        File outputFile = getExportFile();

        if (outputFile != null)
        {
            // The output length is kept for showStorageError's message, even when nothing is
            // saved.
            existingFileSize = outputFile.length();
            
            if (useAssetCache && assetKey != null)
            {
                try
                {
                    // The cache is told whether this asset succeeded; if that call throws, the
                    // composition counts as failed with that error.
                    CacheManager.getInstance().checkAsset(assetKey, success);
                }
                catch (Throwable ex)
                {
                    // asset check failed
                    success = false;
                    failed = true;
                    error = ex;

                    Logger.error("RP-RealTimes", "ACM endCachingAsset failed with error " + ex);
                }
                // Cleared so a second call for the same composition, as on suspend, does not check
                // the asset again.
                assetKey = null;
            }
        }

        if (success)
        {
            try
            {
                LocalDevice device = getPrimaryDevice();
                MediaItem item = createStoryItem(exportFile, device);
    
                // Raising the count moves this group's next adjusted release date 1 ms later.
                currentGroup.setNumberOfCreatedVideos(currentGroup.getNumberOfCreatedVideos() +1);

                if (useAssetCache == false)
                {
                    // In folder mode the .tmp output is handed to device.importFile along with
                    // this item; the file is deleted further down.
                    device.importFile(item, exportFile);
                    
                    // track story
                    EventTracker.getInstance().trackItem(item);
                }
                else
                {
                    // cached story: track it only if the group has items
                    if( IMPUtil.hasContent( this.currentGroup.getItems() ) )
                        EventTracker.getInstance().trackItem(item);
                }
                savedItems.add(item);
            }
            catch (Exception ex)
            {
                // Any exception while building or importing the item turns the story into a
                // failure.
                failed = true;
                error = ex;
                ex.printStackTrace();
            }
        }

        Logger.debug("RP-RealTimes", "finishExportOfCurrentComposition: " + error + " / " + cancelled);

        // The group may already be listed by the resolve or encode failure that led here.
        if (failed && !failedGroups.contains(currentGroup))
            failedGroups.add(currentGroup);

        // stop the exporter
        if (exporter != null)
        {
            // The encoder is stopped and dropped whether or not the story was saved, so a later
            // call finds none.
            exporter.stopEncoder(true);
            exporter = null;
        }
        // delete the file if not used by the asset cache
        if (exportFile != null && !useAssetCache)
        {
            // In folder mode the .tmp output is removed here; in cache mode the file stays with
            // the cache.
            exportFile.delete();
        }
    }
}
