/*
 * Query parameters for a media list that can be passed between Android components as a Parcelable
 * and turned into a cursor. writeToParcel and the Parcel constructor must stay in step: they write
 * and read the same fields in the same order, with -1 and NO_SERVICE marking an absent source,
 * label or sort type. open and loadItems run the query built by buildResult and position the
 * cursor on the seek item id.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import android.AndroidDataUtils;
import app.mediasource.MediaSourceQuery;
import storage.SqlCursor;
import services.ExternalService;

import java.io.IOException;

public abstract class AndroidQueryResultProvider extends ListRequestBuilder implements Parcelable {

    public AndroidQueryResultProvider() {
    }

    public AndroidQueryResultProvider(Parcel src) {
        setSeekItemId(src.readLong());
        setOwnerId(src.readString());
        setSortBy(src.readString());

        Long sourceId = src.readLong();
        if (sourceId != -1) {
            // The folder name is present only when the id is not -1, mirroring writeToParcel.
            setSource(new FolderInfo(sourceId, src.readString()));
        }

        Long labelId = src.readLong();
        if (labelId != -1) {
            // The label is looked up by id in the Controller singleton's labels rather than
            // rebuilt from the parcel, so it reflects that store at unparcel time.
            setLabel(Controller.getInstance().getLabels().getLabel(labelId));
        }

        String st = src.readString();
        if (StringUtils.isNotEmpty(st) && !st.equals("NO_SERVICE")) {
            ExternalService sortType = new ExternalService();
            sortType.setName(st);
            setSortType(sortType);
        }
        
        setFilterText(src.readString());
        // Booleans travel as boxed values through writeValue and readValue, so these reads must
        // match the order of the four writeValue calls.
        setIncludeHidden((Boolean) src.readValue(null));
        setGroupId(src.readString());
    	setReversed((Boolean) src.readValue(null));
    	setSearch(src.readString());
    	setFiltered((Boolean) src.readValue(null));
    	setLoaded((Boolean) src.readValue(null));
    }

    /**
     * Only the id and media_type columns are requested from the query.
     */
    private String[] projection() {
        String []projection = { "id", "media_type" };
        return projection;
    }

    /**
     * The item with this local id is the one open() seeks to (loadItems seeks to getSeekItemId()).
     */
    public AndroidQueryResultProvider query(Long localId) {
        setSeekItemId(localId);
        return this;
    }

    public RecordCursor open(Context context) {
        return loadItems(context);
    }

    @Override
    public RecordCursor loadItems(Object parent) {
        MediaSourceQuery query = buildResult(parent);
        RecordCursor cursor = null;
        try {
            cursor = query.queryFiltered(projection(), null, null, getLabel(), getSource(),
                    getSortType(), getOwnerId(), getSortBy(), getFilterText(), isIncludeHidden(), getGroupId(), isReversed(), getSearch(), isFiltered(), getDateRange(), isLoaded());
            // Casts to SqlCursor, so queryFiltered must return one; the seek positions the
            // underlying cursor on the item set through query().
            AndroidDataUtils.seekId(((SqlCursor) cursor).getCursor(), getSeekItemId());
        } catch (IOException ioe) {
            Log.warn("AndroidQueryResultProvider", ioe.getMessage());
            // The IOException is logged and rethrown unchecked, so callers of open get a
            // RuntimeException rather than a null cursor.
            throw new RuntimeException(ioe);
        }
        return cursor;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getSeekItemId());
        out.writeString(getOwnerId());
        out.writeString(getSortBy());
        
        if (getSource() != null) {
            out.writeLong(getSource().getFolderId());
            out.writeString(getSource().getName());
        } else {
            out.writeLong(-1L);
        }

        if (getLabel() != null) {
            out.writeLong(getLabel().getId());
        } else {
            out.writeLong(-1L);
        }

        if (getSortType() != null) {
            out.writeString(getSortType().getName());
        } else {
            out.writeString("NO_SERVICE");
        }

        out.writeString(getFilterText());
        out.writeValue(isIncludeHidden());
        out.writeString(getGroupId());
        out.writeValue(isReversed());
        out.writeString(getSearch());
        out.writeValue(isFiltered());
        out.writeValue(isLoaded());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
