/*
 * Checks the server-side validation status of uploaded media and writes the result back into the
 * plugin's active table. call() selects rows by their upload_content_status column, collects their
 * guids and sends them in one request to MediaQueryService; validateItem does the same for a
 * single id. Each returned status is mapped to a numeric code and stored on its row. After that, V
 * and A count as validated, F starts a transfer, and every other status starts a sync through a
 * new SyncTaskRunner. The result is true when at least one item came back validated.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import com.gallavio.client.engine.SyncTaskRunner;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.media.model.ItemValidationStatus;
import com.gallavio.media.sapi.MediaQueryService;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContentValidationTask implements Callable<Boolean> {

    /**
     * Supplies the active table used for lookups, queries and status writes, plus the table and
     * sync source handed to SyncTaskRunner.
     */
    private final RefreshablePlugin plugin;
    private final MediaQueryService mediaQueryService;
    private final PendingUploadRepository uploadRepository;
    private final SourceRegistry sourceRegistry;

    public ContentValidationTask(RefreshablePlugin plugin, MediaQueryService mediaQueryService, PendingUploadRepository uploadRepository, SourceRegistry sourceRegistry) {
        this.plugin = plugin;
        this.mediaQueryService = mediaQueryService;
        this.uploadRepository =uploadRepository;
        this.sourceRegistry = sourceRegistry;
    }

    /**
     * Reads the guid of each row and parses it as a long. A null cursor gives an empty list, and a
     * non-numeric guid throws NumberFormatException, which call() catches.
     */
    private List<Long> collectIds(RecordCursor cursor2) {
        List<Long> items = new ArrayList<>();
        while(cursor2 != null && cursor2.hasMoreElements()) {
            StorageRecord item = cursor2.nextElement();
            long guid = Long.parseLong(MediaMetadataUtils.getGuid(item));
            items.add(guid);
        }
        return items;
    }

    private static String computeFailureMessage() {
        return "Failed to compute items to validate";
    }


    /**
     * Maps a one-letter status to the stored code: for example "C" gives 6 and "F" gives 3, and an
     * empty status gives 2, like "U". Any other letter throws IllegalArgumentException, which in
     * call() ends the loop, so later items in the response are not applied.
     */
    private long statusToFlag(String status) {
        long localCode = 0;
        if (StringUtils.isEmpty(status)) {
            localCode = 2L;
        } else {
            if ("U".equals(status)) {
                localCode = 2L;
            } else if ("V".equals(status)) {
                localCode = 4L;
            } else if ("A".equals(status)) {
                localCode = 8L;
            } else if ("C".equals(status)) {
                localCode = 6L;
            } else if ("I".equals(status)) {
                localCode = 5L;
            } else if ("X".equals(status)) {
                localCode = 7L;
            } else if ("F".equals(status)) {
                localCode = 3L;
            } else {
                throw new IllegalArgumentException("Unknown status: " +status);
            }
        }
        return localCode;
    }

    /**
     * The new code is written to the row first. A failed write is only logged, so the validation
     * check and the transfer or sync dispatch still happen.
     */
    private boolean applyStatus(ItemValidationStatus item) {
        boolean validated =  false;
        long localCode = statusToFlag(item.getStatus());
        Table mediaFiles = plugin.getActiveTable();
        // The row key is found from the server id in the active table, and that key is what the
        // status write and the runner receive.
        Long itemId = (Long) MediaMetadataUtils.findItemById(item.getId(), mediaFiles).getKey();
        Table table = plugin.getTable();
        SyncSource syncSource = plugin.getSyncSource();
        updateContentStatus(itemId, localCode);
        if("V".equals(item.getStatus()) || "A".equals(item.getStatus())) {
            validated = true;
        } else {
            SyncTaskRunner syncTaskRunner = new SyncTaskRunner();
            if("F".equals(item.getStatus())) {
                syncTaskRunner.startTransfer(itemId, mediaFiles, table, syncSource, uploadRepository, sourceRegistry);
            } else{
                syncTaskRunner.runSync(itemId, localCode, mediaFiles, table, syncSource);
            }
        }
        return validated;
    }

    /**
     * Both conditions use the same column, with the values 4 and 8. If opening or selecting fails,
     * the error is logged and null is returned, which collectIds treats as no items.
     */
    private RecordCursor queryItemsToValidate(Table contentTable) {
        FilterCriteria filterCriteria = contentTable.newCriteria();
        filterCriteria.addCondition(contentTable.getColumnIndex("upload_content_status"), false, 0, 4L);
        filterCriteria.addCondition(contentTable.getColumnIndex("upload_content_status"), false, 0, 8L);

        RecordCursor cursor2 = null;
        try {
            contentTable.open();
            cursor2 = contentTable.select(filterCriteria);
        } catch (Exception e) {
            LogUtils.errorLazy("ContentValidation", ContentValidationTask::queryFailureMessage, e);
        }
        return cursor2;
    }

    private static String queryFailureMessage() {
        return "Cannot query items to validate";
    }

    /**
     * Builds a record from the key, sets only the status column and passes it to update. Failures
     * are logged and not rethrown.
     */
    private void updateContentStatus(Long guid, long localCode) {
        Table contentTable = plugin.getActiveTable();
        try {
            contentTable.open();
            StorageRecord item = contentTable.newRecordWithKey(guid);
            item.setLong(contentTable.getColumnIndex("upload_content_status"),localCode);
            contentTable.update(item);
        } catch (Exception e) {
            LogUtils.errorLazy("ContentValidation", ContentValidationTask::updateFailureMessage, e);
        }
    }

    private static String updateFailureMessage() {
        return "Cannot update item metadata";
    }

    @Override
    public Boolean call() throws Exception {
        Table contentTable = plugin.getActiveTable();
        RecordCursor cursor2 = null;
        boolean needSynch = false;
        try {
           cursor2 = queryItemsToValidate(contentTable);
           List<Long> items = collectIds(cursor2);
           // An empty selection returns false at once, and the finally block still closes the
           // cursor.
           if(items.size() != 0) {
               List<ItemValidationStatus> response = mediaQueryService.getValidationStatus(items);
               for (ItemValidationStatus item : response ) {
                   if(applyStatus(item)) {
                       needSynch = true;
                   }
               }
            } else {
               return false;
           }
        } catch (Exception e) {
            LogUtils.errorLazy("ContentValidation", ContentValidationTask::computeFailureMessage, e);
        } finally {
            if(cursor2 != null) {
                cursor2.close();
            }
        }
        return needSynch;
    }

    private static String itemFailureMessage() {
        return "Failed to compute item to validate";
    }

    /**
     * Asks for the status of one id and applies only the first entry of the response. Returns
     * false on an empty response or on any exception.
     */
    public boolean validateItem(Long id) {
        boolean validated = false;
        try {
            List<Long> items = new ArrayList<>();
            items.add(id);
            List<ItemValidationStatus> response = mediaQueryService.getValidationStatus(items);
                if (response.size() > 0) {
                    ItemValidationStatus item = response.get(0);
                    if(applyStatus(item)) {
                        validated = true;
                    }
                }
        } catch (Exception e) {
            LogUtils.errorLazy("ContentValidation", ContentValidationTask::itemFailureMessage, e);
        }
        return validated;
    }
}
