/*
 * Configures the generic remote items retriever for the family source, and getFieldNames lists the
 * thirteen item fields it names, from name and url to origin.
 */
package app.family.storage;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;

import com.gallavio.sapisync.SapiSyncClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Remote items retriever for the family source.
 */
public class FamilyPropertyNames
extends GenericMediaRemoteItemsRetriever {


    public FamilyPropertyNames(final SapiSyncClient client, 
        Vector<String> ids, List<String> modificationDate) {
        // Passes "family" in two argument positions with null between them, plus the item ids and
        // modification dates, to the generic retriever.
        super(client,"family" , null , "family" , ids, modificationDate);
    }

    @Override
    public List<String> getFieldNames() {
        // A new list on each call, so callers may change it freely.
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("name");
        fields.add("url");
        fields.add("creationdate");
        fields.add("modificationdate");
        fields.add("postingdate");
        fields.add("size");
        fields.add("exif");
        fields.add("playbackurl");
        fields.add("etag");
        fields.add("thumbnails");
        fields.add("videometadata");
        fields.add("audiometadata");
        fields.add("origin");
        return fields;
    }
}
