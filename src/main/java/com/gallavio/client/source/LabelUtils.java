/*
 * Static helpers for label records: finding the label that holds a media item, filling a label
 * StorageRecord from a server JSON object, and reading a label's origin. findLabelGuid goes
 * through the Controller singleton's labels, so it needs the controller to exist.
 */
package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class LabelUtils {

    /**
     * Returns the guid of the first default-origin label holding the given
     * media record, or null if the record is owned by the current user or
     * no such label exists
     */
    public static String findLabelGuid(StorageRecord r) {
        String label;

        // Items owned by the current user return null without any label lookup.
        if (!MediaMetadataUtils.isOwnedByCurrentUser(r)) {
            String guid = MediaMetadataUtils.getGuid(r);
            List<String> sourceTypes = Collections.singletonList(Labels.Origin.DEFAULT.toString());
            // Only labels of DEFAULT origin are asked for. The first one in the returned list
            // wins, so the order that getLabelsForItem returns decides which guid is chosen.
            List<Label> labels = Controller.getInstance()
                                           .getLabels()
                                           .getLabelsForItem(guid, sourceTypes);
            if (!labels.isEmpty()) {
                label = labels.get(0).getGuid();
            } else {
                label = null;
            }
        } else {
            label = null;
        }
        
        return label;
    }

    /**
     * Initializes a StorageRecord for a given Label from a JSONObject
     *
     * @param defaultRecord the record to be updated
     * @param labelObject the json object that contains all the label info
     * @return a StorageRecord all updated
     */
    public static StorageRecord populateFromJson(StorageRecord defaultRecord, JSONObject labelObject) throws JSONException {

        // Missing keys do not throw here: optString falls back to an empty string and optLong to
        // 0, except set_id, which falls back to -1.
        defaultRecord.setString(defaultRecord.getColumnIndex("name"),
                              labelObject.optString("name"));

        defaultRecord.setString(defaultRecord.getColumnIndex("guid"),
                              labelObject.optString("labelid"));

        defaultRecord.setLong(defaultRecord.getColumnIndex("set_id"), labelObject.optLong("setid", -1));
        defaultRecord.setLong(defaultRecord.getColumnIndex("cover_id"), labelObject.optLong("coverid"));

        defaultRecord.setLong(defaultRecord.getColumnIndex("last_updated"),
                              labelObject.optLong("date"));

        // A label without "created" takes its "date", so {"date":5} stores both last_updated and
        // created as 5.
        if (labelObject.has("created")) {
            defaultRecord.setLong(defaultRecord.getColumnIndex("created"),
                                  labelObject.optLong("created"));
        } else {
            defaultRecord.setLong(defaultRecord.getColumnIndex("created"),
                                  labelObject.optLong("date"));
        }

        String origin = labelObject.optString("origin", Labels.Origin.DEFAULT.toString());
        defaultRecord.setString(defaultRecord.getColumnIndex("origin"), origin);

        // The record is marked as matching the server state: not dirty, not synchronized, not
        // deleted.
        defaultRecord.setLong(defaultRecord.getColumnIndex("dirty"), 0);
        defaultRecord.setLong(defaultRecord.getColumnIndex("synchronized"), 0);
        defaultRecord.setLong(defaultRecord.getColumnIndex("deleted"), 0);

        long suggested = 0;
        // Only TAGGED labels can be suggested; a DEFAULT label sent with "suggested": true still
        // stores 0.
        if (origin.equals(Labels.Origin.TAGGED.toString())
            && labelObject.optBoolean("suggested", false)) {
            suggested = 1;
        }

        defaultRecord.setLong(defaultRecord.getColumnIndex("suggested"), suggested);

        // item_count is the sum of both arrays, for example 3 items and 2 shareditems give 5; a
        // missing or non-array value adds 0.
        int itemCount = 0;
        JSONArray ownItems = labelObject.optJSONArray("items");
        if (ownItems != null) {
            itemCount = ownItems.length();
        }

        if (labelObject.has("shareditems")) {
            JSONArray sharedItems = labelObject.optJSONArray("shareditems");
            if (sharedItems != null) {
                itemCount += sharedItems.length();
            }
        }

        Log.debug("LabelUtils", "total item count: " + itemCount);

        defaultRecord.setLong(defaultRecord.getColumnIndex("item_count"),
                              itemCount);


        JSONArray typesObject = labelObject.optJSONArray("types");
        // If types is absent or empty, the type column is left as it was in the passed record.
        if ((typesObject != null) && (typesObject.length() > 0)) {
            Vector<String> sources = new Vector<String>();
            for (int i = 0 ; i < typesObject.length(); i++) {
                // getString is one source of the JSONException this method declares.
                sources.add(typesObject.getString(i));
            }
            String sourceToSet = Labels.labelTypeFromSources(sources);
            defaultRecord.setString(defaultRecord.getColumnIndex("type"), sourceToSet);
        }

        long collaborative = 0;
        if (labelObject.optBoolean("collaborative", false)) {
            collaborative = 1;
        }

        defaultRecord.setLong(defaultRecord.getColumnIndex("collaborative"),
                              collaborative);
        return defaultRecord;
    }

    /**
     * Returns the origin stored in the given label record.
     */
    public static String getOrigin(StorageRecord r) {
        // Reads the column written as "origin" by populateFromJson.
        return r.getString(r.getColumnIndex("origin"));
    }
}
