package com.gallavio.util;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;

import java.util.List;

/**
 * Handles the items a share could not send because they exist only on the device: each one that
 * is not queued yet is queued for a manual upload, so a later share finds it on the server.
 */
public class MismatchHandler {

    private final Controller controller;

    public MismatchHandler(Controller controller) {
        this.controller = controller;
    }

    public void handle(List<Long> localItemIds, RefreshablePlugin plugin) {
        PendingUploadRepository uploads = controller.getUploadManager();
        for (Long itemId : localItemIds) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, plugin.getActiveTable());
            if (item == null || uploads.exists(itemId, plugin.getId())) {
                continue;
            }
            try {
                uploads.insert(PendingUploadFactory.createManual(item, plugin.getId(), false));
            } catch (ItemIsOversizeException e) {
                LogUtils.warn("MismatchHandler", "Item " + itemId + " is too large to upload");
            }
        }
    }
}
