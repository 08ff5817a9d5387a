/*
 * Media-specific retriever. It fixes the item type to "media" and includes deleted items in change
 * batches. After each change batch it refreshes external services the server reports as updated.
 * Its field list is a fixed set of media fields plus two that depend on server features.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.RefreshImportStatusController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.services.ExternalServicesStore;
import org.json.JSONArray;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncClient.ChangeSet;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import services.ExternalService;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String LOG_TAG = "MediaRemoteItemsRetriever";

    /**
     * The label vector given at construction. It is passed to the import controller whenever an
     * updated service is saved.
     */
    private final Vector<String> mediaLabels;
    private final ExternalServicesStore servicesStore;
    private final RefreshImportStatusController serviceSync;

    /**
     * Constructs a new MediaRemoteItemsRetriever
     * @param sapiClient
     * @param labels
     */
    public MediaRemoteItemsRetriever(SapiSyncClient sapiClient, Vector<String> labels, Vector<String> ids, List<String> excludedFields, String userId, ExternalServicesStore servicesStore, RefreshImportStatusController serviceSync) {
        // userId becomes the source id, and labels serve as both the label ids and the requested
        // ids. The ids vector is passed in the parent's field-list position.
        super(sapiClient, "media", userId, labels,labels, ids, excludedFields);
        this.mediaLabels = labels;
        this.servicesStore = servicesStore;
        this.serviceSync = serviceSync;
        // Change batches from this retriever include deleted items. The parent default is not to
        // include them.
        setIncludeDeleted(true);
    }

    @Override
    public Batch fetchBatch(long token) throws SapiException {
        // Service handling runs only after the parent has merged every getChanges call into one
        // batch.
        Batch batch = super.fetchBatch(token);
        if (batch != null) {
            ChangeSet changeset = batch.changes;
            if (changeset != null) {
                JSONArray updatedServices = changeset.updatedServices;
                if (updatedServices != null) {
                    // The try wraps the whole loop, so one unreadable entry stops processing of
                    // the ids after it.
                    try {
                        for (int i = 0; i < updatedServices.length(); i++) {
                            String serviceId = updatedServices.getString(i);
                            if (Log.isLoggable(1)) Log.info(LOG_TAG, "Service " + serviceId + " has changed");
                            ExternalService service = servicesStore.getService(serviceId);
                            // Ids not known to the local store are skipped, without saving or
                            // import updates.
                            if (service==null) {
                                continue;
                            }
                            if (Log.isLoggable(1)) Log.info(LOG_TAG, "Saving service: " + service.getName());
                            // Saves the service with the flag false, then asks the import
                            // controller to update its import for the media labels.
                            servicesStore.storeServiceWithFlag(service, false);
                            serviceSync.updateImport(service, mediaLabels);
                        }
                    } catch (JSONException e) {
                        Log.error(LOG_TAG, "Failed to check updated services", e);
                    }
                }
            }
        }
        return batch;
    }

    @Override
    public List<String> getFieldNames() {

        List<String> results = new ArrayList<String>();

        results.add("name");
        results.add("url");
        results.add("creationdate");
        results.add("modificationdate");
        results.add("size");
        results.add("exif");
        results.add("playbackurl");
        results.add("etag");
        results.add("thumbnails");
        results.add("folderid");
        results.add("videometadata");
        results.add("audiometadata");
        results.add("transcodingstatus");
        results.add("shared");
        results.add("exported");
        results.add("origin");
        results.add("favorite");
        if (FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            results.add("uploaded");
        }
        if (FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.CLIENT_PROPERTIES_FIELD_ON_SERVER)) {
            results.add("clientproperties");
        }

        return results;
    }
}
