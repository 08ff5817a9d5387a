/*
 * Performs a one-time transcoding upgrade guarded by a pending flag in the configuration. When the
 * flag is set, upgrade collects the guids of uploaded videos from the gallery metadata table and
 * builds a TranscodingStatusFetcher over a SapiSyncClient. It starts the status fetch on a new
 * thread and clears the flag right away. The fetch therefore runs after upgrade has logged
 * completion and returned true.
 */
package app.upgrade;

import app.mediametadata.GalleryMetadata;
import mediametadata.ItemLookup;

import app.platform.ServiceLocator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.TranscodingStatusFetcher;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.util.Log;

import java.util.Vector;

public class TranscodingUpgrader {
    private static final String LOG_TAG = "TranscodingUpgrader";

    private void startTranscoding() {
        Vector<String> ids = findVideoGuids();
        TranscodingStatusFetcher statusFetcher = createStatusFetcher(ids);

        // The fetch runs off the caller's thread and nothing joins it, so its outcome does not
        // affect upgrade's result or the cleared flag.
        Thread thread = new Thread(() -> requestVideoStatus(statusFetcher));
        thread.start();
    }

    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    private Vector<String> findVideoGuids() {
        Table table = new GalleryMetadata().getMetadataTable();
        Vector<String> ids = new Vector<String>();
        RecordCursor cursor = null;

        try {
            table.open();
            cursor = table.selectAll();

            while(cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();

                // Keeps only records that ItemLookup reports as uploaded with a guid and whose
                // media_type is exactly video.
                boolean on_server = ItemLookup.isUploadedWithGuid(record);

                if (on_server && record.getString(record.getFieldIndex("media_type")).equals("video")) {
                    ids.add(record.getString(record.getFieldIndex("guid")));
                }
            }
        } catch (Exception exception) {
            Log.logError(LOG_TAG, "Failed to get video ids", exception);
            // Any failure while scanning discards the partial list and returns null instead.
            ids = null;
        } finally {
            // The cursor and table are closed whether or not the scan failed; errors while closing
            // are ignored so they cannot replace the result.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {}
            }

            try {
                table.close();
            } catch (Exception ignored) {}
        }

        return ids;
    }

    private TranscodingStatusFetcher createStatusFetcher(Vector<String> video_ids) {
        SapiSyncClient client = new SapiSyncClient(getConfiguration());
        return new TranscodingStatusFetcher(video_ids, client);
    }

    private static void requestVideoStatus(TranscodingStatusFetcher fetcher) {
        try {
            fetcher.fetchStatuses(
                    Controller.getInstance().getConnector().getSyncSource(2048),
                    ServiceLocator.getFeatureFlags());
        } catch (SapiException exception) {
            Log.logError(LOG_TAG, "Failed to fetch video status", exception);
        }
    }

    protected void runUpgrade() {
        startTranscoding();
    }

    public boolean upgrade() {
        boolean done = false;

        Configuration configuration = getConfiguration();

        if (configuration.isTranscodingUpgradePending()) {
            Log.info(LOG_TAG, () -> startMessage());
            runUpgrade();
            Log.info(LOG_TAG, () -> doneMessage());
            // The flag is cleared as soon as the thread has started, so a fetch that fails later
            // will not make upgrade run again.
            configuration.setTranscodingUpgradePending(false);
            done = true;
        }

        return done;
    }

    private static String startMessage() {
        return "Performing Transcoding upgrade";
    }

    private static String doneMessage() {
        return "Transcoding upgrade completed";
    }
}
