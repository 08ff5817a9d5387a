/*
 * Talks to the label endpoints of the remote API and turns their JSON into collection and storage
 * objects. Label reads go through fetchLabelItem, a label/get POST via the handler. Item metadata
 * is then fetched in pages through the sync client's getItems, scoped either by a shared_labelid
 * parameter or by a fixed default source list, and each item is mapped to a CollectionItem. Writes
 * (collaboration flag, join by token, item removal) are POSTs through the same handler.
 * loadLabelMedia instead uses a sync task and fills StorageRecords of the caller's source.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.source.MediaRemoteItemsRetriever;
import com.gallavio.client.source.JsonFolderItem;
import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.util.StringUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.LogUtils;

import collection.CollectionData;
import collection.CollectionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.media.plugin.MediaTypePluginRegistry;

/**
 * Holds no mutable state: the handler serves label calls and the sync client serves item metadata
 * queries, both fixed at construction.
 */
public class LabelSapiManager implements SapiClient {

    private final SapiHandler handler;
    private final SapiSyncClient syncClient;

    public LabelSapiManager(SapiHandler handler, SapiSyncClient syncClient) {
        this.handler = handler;
        this.syncClient = syncClient;
    }

    private static void addItem(Vector result, CollectionItem item) throws Exception {
        result.add(item);
    }

    /**
     * Both collaborators come from the Controller singleton's configuration; only the handler also
     * gets the credentials handler that configuration creates.
     */
    public static SapiClient create() {
        Configuration config = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(config, config.createCredentialsHandler());
        SapiSyncClient syncClient = new SapiSyncClient(Controller.getInstance().getConfiguration());
        return new LabelSapiManager(sapiHandler, syncClient);
    }

    private SapiSyncTask newSyncTask(AbstractSource source) {
        return new MediaRemoteItemsRetriever(
                syncClient,
                new Vector<>(),
                new Vector<>(),
                new ArrayList<>(),
                null,
                Controller.getInstance().getServices(),
                Controller.getInstance().getNavigation());
    }

    /**
     * With a shared label id the query carries shared_labelid and no source list; without one it
     * carries the default source list and no extra parameters. Returns the page's items, or null
     * when the client returns no page.
     */
    private JSONArray queryLabelItems(JSONArray guids, JSONArray projections, String sharedLabelId) throws Exception {
        Map<String, String> params;
        String sources;
        if (sharedLabelId != null) {
            params = new HashMap<>();
            params.put("shared_labelid", sharedLabelId);
            sources = null;
        } else {
            sources = defaultSharedSources();
            params = null;
        }

        SapiSyncClient.ItemsPage result = syncClient.getItems(guids, projections, sources, params);
        if (result != null) {
            return result.items;
        }
        return null;
    }

    /**
     * The shared body is {"data":{"labelids":[id],"origin":[SHARED]}}, while an own label sends
     * labelids only. Returns the first entry of data.labels, or null when data or labels is
     * missing or the array is empty.
     */
    private JSONObject fetchLabelItem(String labelId, boolean isShared) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray labelids = new JSONArray();
        labelids.put(labelId);
        if (isShared) {
            JSONArray origins = new JSONArray();
            origins.put(Labels.Origin.SHARED.toString());
            JSONObject data = new JSONObject().put("labelids", labelids).put("origin", origins);
            body.put("data", data);
        } else {
            JSONObject data = new JSONObject().put("labelids", labelids);
            body.put("data", data);
        }

