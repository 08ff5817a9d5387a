package com.altarel.IMP.medialibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The library of the media items, groups and participants the story screens work on, kept in
 * memory while it is open. Entities are stored by device and persistent id: storing one again
 * replaces it. Opened by init (counted) and closed by the matching release.
 */
public class MediaLibrary {

    private static int refCount;
    private static MediaLibrary instance;

    private final List<MediaEntity> entities = new ArrayList<>();

    private MediaLibrary() {
    }

    public static synchronized void init(Context context) {
        if (refCount == 0) {
            instance = new MediaLibrary();
        }
        refCount++;
    }

    public static synchronized void release() {
        refCount--;
        if (refCount <= 0) {
            refCount = 0;
            instance = null;
        }
    }

    /** Null before init and after the last release. */
    public static synchronized MediaLibrary getInstance() {
        return instance;
    }

    public synchronized List<MediaEntity> query(GroupQuery query) {
        List<MediaEntity> result = new ArrayList<>();
        for (MediaEntity entity : entities) {
            if (query.matches(entity)) {
                result.add(entity);
            }
        }
        return query.select(result);
    }

    public synchronized List<MediaItem> queryItems(GroupQuery query) {
        List<MediaItem> result = new ArrayList<>();
        for (MediaEntity entity : entities) {
            if (entity instanceof MediaItem && query.matches(entity)) {
                result.add((MediaItem) entity);
            }
        }
        return query.select(result);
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

    /** The device's items become the given ones: its other items are removed. */
    public void updateDeviceItems(String deviceId, List<MediaItem> items, List<? extends MediaEntity> groups,
            List<? extends MediaEntity> participants, int mode, Object listener) throws AbortedException {
        synchronized (this) {
            for (Iterator<MediaEntity> it = entities.iterator(); it.hasNext(); ) {
                MediaEntity entity = it.next();
                if (entity instanceof MediaItem && deviceId.equals(entity.getDeviceID()) && !items.contains(entity)) {
                    it.remove();
                }
            }
        }
        store(deviceId, items);
        store(deviceId, groups);
        store(deviceId, participants);
    }

    public synchronized void delete(List<? extends MediaEntity> list) {
        for (MediaEntity entity : list) {
            int index = indexOf(entity);
            if (index >= 0) {
                entities.remove(index);
            }
        }
    }

    public void deleteItems(List<MediaItem> items) {
        delete(items);
    }

    public synchronized void deleteEntities(GroupQuery query) {
        delete(query(query));
    }

    private synchronized void store(String deviceId, List<? extends MediaEntity> list) {
        if (list == null) {
            return;
        }
        for (MediaEntity entity : list) {
            if (entity.getDeviceID() == null) {
                entity.setDeviceID(deviceId);
            }
            entity.prepareForSave();
            int index = indexOf(entity);
            if (index >= 0) {
                entities.set(index, entity);
            } else {
                entities.add(entity);
            }
        }
    }

    private int indexOf(MediaEntity entity) {
        for (int i = 0; i < entities.size(); i++) {
            MediaEntity stored = entities.get(i);
            if (stored == entity || stored.getClass() == entity.getClass()
                    && same(stored.getDeviceID(), entity.getDeviceID())
                    && stored.getPersistentID() != null && stored.getPersistentID().equals(entity.getPersistentID())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
