/*
 * Builds the info rows shown for an Instagram item by having the TupleUtils helpers add name,
 * size, date-taken and origin rows to one list.
 */
package instagram;

import app.mediametadata.MetadataExtractor;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

import messages.MessageLookup;
import origin.OriginStore;

/**
 * Info rows for Instagram items: name, size, creation date and origin, in that display order.
 */
public class InstagramMetadataItemInfoFactory implements MetadataExtractor {

    public InstagramMetadataItemInfoFactory(OriginStore store) {
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord metadataItem, String operation, MessageLookup lookup) {
        // All four helpers append to this one list in call order, so reordering the calls reorders
        // the rows.
        List<ColumnDef> itemInfos = new ArrayList<>();
        TupleUtils.addNameInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addSizeInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addDateTakenInfo(metadataItem, itemInfos, lookup);
        TupleUtils.addOriginInfo(metadataItem, itemInfos, lookup);
        return itemInfos;
    }
}