        JSONObject result = handler.request("label", "get", null, null, body, "POST");
        if (result != null && result.has("data")) {
            JSONObject data = result.getJSONObject("data");
            if (data.has("labels")) {
                JSONArray labels = data.getJSONArray("labels");
                return labels.optJSONObject(0);
            }
        }
        return null;
    }

    /**
     * Comma-joined list of four source names, used when no shared label id scopes a query.
     */
    private String defaultSharedSources() {
        ArrayList<String> values = new ArrayList<>();
        values.add("omh");
        values.add("facebook");
        values.add("dropbox");
        values.add("instagram");
        return StringUtils.join(values, ",");
    }

    /**
     * Handles one page: items[offset] through items[offset+length-1] are parsed as longs and
     * queried together, then the results are added to collection in response order. A non-numeric
     * id throws NumberFormatException out of here. A null query result adds nothing for this page,
     * but later pages still run.
     */
    private void appendMetadata(int offset, int length, boolean shouldRetrieveMetadata, JSONArray items,
        JSONArray projections, String labelId, Vector<CollectionItem> collection) throws Exception {
        Vector slice = new Vector<>();
        for (int i = 0; i < length; i++) {
            slice.add(Long.valueOf(items.getString(i + offset)));
        }
        JSONArray guids = new JSONArray(slice);

        JSONArray metadata;
        // Shared labels scope the query by their label id; own labels use the default sources.
        if (shouldRetrieveMetadata) {
            metadata = queryLabelItems(guids, projections, labelId);
        } else {
            metadata = queryLabelItems(guids, projections, null);
        }
        if (metadata == null) {
            return;
        }

        MediaItemMapper parser = new MediaItemMapper();
        for (int j = 0; j < metadata.length(); j++) {
            JSONObject item = metadata.getJSONObject(j);
            // parseMediaItem throws JSONException synchronously when a required field is missing,
            // which ends the loop for the rest of the page.
            parser.parseMediaItem(item).subscribe(i -> addItem(collection, i), RxUtils.LOG_ERROR);
        }
    }

    @Override
    public JSONObject getItemMetadata(Long guid, JSONArray projections) {
        return getFirstItemMetadata(guid, projections, null);
    }

    @Override
    public JSONObject getFirstItemMetadata(Long guid, JSONArray projections, String sharedLabelId) {
        try {
            JSONArray guids = new JSONArray().put(guid);
            JSONArray result = queryLabelItems(guids, projections, sharedLabelId);
            return result.optJSONObject(0);
        } catch (Exception e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.error("LabelSapiManager", () -> itemMetadataErrorMessage(), e);
            }
            return null;
        }
    }

    @Override
    public JSONArray getLabelItems(List<Long> guids, JSONArray projections, String sharedLabelId) {
        try {
            JSONArray array = new JSONArray();
            for (Long guid : guids) {
                array.put(guid);
            }
            return queryLabelItems(array, projections, sharedLabelId);
        } catch (Exception e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.error("LabelSapiManager", () -> itemMetadataErrorMessage2(), e);
            }
            return null;
        }
    }

    @Override
    public CollectionData getLabelsBasicInfo(String labelId, boolean isShared) throws Exception {
        if (StringUtils.isNullOrEmpty(labelId)) {
            return null;
        }

        try {
            JSONArray projections = new JSONArray();
            projections.put("thumbnails");
            projections.put("creationdate");
            projections.put("modificationdate");

            JSONObject metadata = fetchLabelItem(labelId, isShared);

            ArrayList<String> mediaTypes = new ArrayList<>();
            JSONArray infoTypes = metadata.optJSONArray("types");
            if (infoTypes != null) {
                for (int i = 0; i < infoTypes.length(); i++) {
                    mediaTypes.add(infoTypes.getString(i));
                }
            }

            // Item metadata is requested in pages of at most maxLength items
            JSONArray items = metadata.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }
            // Example: 1201 ids give ceil(1201/500.0) = 3 pages with offsets 0, 500, 1000 and
            // lengths 500, 500, 201. With no ids there is one page of length 0, which still sends
            // a query with an empty guid array.
            int maxLength = 500;
            int numberOfPages = 1;
            if (items.length() > maxLength) {
                numberOfPages = (int) Math.ceil(items.length() / (double) maxLength);
            }
            Vector<CollectionItem> collection = new Vector<>();
            for (int i = 0; i < numberOfPages; i++) {
                int offset = (i) * maxLength;
                int length = Math.min(maxLength, items.length() - offset);
                appendMetadata(offset, length, isShared, items, projections, labelId, collection);
            }
            return new CollectionData(labelId, collection, mediaTypes);
        } catch (Exception e) {
            if (LogUtils.isLoggable(0)) {
                LogUtils.error("LabelSapiManager", "Error in getLabelsBasicInfo", e);
            }

            throw e;
        }
    }

    private static String itemMetadataErrorMessage() {
        return "Error in getItemMetadata";
    }

    private static String itemMetadataErrorMessage2() {
        return "Error in getItemMetadata";
    }

    @Override
    public void setLabelCollaborative(String labelGuid, boolean isCollaborative) throws Exception {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", labelGuid);
        // The flag is sent as the string "true" or "false", not as a JSON boolean.
        data.put("collaborative", isCollaborative ? "true" : "false");
        body.put("data", data);

        JSONObject result = handler.request("label", "save", null, null, body, "POST");
        // Any response with data counts as success. Otherwise a parsed API error is thrown if the
        // response carries one, else a generic exception.
        if (result != null && result.has("data")) {
            LogUtils.debug("LabelSapiManager", () -> saveCollabOkMessage(labelGuid, isCollaborative));
            return;
        }

        LogUtils.debug("LabelSapiManager", () -> saveCollabErrorMessage(labelGuid));
        if (SapiUtil.hasError(result)) {
            throw SapiUtil.parseError(result).asException();
        } else {
            throw new Exception("Cannot handle SAPI response");
        }
    }

    @Override
    public JSONObject joinLabel(String token) throws Exception {
        if (StringUtils.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        try {
            Vector<String> parameters = new Vector<>();
            parameters.add(String.format("%s=%s", "token", token));
            JSONObject result = handler.request("label", "join", parameters, null, null, "POST");
            if (result != null && result.has("data")) {
                JSONObject data = result.getJSONObject("data");
                int labelId = data.getInt("labelid");
                LogUtils.verbose("LabelSapiManager", () -> labelIdMessage(labelId));
                return fetchLabelItem(String.valueOf(labelId), true);
            } else if (SapiUtil.hasError(result)) {
                throw SapiUtil.parseError(result).asException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private static String labelIdMessage(int labelId) {
        return "Label id from join SAPI is: " + labelId;
    }

    @Override
    public JSONObject removeLabelItems(String labelId, List<String> items) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject parameters = new JSONObject();
        parameters.put("labelid", labelId);

        JSONArray ids = new JSONArray();
        for (String item : items) {
            ids.put(item);
        }
        parameters.put("items", ids);

        data.put("data", parameters);
        return handler.request("label", "remove-item", null, null, data, "POST");
    }

    @Override
    public List<StorageRecord> loadLabelMedia(
        List<String> guids, String sharedLabelId, AbstractSource source) throws SapiException, JSONException {
        LogUtils.verbose("LabelSapiManager", () -> metadataRetrieveMessage(guids, sharedLabelId));

        Map<String, String> params = new HashMap<>();
        params.put("shared_labelid", sharedLabelId);

        JSONArray ids = new JSONArray();
        for (String guid : guids) {
            ids.put(guid);
        }
        SapiSyncTask sapiTask = newSyncTask(source);
        sapiTask.setExtraParams(params);
        SapiSyncTask.Result taskResult = sapiTask.fetchWithIds(ids);
        if (taskResult == null || taskResult.itemsPage == null || taskResult.itemsPage.items == null || taskResult.itemsPage.items.length() == 0) {
            LogUtils.verbose("LabelSapiManager", () -> metadataNotFoundMessage(sharedLabelId));
            return new ArrayList<>();
        }

        JSONArray itemsArray = taskResult.itemsPage.items;
        List<StorageRecord> records = new ArrayList<>();
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject item = itemsArray.getJSONObject(i);
            // An item with no media type cannot get a view handler, so it is skipped with a
            // warning and the rest still load.
            String mediaType = item.optString("mediatype");
            if (StringUtils.isNullOrEmpty(mediaType)) {
                LogUtils.warn("LabelSapiManager", () -> mediaTypeNullMessage(item));
                continue;
            }
            StorageRecord record = source.getActiveTable().newRecord();
            // The media type picks the view handler, which fills the record from a folder item
            // that wraps the raw JSON and is keyed by the item id. getString("id") throws if the
            // id is absent.
            ItemViewHandler viewHandler = MediaTypePluginRegistry.createSource(
                mediaType, null, Controller.getInstance().getUtils());

            JsonFolderItem folderItem = new JsonFolderItem(item.getString("id"), mediaType, 'N', null, item, null);
            folderItem.setKey(item.getString("id"));

            viewHandler.updateItem(record, null, folderItem);
            records.add(record);
        }
        return records;
    }

    private static String metadataRetrieveMessage(List<String> guids, String sharedLabelId) {
        return "Going to retrieve metadata for " + guids.size() + " items with shared_labelid " + sharedLabelId;
    }

    private static String saveCollabOkMessage(String labelGuid, boolean isCollaborative) {
        return String.format("OK SAPI save label collaboration: labelGuid %s, collaboration is now %s", labelGuid, isCollaborative);
    }

    private static String saveCollabErrorMessage(String labelGuid) {
        return String.format("Error sapi save label collaboration. LabelGuid %s", labelGuid);
    }

    private static String metadataNotFoundMessage(String sharedLabelId) {
        return "Metadata not found for label " + sharedLabelId;
    }

    private static String mediaTypeNullMessage(JSONObject item) {
        return "MediaType is null for item with GUID " + item.optString("id") + ": cannot fill the metadata tuple";
    }
}
