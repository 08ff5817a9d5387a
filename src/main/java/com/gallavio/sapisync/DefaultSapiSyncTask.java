package com.gallavio.sapisync;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the items of one type (and remote collection) with all their fields.
 */
public class DefaultSapiSyncTask extends GenericMediaRemoteItemsRetriever {

    private final String collection;

    public DefaultSapiSyncTask(SapiSyncClient client, String itemType, String collection) {
        super(client, itemType, null, null, null, null);
        this.collection = collection;
        // The deleted ones too: a folder sync drops the folders deleted on the server.
        setIncludeDeleted(true);
    }

    @Override
    public List<String> getFieldNames() {
        return new ArrayList<String>();
    }
}
