/*
 * Query result provider that loads a single record, identified by item id and source id, from that
 * source's active table. It is Parcelable, so its two ids travel with it after the superclass
 * state.
 */
package com.gallavio.client.controller;

import android.os.Parcel;
import android.os.Parcelable;

import app.mediasource.MediaSourceQuery;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;

public class SingleItemQueryResultProvider extends AndroidQueryResultProvider {


    private final long itemId;
    private final int sourceId;

    @Override
    public Long getSeekItemId() {
        return itemId;
    }

    /**
     * Takes the source id from the item's refreshable plugin, so the item must carry one.
     */
    public SingleItemQueryResultProvider(ItemInfo item) {
        this(item.itemId, item.refreshablePlugin.getId());
    }

    /**
     * Opens the active table before selecting by key. Any failure, including an unknown source id,
     * yields null instead of an exception.
     */
    @Override
    public RecordCursor loadItems(final Object dummy) {
        try {
            final Table activeTable = Controller.getInstance().getConnector().getSourceById(sourceId).getActiveTable();
            activeTable.open();
            return activeTable.select(activeTable.criteriaForKey(itemId));
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    protected MediaSourceQuery buildResult(final Object dummy) {
        return null;
    }

    public SingleItemQueryResultProvider(final long itemId, final int sourceId) {
        this.itemId = itemId;
        this.sourceId = sourceId;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: superclass state, then the
     * long, then the int. Changing one side without the other corrupts them.
     */
    SingleItemQueryResultProvider(final Parcel source) {
        super(source);

        itemId = source.readLong();
        sourceId = source.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        super.writeToParcel(dest, flags);

        dest.writeLong(itemId);
        dest.writeInt(sourceId);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public SingleItemQueryResultProvider createFromParcel(final Parcel parcel) {
            return new SingleItemQueryResultProvider(parcel);
        }

        @Override
        public SingleItemQueryResultProvider[] newArray(final int size) {
            return new SingleItemQueryResultProvider[size];
        }

    };
}
