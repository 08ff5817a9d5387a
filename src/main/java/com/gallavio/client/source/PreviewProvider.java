package com.gallavio.client.source;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.Dimension;
import com.gallavio.util.ThumbnailUrls;
import com.gallavio.util.Log;

import app.media.plugin.MediaTypePluginRegistry;

import sapi.ResponseParser;
import sapi.SapiFactory;

/**
 * PreviewProvider retrieves the remote url of the preview of an item and
 * stores it in the db.
 */
public class PreviewProvider {

    private final SapiFactory sapiFactory;
    private final Configuration configuration;
    private final FeatureFlags connectivity;
    private final Dimension previewSize;
    private final Dimension thumbnailSize;

    /**
     * Utility constructor
     *
     * @param sapiFactory factory creating the sapi client
     * @param controller controller holds others params
     */
    public PreviewProvider(SapiFactory sapiFactory, Controller controller) {
        this(sapiFactory, ServiceLocator.getFeatureFlags(), controller);
    }

    /**
     * Requests only the "thumbnails" field, by guid and label guid. It returns the second built
     * url, the preview one, or null on a missing guid or any failure.
     */
    private String fetchRemoteUrl(StorageRecord item) {
        try {
            if (item.isNull(item.columnIndex("guid"))) {
                return null;
            }

            JSONArray fields = new JSONArray();
            fields.put("thumbnails");

            String labelGuid = LabelUtils.findLabelGuid(item);
            SapiSyncTask.Result result = createSapiClient().request(item.getString(item.columnIndex("guid")), fields, labelGuid);
            if (result != null && result.payload != null) {
                SapiSyncClient.Payload payload = result.payload;
                ResponseParser parser = new ResponseParser(payload.body, payload.encoding);
                // the first url is the thumbnail one, the second is the preview one
                String[] urls = ThumbnailUrls.build(parser.getBaseUrl(), previewSize, thumbnailSize, parser.getPrefix());
                return urls[1];
            }
            return null;
        } catch (Exception e) {
            Log.error("PreviewProvider", "Failed to retrieve remote url", e);
            return null;
        }
    }

    /**
     * Stores the preview remote url of the given item in the db.
     */
    private void updatePreviewPath(StorageRecord item, String remoteUrl, Table dbHelper) {
        // Writes the remote url into preview_remote_url, not a local file path. The table is
        // opened only for this update, and errors are only logged.
        try {
            StorageRecord oldItem = dbHelper.newRecordWithKey(item.getKey());
            oldItem.set(item.columnIndex("preview_remote_url"), remoteUrl);
            try {
                dbHelper.open();
                dbHelper.updateNotify(oldItem, false);
            } finally {
                dbHelper.close();
            }
        } catch (Exception e) {
            Log.error("PreviewProvider", "Failed to update preview local path", e);
        }
    }

    /**
     * Creates the sapi client to retrieve the remote url.
     *
     * @return new of the sapi client.
     */
    protected SapiSyncTask createSapiClient() {
        // A new sapi client is built from the configuration on every call.
        return sapiFactory.createSyncTask(new SapiSyncClient(configuration));
    }

    /**
     * Returns the fetched url even when storing it failed. It returns null when the media type is
     * not editable, when offline, or when fetching failed.
     */
    public String loadPreview(StorageRecord item, Table dbHelper) {
        if (!MediaTypePluginRegistry.findPluginFor(item).isEditable()) {
            return null;
        }
        if (!connectivity.isConnected()) {
            return null;
        }
        String url = fetchRemoteUrl(item);
        if (url != null) {
            updatePreviewPath(item, url, dbHelper);
        }
        return url;
    }

    /**
     * Constructs new preview provider using the provided information
     */
    public PreviewProvider(SapiFactory sapiFactory, FeatureFlags connectivity, Controller controller) {
        this.sapiFactory = sapiFactory;
        // The configuration reference is taken once at construction.
        this.configuration = controller.getConfiguration();
        this.connectivity = connectivity;
        this.previewSize = controller.getUtils().getPreviewSize();
        this.thumbnailSize = controller.getUtils().getThumbnailSize();
    }

}
