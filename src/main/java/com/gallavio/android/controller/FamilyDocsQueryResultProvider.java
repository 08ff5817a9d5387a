/*
 * Family-storage query provider whose only specific behavior is the ordered view it supplies: a
 * FileMediaFilter. The base FamilyQueryResultProvider's loadItems calls createQuery with new
 * item-metadata and members tables. It then queries the view for _id and media_type with the
 * filter text and positions the cursor on the current item id.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import app.family.storage.FamilyMembersTable;
import app.family.storage.FamilyOrderedView;
import app.family.storage.FileMediaFilter;

import com.gallavio.client.source.family.FamilyItemsMetadata;

/**
 * This class provides queries for the files in the family sharing web storage.
 */
public class FamilyDocsQueryResultProvider extends FamilyQueryResultProvider {

    /**
     * Rebuilds instances through the Parcel constructor, which only restores the base class's
     * data.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FamilyQueryResultProvider createFromParcel(Parcel in) {
            return new FamilyDocsQueryResultProvider(in);
        }

        public FamilyQueryResultProvider[] newArray(int size) {
            return new FamilyQueryResultProvider[size];
        }
    };

    public FamilyDocsQueryResultProvider() {
        super();
    }

    public FamilyDocsQueryResultProvider(Parcel in) {
        super(in);
    }

    @Override
    protected FamilyOrderedView createQuery(FamilyItemsMetadata itemsMetadata,
                                            FamilyMembersTable membersTable) {
        return new FileMediaFilter(itemsMetadata, membersTable);
    }

}
