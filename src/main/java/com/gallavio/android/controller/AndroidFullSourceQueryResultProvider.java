/*
 * A parcelable query provider for one sync source: it holds a source index, a favorites-only flag
 * and a view order, and turns them into a MediaSourceQuery. The Parcel constructor and
 * writeToParcel must stay in step. After the superclass data, both handle sourceIndex as an int,
 * the flag as a byte and the view order as an integer code. buildResult looks up the source by
 * index through the plugin manager.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.mediasource.MediaSourceQuery;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.AbstractSource;

/**
 * This config describes the full source, where everything should be considered.
 */
public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {

    /**
     * Used by Android to rebuild instances through the Parcel constructor and to allocate arrays
     * of this type.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AndroidFullSourceQueryResultProvider createFromParcel(Parcel in) {
            return new AndroidFullSourceQueryResultProvider(in);
        }

        public AndroidFullSourceQueryResultProvider[] newArray(int size) {
            return new AndroidFullSourceQueryResultProvider[size];
        }
    };

    private int sourceIndex;
    private ThumbnailsGridViewController.ViewOrder
            viewOrder;
    private boolean favoritesOnly = false;

    public AndroidFullSourceQueryResultProvider(Parcel in) {
        super(in);
        this.sourceIndex = in.readInt();
        favoritesOnly = in.readByte() != 0;
        // Codes 0 to 3 map to DEFAULT, BY_CREATION_DATE, BY_UPLOAD_DATE and BY_MODIFICATION_DATE,
        // matching writeToParcel. For example, BY_UPLOAD_DATE is written as 2 and read back as
        // BY_UPLOAD_DATE. Any other code leaves viewOrder null.
        int viewOrderId = in.readInt();
        switch (viewOrderId) {
            case 0:
                viewOrder = ThumbnailsGridViewController.ViewOrder.DEFAULT;
                break;
            case 1:
                viewOrder = ThumbnailsGridViewController.ViewOrder.BY_CREATION_DATE;
                break;
            case 2:
                viewOrder = ThumbnailsGridViewController.ViewOrder.BY_UPLOAD_DATE;
                break;
            case 3:
                viewOrder = ThumbnailsGridViewController.ViewOrder.BY_MODIFICATION_DATE;
                break;
        }
    }

    public AndroidFullSourceQueryResultProvider(int sourceIndex, boolean favoritesOnly, ThumbnailsGridViewController.ViewOrder viewOrder) {
        this.sourceIndex = sourceIndex;
        this.favoritesOnly = favoritesOnly;
        this.viewOrder = viewOrder;
    }

    /**
     * Returns a {@link MediaSourceQuery} on the configured source, sorted by the
     * view order unless only favorites are requested.
     */
    @Override
    public MediaSourceQuery buildResult(Object context) {
        // The context argument must be an Android Context because it is cast before the app
        // instance is fetched. sourceIndex selects the sync source from the plugin manager.
        AbstractSource mediaTable = AppInitializer.getInstanceCompat((Context) context).getPluginManager().getSyncSource(sourceIndex);
        MediaSourceQuery qResult = null;
        // With favoritesOnly set, viewOrder is not used and the query is built directly on the
        // active table. Otherwise the result is a view of the active table sorted by viewOrder.
        if(favoritesOnly){
            qResult = mediaTable.buildQuery(
                    mediaTable.getActiveTable()
            );
        } else {
            qResult = mediaTable.createSortedView(
                    mediaTable.getActiveTable(),
                    viewOrder
            );
        }
        return qResult;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(sourceIndex);
        dest.writeByte((byte) (favoritesOnly ? 1 : 0));
        // Writes the same integer codes the Parcel constructor reads back, right after the flag
        // byte.
        switch (viewOrder) {
            case DEFAULT:
                dest.writeInt(0);
                break;
            case BY_CREATION_DATE:
                dest.writeInt(1);
                break;
            case BY_UPLOAD_DATE:
                dest.writeInt(2);
                break;
            case BY_MODIFICATION_DATE:
                dest.writeInt(3);
                break;
            default:
                break;
        }
    }

}
