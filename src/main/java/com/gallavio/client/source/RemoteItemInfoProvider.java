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
import com.gallavio.util.StringUtils;
import com.gallavio.util.Log;

import app.media.plugin.MediaTypePluginRegistry;

import sapi.ResponseParser;
import sapi.SapiFactory;

/**
 * RemoteItemInfoProvider retrieves the remote urls for an item and expands
 * the database with those data in order to be able to display that remote item
 * by the ui.
 */
public class RemoteItemInfoProvider {

    private final SapiFactory sapiFactory;
    private final Configuration configuration;
    private final FeatureFlags connectivity;

    /**
     * Utility constructor
     * @param sapiFactory factory creating the sapi client
     * @param controller controller holds others params
     */
    public RemoteItemInfoProvider(SapiFactory sapiFactory, Controller controller) {
        this(sapiFactory,
                ServiceLocator.getFeatureFlags(),
                controller);
    }

    /**
     * Get the list of field that are needed to retrieve based on the mediatype
     * @param item that the fields will be retrieved
     * @return the list of fields
     */
    private String[] getRemoteFieldNames(StorageRecord item) {
        // The requested fields depend on the item's media type: a video also asks for
        // "playbackurl", a picture only for "url", and any other type gets null.
        switch (MediaTypePluginRegistry.findPluginFor(item).getMediaType()) {
            case "video":
                String result[] = new String[2];
                result[0] = "url";
                result[1] = "playbackurl";
                return result;
            case "picture":
                return new String[]{"url"};
            default:
                return null;
        }
    }

    /**
     * Extraxt the expected value based on the mediatype
     * @param parser of the remote item
     * @return the remote url of the item, a video also has a playback url
     */
    private String[] extractRemoteUrls(ResponseParser parser) {
        // This switches on the type reported in the response, not on the item's plugin, so the
        // array length follows the server: two urls for a video, one for a picture.
        switch (parser.getType()) {
            case "video":
                String result[] = new String[2];
                result[0] = parser.getUrl();
                result[1] = parser.getPlaybackUrl();
                return result;
            case "picture":
                return new String[]{parser.getImageUrl()};
            default:
                return null;
        }
    }

    private String[] fetchRemoteUrls(StorageRecord item) {
        try {
            if (item.isNull(item.columnIndex("guid"))) {
                return null;
            }
            JSONArray fields = new JSONArray();
            for(String str : getRemoteFieldNames(item)) {
                fields.put(str);
            }

            String labelGuid = LabelUtils.findLabelGuid(item);
            SapiSyncTask.Result result = createSapiClient().request(item.getString(item.columnIndex("guid")), fields, labelGuid);
            if (result != null && result.payload != null) {
                SapiSyncClient.Payload payload = result.payload;
                ResponseParser parser = new ResponseParser(payload.body, payload.encoding);
                return extractRemoteUrls(parser);
            }
            return null;
        } catch (Exception e) {
            Log.error("RemoteItemInfoProvider", "Failed to retrieve remote url", e);
            return null;
        }
    }

    /**
     * Updates the item remote url and the mime column of the given item in db.
     * @param item the item to update
     * @param urls the remote url, optionally followed by the playback url
     * @param dbHelper the table to update
     */
    private void updateRemotePaths(StorageRecord item, String[] urls, Table dbHelper) {
        // urls[0] is the item url, and urls[1], when present, is the playback url. Empty entries
        // are skipped; if both are empty, the table is not opened at all.
        try {
            String remoteUrl = urls[0];
            String playbackUrl = null;
            if (urls.length > 1) {
                playbackUrl = urls[1];
            }

            StorageRecord oldItem = dbHelper.newRecordWithKey(item.getKey());
            boolean needsUpdate = false;
            if (StringUtils.isNotEmpty(remoteUrl)) {
                oldItem.set(item.columnIndex("item_remote_url"), remoteUrl);
                needsUpdate = true;
            }
            if (StringUtils.isNotEmpty(playbackUrl)) {
                // The playback url is stored in the mime column.
                oldItem.set(item.columnIndex("mime"), playbackUrl);
                needsUpdate = true;
            }

            if (needsUpdate) {
                try {
                    dbHelper.open();
                    // The table is opened only for this update and closed in finally; errors are
                    // logged by the outer catch, not thrown.
                    dbHelper.updateNotify(oldItem, false);
                } finally {
                    dbHelper.close();
                }
            }
        } catch (Exception e) {
            Log.error("RemoteItemInfoProvider", "Failed to update remote path", e);
        }
    }

    /**
     * Creates the sapi cleint to retrieve the remote url.
     *
     * @return new of the sapi client.
     */
    protected SapiSyncTask createSapiClient() {
        return sapiFactory.createSyncTask(new SapiSyncClient(configuration));
    }

    /**
     * Only connectivity gates the request here; there is no media type check before fetching. The
     * fetched urls are returned even if the db update failed, and null comes back when offline or
     * when fetching failed.
     */
    public String[] loadRemoteUrls(StorageRecord item, Table dbHelper) {
        if (!connectivity.isConnected()) {
            return null;
        }
        String[] urls = fetchRemoteUrls(item);
        if (urls != null) {
            updateRemotePaths(item, urls, dbHelper);
        }
        return urls;
    }

    /**
     * Constructs new remote url provider using tha provided information
     */
    public RemoteItemInfoProvider(SapiFactory sapiFactory,
                                   FeatureFlags connectivity, Controller controller) {
        this.sapiFactory = sapiFactory;
        this.configuration = controller.getConfiguration();
        this.connectivity = connectivity;
    }
}
