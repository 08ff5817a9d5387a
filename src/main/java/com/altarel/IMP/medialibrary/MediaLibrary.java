package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;

import app.db.MediaLibraryDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The library of the media items, groups and participants the story screens work on, kept in the
 * app's media library database (medialibrary.db). Entities are stored by device and persistent
 * id: storing one again replaces its row. Opened by init (counted) and closed by the matching
 * release.
 */
public class MediaLibrary {

    private static int refCount;
    private static MediaLibrary instance;

    private final MediaLibraryDatabase database;

    private MediaLibrary(Context context) {
        database = new MediaLibraryDatabase(context);
        database.openWritableDatabase();
    }

    public static synchronized void init(Context context) {
        if (refCount == 0) {
            instance = new MediaLibrary(context.getApplicationContext());
        }
        refCount++;
    }

    public static synchronized void release() {
        refCount--;
        if (refCount <= 0) {
            refCount = 0;
            if (instance != null) {
                instance.database.close();
            }
            instance = null;
        }
    }

    /** Null before init and after the last release. */
    public static synchronized MediaLibrary getInstance() {
        return instance;
    }

    /** The rows of the query's type (0 items, 1 groups, 2 participants) that match it, in its order and range. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> query(GroupQuery query) {
        Class<?> entityClass = query.getQueryType() == 1 ? MediaItemGroup.class
                : query.getQueryType() == 2 ? ShareParticipant.class : MediaItem.class;
        List<MediaEntity> result = new ArrayList<>();
        Cursor cursor = database.runQuery(query);
        try {
            while (cursor.moveToNext()) {
                MediaEntity entity = (MediaEntity) database.readEntity(cursor, entityClass);
                if (entity != null) {
                    result.add(entity);
                }
            }
        } finally {
            cursor.close();
        }
        return (List<T>) query.select(result);
    }

    public List<MediaItem> queryItems(GroupQuery query) {
        return query(query);
    }

    /** Stores the entities on the given device (those without a device get it). */
    public void insert(String deviceId, List<? extends MediaEntity> groups, List<? extends MediaEntity> items,
            List<? extends MediaEntity> events, List<? extends MediaEntity> participants,
            List<? extends MediaEntity> notifications, int mode, Object listener) throws AbortedException {
        store(deviceId, groups);
        store(deviceId, items);
        store(deviceId, events);
        store(deviceId, participants);
        store(deviceId, notifications);
    }

    public void updateItems(String deviceId, List<? extends MediaEntity> groups, List<? extends MediaEntity> items,
            List<? extends MediaEntity> events, List<? extends MediaEntity> participants,
            List<? extends MediaEntity> notifications, int mode, Object listener) throws AbortedException {
        insert(deviceId, groups, items, events, participants, notifications, mode, listener);
    }

    public void updateItem(MediaItem item) {
        store(null, java.util.Collections.singletonList(item));
    }

    /** Operations still to be written: none, the library writes at once. */
    public int getPendingOperationCount() {
        return 0;
    }

    /** Stores the changed items again, each on its own device. */
    public void updateItems(List<MediaItem> items, Object listener) {
        store(null, items);
    }

    /** Stores the entities, then tells the action. */
    public void save(List<? extends MediaEntity> entities, ReleaseAction action) {
        store(null, entities);
        if (action != null) {
            action.mediaLibraryDidSave(this, null);
        }
    }

    /** Stores the entities on the device (those without a device get it). */
    public void save(List<? extends MediaEntity> entities, String deviceId, int mode, int options, int priority,
            Object listener) throws AbortedException {
        store(deviceId, entities);
    }

    /** The device's items become the given ones: its other items are removed. */
    public void updateDeviceItems(String deviceId, List<MediaItem> items, List<? extends MediaEntity> groups,
            List<? extends MediaEntity> participants, int mode, Object listener) throws AbortedException {
        synchronized (this) {
            GroupQuery query = new GroupQuery(0);
            query.addKey(new EntityKey(deviceId, MediaEntity.PROPERTY_DEVICE_ID, EntityKey.EQUALS));
            List<MediaItem> gone = new ArrayList<>();
            for (MediaItem stored : queryItems(query)) {
                if (!items.contains(stored)) {
                    gone.add(stored);
                }
            }
            delete(gone);
        }
        store(deviceId, items);
        store(deviceId, groups);
        store(deviceId, participants);
    }

    public synchronized void delete(List<? extends MediaEntity> list) {
        for (MediaEntity entity : list) {
            if (entity.getObjectID() != 0) {
                database.deleteEntity(entity);
                entity.setObjectID(0);
            }
        }
    }

    public void deleteItems(List<MediaItem> items) {
        delete(items);
    }

    public synchronized void deleteEntities(GroupQuery query) {
        database.deleteEntities(query);
    }

    /**
     * Writes each entity to its row (a new entity replaces the row of the same device and
     * persistent id) and keeps it as the object that row reads back as.
     */
    private synchronized void store(String deviceId, List<? extends MediaEntity> list) {
        if (list == null) {
            return;
        }
        for (MediaEntity entity : list) {
            if (entity.getDeviceID() == null) {
                entity.setDeviceID(deviceId);
            }
            entity.prepareForSave();
            if (entity.getObjectID() == 0 || database.updateEntity(entity) == 0) {
                entity.setObjectID(database.insert(entity, false));
            }
            database.evictEntity(entity);
        }
    }

    /** On low memory the items kept in memory are dropped; they are read again from their rows. */
    public void trimMemory(int level) {
        database.dumpStorageForQueryType(0);
    }
}
