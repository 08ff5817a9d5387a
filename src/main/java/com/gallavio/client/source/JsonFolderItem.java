package com.gallavio.client.source;

import org.json.JSONException;

import sapi.ResponseParser;
import sapi.SapiItem;

/**
 * A SapiItem associated to a JSON object that represents a folder item.
 */
public class JsonFolderItem extends SapiItem {

    private ResponseParser item = null;
    private String guid = null;

    public ResponseParser getItem() {
        return item;
    }

    /** The server id of the item: the one set with setId, else the one in its JSON. */
    public String getGuid() {
        return guid != null ? guid : (item == null ? null : item.getGuid());
    }

    public void setId(String guid) {
        this.guid = guid;
    }

    /**
     * Wraps the raw JSON object and uid in a ResponseParser and delegates to the other
     * constructor.
     */
    public JsonFolderItem(String itemKey,
                          String parentKey,
                          char status,
                          String state,
                          org.json.JSONObject resourceServerItem,
                          String uid)
    throws JSONException {
        this(itemKey, parentKey, status, state, new ResponseParser(resourceServerItem, uid));
    }

    public JsonFolderItem(String itemKey,
                          String parentKey,
                          char status,
                          String state,
                          ResponseParser item) {
        super(itemKey, parentKey, status, state);
        this.item = item;
        // Parsing happens at construction. A null parser is kept as is, and getItem then returns
        // null.
        if (this.item != null) {
            item.parse();
        }
    }
}
