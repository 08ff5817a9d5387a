package com.gallavio.sapisync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the items of one source from the server: in pages of ids, by id, as the changes since a
 * point in time, or one item at a time.
 */
public interface SapiSyncTask {

    /** Where paging stopped; handed back to fetchPage for the next page. */
    interface SyncToken {
    }

    /** A page of items, the server time it was read at and the token of the next page. */
    class Result {
        public SapiSyncClient.ItemsPage itemsPage;
        public long timestamp;
        public SyncToken nextToken;
        public SapiSyncClient.Payload payload;
    }

    /** The ids of a source's items. */
    class Cursor {
        public SapiSyncClient.IdList idList;
    }

    /** The changes since a point in time and the server time they were read at. */
    class Batch {
        public SapiSyncClient.ChangeSet changes;
        public long timestamp;
    }

    Result fetchPage(SyncToken token, ArrayList<String> idsToSkip) throws SapiException;

    Result fetchChanges(JSONArray ids, JSONArray fields) throws SapiException;

    Result fetchWithIds(JSONArray ids) throws SapiException;

    Cursor fetchFirstPage(String sourceId) throws SapiException;

    Cursor fetchFirstLabelPage(String sourceId, String labelId) throws SapiException;

    Cursor fetchCursor(String sourceId, JSONArray fields, String labelId) throws SapiException;

    Batch fetchBatch(long token) throws SapiException;

    void setFields(List<String> fields);

    void setExtraParams(Map<String, String> extraParams);

    /**
     * The item with the given guid and fields (all when null); in a shared label the label's id
     * goes with the request. The payload holds the item and its etag, or is null when the server
     * has no such item.
     */
    default Result request(String guid, JSONArray fields, String labelGuid) throws SapiException {
        if (labelGuid != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("shared_labelid", labelGuid);
            setExtraParams(params);
        }
        Result result;
        try {
            result = fetchChanges(new JSONArray().put(guid), fields);
        } finally {
            if (labelGuid != null) {
                setExtraParams(new HashMap<String, String>());
            }
        }
        if (result.itemsPage != null && result.itemsPage.items != null && result.itemsPage.items.length() > 0) {
            JSONObject item = result.itemsPage.items.optJSONObject(0);
            if (item != null) {
                result.payload = new SapiSyncClient.Payload(item, item.optString("etag", null));
            }
        }
        return result;
    }
}
