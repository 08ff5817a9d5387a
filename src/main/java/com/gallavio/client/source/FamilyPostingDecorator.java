/*
 * Decorates a metadata extractor by appending a "posted to family" date column. The delegate's
 * columns come first, then the date from the family record with the same guid as the item.
 */
package com.gallavio.client.source;

import app.mediametadata.MetadataExtractor;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.StorageRecord;

import java.util.ArrayList;
import java.util.List;

import messages.MessageLookup;

/**
 * Both collaborators may be null. A null delegate starts from an empty list, and a null family
 * adds nothing.
 */
public class FamilyPostingDecorator implements MetadataExtractor {
    private MetadataExtractor delegate;
    private FamilyItemsMetadata family;

    public FamilyPostingDecorator(MetadataExtractor delegate, FamilyItemsMetadata family) {
        this.delegate = delegate;
        this.family = family;
    }

    /**
     * Adds to the list it is given in place and returns that same list. Nothing is added when the
     * item has no guid or the family has no record for it.
     */
    private List<MetadataExtractor.ColumnDef> addPostingDate(List<MetadataExtractor.ColumnDef> metadata, StorageRecord item, MessageLookup messages) {
        if(this.family == null)
            return metadata;

        final String guid = item.getStringField(item.getColumnIndex("guid"));
        if(guid != null) {
           StorageRecord familyItem = family.getItemByGuid(guid);
           if(familyItem != null) {
               Long date = familyItem.getLongField(familyItem.getColumnIndex("posting_date"));
               metadata.add(new ColumnDef("posting_date", messages.getString("open_item_posted_to_family_label"), messages.formatShortDate(date.longValue())));
           }
        }

        return metadata;
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord item, String thumbnailsDir, MessageLookup messages) {
        // A delegate that returns null is treated like a missing delegate, so callers always get a
        // non-null list.
        List<ColumnDef> metadata = null;
        if(this.delegate != null) {
            metadata = this.delegate.extractMetadata(item, thumbnailsDir, messages);
        }

        if(metadata == null) {
            metadata = new ArrayList<ColumnDef>();
        }

        metadata =  addPostingDate(metadata, item, messages);

        return metadata;
    }

}
