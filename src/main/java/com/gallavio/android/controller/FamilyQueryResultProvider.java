package com.gallavio.android.controller;

import android.os.Parcel;

import storage.SqlCursor;

import android.AndroidDataUtils;

import app.family.storage.FamilyMembersTable;
import app.family.storage.FamilyOrderedView;

import app.mediasource.MediaSourceQuery;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.RecordCursor;

/**
 * This class provides queries on the family sharing web storage.
 */
public abstract class FamilyQueryResultProvider extends AndroidQueryResultProvider {

    public FamilyQueryResultProvider() {
        super();
    }

    public FamilyQueryResultProvider(Parcel in) {
        super(in);
    }

    protected abstract FamilyOrderedView createQuery(FamilyItemsMetadata itemsMetadata, FamilyMembersTable membersTable);

    /**
     * Family providers build no MediaSourceQuery; their items come from loadItems instead.
     */
    @Override
    protected MediaSourceQuery buildResult(Object context) {
        return null;
    }

    @Override
    public RecordCursor loadItems(Object context) {
        // Fresh metadata and members tables are created on every call.
        FamilyOrderedView familyMediaFiles =
                createQuery(new FamilyItemsMetadata(),
                        new FamilyMembersTable());
        // _id has to be among the selected columns because the seek below matches on it. The cast
        // assumes the returned cursor is an SqlCursor.
        RecordCursor cursor = familyMediaFiles.query(new String[]{"_id", "media_type"}, getFilterText());
        // Position the cursor on the selected item
        AndroidDataUtils.seekToValue(((SqlCursor) cursor).getCursor(), getCurrentItemId(), "_id");
        return cursor;
    }
}
