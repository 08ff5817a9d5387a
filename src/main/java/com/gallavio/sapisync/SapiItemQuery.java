package com.gallavio.sapisync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one item of the server by its guid (ContentValidationWithGetMediaApi checks its upload status).
 * The server finds media items by id whatever their type, so only the type's label is passed on.
 */
public class SapiItemQuery {

    /** The item found, or a null result when the server has no item with that guid. */
    public static class ItemQueryResult {
        public SapiSyncClient.Payload result;
    }

    private final SapiSyncClient client;
    private final String mediaTypeLabel;

    public SapiItemQuery(SapiSyncClient client, String mediaTypeId, String mediaTypeLabel) {
        this.client = client;
        this.mediaTypeLabel = mediaTypeLabel;
    }

    public ItemQueryResult fetch(String guid) throws SapiException {
        ItemQueryResult queryResult = new ItemQueryResult();
        SapiSyncClient.ItemsPage page = client.getItems(new JSONArray().put(guid), null, mediaTypeLabel, null);
        if (page.items != null) {
            for (int i = 0; i < page.items.length(); i++) {
                JSONObject item = page.items.optJSONObject(i);
                if (item != null && guid.equals(item.optString("id"))) {
                    queryResult.result = new SapiSyncClient.Payload(item, item.optString("etag", null));
                    break;
                }
            }
        }
        return queryResult;
    }
}
