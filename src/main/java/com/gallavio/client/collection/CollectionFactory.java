/*
 * Builds label-backed item collections: create makes a fresh LabelCollection on the shared
 * SapiClient and sets its label exactly once.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.SapiClient;

public class CollectionFactory {
    private SapiClient sapi;

    public CollectionFactory(SapiClient sapi) {
        this.sapi = sapi;
    }

    public ItemCollection create(String labelGuid, boolean includeHidden) throws Exception {
        LabelCollection collection = new LabelCollection(sapi);
        // Throws for a null or empty guid, so create never returns a collection without a label.
        collection.setLabelGuid(labelGuid, includeHidden);

        return collection;
    }
}
