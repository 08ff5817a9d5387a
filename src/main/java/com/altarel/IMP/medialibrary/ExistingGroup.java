package com.altarel.IMP.medialibrary;

/**
 * An entity as the media library database stores it: the row it was read from (objectID, 0 for
 * an entity not stored yet) and its property values, one per column.
 */
public interface ExistingGroup {

    /** The primary key column of every table. */
    MediaProperty COLUMN_PRIMARY_KEY = new MediaProperty("_id", 0L);

    long getObjectID();

    PropertyMap getValues();
}
