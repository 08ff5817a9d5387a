package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

import common.EventBus;

/**
 * Tells the library's observers which entities changed: posted as
 * "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" with itself as the sender.
 */
public class MediaLibraryNotification {

    private final List<? extends MediaEntity> entities;

    private MediaLibraryNotification(List<? extends MediaEntity> entities) {
        this.entities = new ArrayList<>(entities);
    }

    public static void post(List<? extends MediaEntity> entities, Object source, Object userInfo) {
        EventBus.getInstance().post("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", userInfo,
                new MediaLibraryNotification(entities));
    }

    public List<? extends MediaEntity> getEntities() {
        return entities;
    }
}
