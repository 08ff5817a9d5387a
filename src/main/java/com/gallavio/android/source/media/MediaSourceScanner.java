/*
 * Runs one scan of a media source as an RxJava Completable. The work runs while holding this
 * scanner's lock, so scans by one scanner never overlap. Each scan publishes a start ScanMessage,
 * runs the metadata integrity checks the options ask for, then imports by ImportMode. Import-all
 * and smart modes use MediaScanTrigger with an unlimited or size-limited budget, and every other
 * mode uses MediaProviderScanner. In a finally block it marks the source's first scan done if
 * needed and publishes the completion message, so both also happen when a step throws.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log;

import app.mediametadata.MediaMetadataIntegrityChecker;

import eventbus.GlobalEventBus;

import scanning.SourceScanner;

/**
 * Media scanner for a single source.
 */
public class MediaSourceScanner implements SourceScanner {

    private static final String TAG = "MediaScanner";

    private final Context context;
    private final Controller controller;

    /**
     * Its config is cast to MediaSourceSettings by shouldScan and markSourceScanned, so a source
     * with another config type makes them throw.
     */
    private final AbstractMediaSource source;

    MediaSourceScanner(AbstractMediaSource source, Controller controller, Context context) {
        this.source = source;
        this.controller = controller;
        this.context = context;
    }

    /**
     * Returns a completable that runs the scan with the given options.
     */
    @Override
    public io.reactivex.Completable scan(final MediaScannerOptions options) {
        // The ScanTask is created here, when scan is called, and each subscription to the returned
        // Completable runs that same task.
        return io.reactivex.Completable.fromAction(new ScanTask(options)::run);
    }

    private class ScanTask implements Runnable {

        private final MediaScannerOptions options;

        ScanTask(final MediaScannerOptions options) {
            this.options = options;
        }

        @Override
        public void run() {
            // Locks on the outer scanner, so a second subscription waits until the first scan,
            // including its finally, has ended.
            synchronized (MediaSourceScanner.this) {
                try {
                    Log.info(TAG, () -> getDescription());
                    startScan();
                    applyMediaUpdates();
                    importItems();
                } finally {
                    // Runs even if a step throws; the exception then still leaves fromAction and
                    // reaches the subscriber as an error.
                    finishScan();
                }
            }
        }

        private String getDescription() {
            return "Starting scan for source: " + MediaSourceScanner.this.source.getName() + " options: " + options;
        }

        /**
         * Performs the metadata integrity checks requested by the options
         */
        private void applyMediaUpdates() {
            // The checker is created only when at least one check is requested, and both checks
            // share it.
            if (options.checkMetadataIntegrity || options.checkExcludedMetadataIntegrity) {
                final MediaMetadataIntegrityChecker mediaMetadataIntegrityChecker =
                        new MediaMetadataIntegrityChecker(source.getCache());
                
                if (options.checkMetadataIntegrity) {
                    mediaMetadataIntegrityChecker.checkMainTable();
                }

                if (options.checkExcludedMetadataIntegrity) {
                    mediaMetadataIntegrityChecker.checkExcludedTable();
                }
            }
        }

        private void importItems() {
            ImportMode importMode = options.importMode;

            // Import all: no size limit on the items taken in.
            if (importMode.isImportAll()) {
                final MediaScanTrigger mediaScanTrigger =
                        new MediaScanTrigger(source, controller, context);
                mediaScanTrigger.scan(new ByteBudget.UnlimitedBudget());
            } else if (importMode.isImportSmart()) {
                final MediaScanTrigger mediaScanTrigger =
                        new MediaScanTrigger(source, controller, context);
                // Smart mode reads its size limit from ImportMode.Smart, so isImportSmart must
                // only be true for that type or this cast throws.
                mediaScanTrigger.scan(new ByteBudget.LimitedBudget(
                        ((ImportMode.Smart) importMode).getSize()));
            } else {
                // Any mode that is neither all nor smart scans the media provider, passing on the
                // duplicate check and the exclude-new-items option.
                MediaProviderScanner scanner =
                        new MediaProviderScanner(
                                context,
                                source, 
                                new LocalItemHandler(source, context),
                                controller, options.checkDuplicates, 0, options.excludeAllNewItems);
                scanner.scan();
            }
        }

        /**
         * Marks the first scan as done if needed and posts the completion message (type 1)
         */
        private void finishScan() {
            Log.debug(TAG, () -> getCompletedMessage());
            
            // The first-scan flag is set here, in the finally path, so even a scan that failed
            // marks the source as scanned.
            if (shouldScan()) {
                markSourceScanned();
            }
            
            GlobalEventBus.publish(new ScanMessage(1,
                    source));
        }

        private static String getCompletedMessage() {
            return "scanCompleted";
        }

        /**
         * Posts the start message (type 0)
         */
        private void startScan() {
            Log.debug(TAG, () -> getStartedMessage());
            GlobalEventBus.publish(new ScanMessage(0,
                    source));
        }

        private static String getStartedMessage() {
            return "scanStarted";
        }
    }

    /**
     * Check if the scan was not done before
     */
    private boolean shouldScan() {
        // True while the config still says the first scan has not been done.
        final MediaSourceSettings config = (MediaSourceSettings) source.getConfig();        
        return !config.getFirstScanDone();
    }

    /**
     * Update the scan option to indicate that the scan was done
     */
    private void markSourceScanned() {
        final MediaSourceSettings config = (MediaSourceSettings) source.getConfig();
        config.setFirstScanDone(true);
        // Saves the config so the flag is stored along with the rest of the settings.
        config.save();
    }
}
