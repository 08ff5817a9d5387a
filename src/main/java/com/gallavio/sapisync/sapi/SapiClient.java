/*
 * Declares the label and item-metadata calls of a SAPI client: metadata reads for one item or for
 * items under a shared label, label info, collaboration, joining, item removal, and loading label
 * media as storage records for a source. The three metadata reads declare no checked exceptions,
 * so implementations must report their failures another way.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;

import java.util.List;

import collection.CollectionData;

/**
 * The label and item metadata calls of the SAPI.
 */
public interface SapiClient {

    JSONObject getItemMetadata(Long guid, JSONArray projections);

    JSONObject getFirstItemMetadata(Long guid, JSONArray projections, String sharedLabelId);

    JSONArray getLabelItems(List<Long> guids, JSONArray projections, String sharedLabelId);

    CollectionData getLabelsBasicInfo(String labelId, boolean isShared) throws Exception;

    void setLabelCollaborative(String labelGuid, boolean isCollaborative) throws Exception;

    JSONObject joinLabel(String token) throws Exception;

    JSONObject removeLabelItems(String labelId, List<String> items) throws Exception;

    /**
     * This call is the only one here that narrows its failures to SapiException and JSONException
     * instead of Exception.
     */
    List<StorageRecord> loadLabelMedia(List<String> guids, String sharedLabelId, AbstractSource source)
            throws SapiException, JSONException;
}
