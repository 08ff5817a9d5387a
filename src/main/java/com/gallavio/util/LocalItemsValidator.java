package com.gallavio.util;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;

import java.util.Vector;

/**
 * Finds the items that exist only on the device (not uploaded yet), which can't go into an
 * album on the server.
 */
public class LocalItemsValidator {

    public LocalItemsValidator(Controller controller) {
    }

    public boolean containsLocalItems(Vector<Long> itemIds, RefreshablePlugin plugin) {
        for (Long itemId : itemIds) {
            if (isLocalOnly(itemId, plugin)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the device-only items from the given vector. */
    public void removeLocalItems(Vector<Long> itemIds, RefreshablePlugin plugin) {
        itemIds.removeIf(itemId -> isLocalOnly(itemId, plugin));
    }

    private static boolean isLocalOnly(Long itemId, RefreshablePlugin plugin) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, plugin.getActiveTable());
        return item != null && MediaMetadataUtils.isLocalOnly(item);
    }
}
