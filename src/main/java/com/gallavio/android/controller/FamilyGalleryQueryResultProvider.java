/*
 * Family-storage query provider that supplies a NotFileMediaFilter as its ordered view, where
 * FamilyDocsQueryResultProvider supplies FileMediaFilter. The base FamilyQueryResultProvider's
 * loadItems builds the view over new item-metadata and members tables. It then queries it for _id
 * and media_type with the filter text and seeks to the current item id.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import app.family.storage.FamilyMembersTable;
import app.family.storage.FamilyOrderedView;
import app.family.storage.NotFileMediaFilter;

import com.gallavio.client.source.family.FamilyItemsMetadata;

/**
 * This class provides queries for the media files in the family sharing web storage.
 */
public class FamilyGalleryQueryResultProvider extends FamilyQueryResultProvider {

    /**
     * Rebuilds instances through the Parcel constructor, which only restores the base class's
     * data.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FamilyQueryResultProvider createFromParcel(Parcel in) {
            return new FamilyGalleryQueryResultProvider(in);
        }

        public FamilyQueryResultProvider[] newArray(int size) {
            return new FamilyQueryResultProvider[size];
        }
    };

    public FamilyGalleryQueryResultProvider() {
        super();
    }

    public FamilyGalleryQueryResultProvider(Parcel in) {
        super(in);
    }

    @Override
    protected FamilyOrderedView createQuery(FamilyItemsMetadata itemsMetadata,
                                            FamilyMembersTable membersTable) {
        return new NotFileMediaFilter(itemsMetadata, membersTable);
    }

}
