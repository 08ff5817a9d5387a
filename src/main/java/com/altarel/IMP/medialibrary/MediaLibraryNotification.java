/*
 * Wraps a changed-entity list in a notification posted on the shared EventBus, so observers can
 * ask which entities changed and whether a given device is affected. The caller's userInfo goes
 * along with the post; the source argument is not used.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

import com.altarel.IMP.device.Device;

import common.EventBus;

/**
 * Tells the library's observers which entities changed: posted as
 * "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" with itself as the sender.
 */
public class MediaLibraryNotification<T extends MediaEntity> {

    private final List<? extends MediaEntity> entities;

    private MediaLibraryNotification(List<? extends MediaEntity> entities) {
        // Copies the caller's list, so later changes to that list do not alter what observers see.
        this.entities = new ArrayList<>(entities);
    }

    public static void post(List<? extends MediaEntity> entities, Object source, Object userInfo) {
        EventBus.getInstance().post("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE", userInfo,
                new MediaLibraryNotification(entities));
    }

    public List<? extends MediaEntity> getEntities() {
        return entities;
    }

    /** Whether any changed entity is on the device. */
    public boolean concernsDevice(Device device) {
        if (device == null) {
            return false;
        }
        for (MediaEntity entity : entities) {
            // Matches by the same Device object or by an equal device id string, so entities that
            // only carry the id still count.
            if (entity.getDevice() == device || device.getDeviceId().equals(entity.getDeviceID())) {
                return true;
            }
        }
        return false;
    }
}
