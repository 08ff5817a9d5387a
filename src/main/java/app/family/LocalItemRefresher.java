package app.family;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.RxUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mediametadata.ItemLookup;

/**
 * Uploads the selected local items of a selective upload screen: the local file of each item,
 * looked up in the table the screen lists (its presenter's), goes to the item handler's import,
 * forced when deferred is set, otherwise as a manual upload.
 */
public class LocalItemRefresher {
    private final Table table;
    private final LocalItemHandler itemHandler;

    public LocalItemRefresher(Table table, LocalItemHandler itemHandler) {
        this.table = table;
        this.itemHandler = itemHandler;
    }

    /**
     * Ids without a record or a local path are skipped. The import runs when subscribed here, and
     * its errors are only logged.
     */
    public void refreshItems(Collection<Long> itemIds, boolean deferred) {
        List<File> files = new ArrayList<>();
        for (Long itemId : itemIds) {
            StorageRecord record = ItemLookup.getItemByKey(itemId, table);
            String path = record == null ? null : ItemLookup.getLocalPath(record);
            if (path != null) {
                files.add(new File(path));
            }
        }
        LocalItemHandler.OperationType operation = deferred
                ? LocalItemHandler.OperationType.Forced
                : LocalItemHandler.OperationType.Manual;
        itemHandler.importFiles(files, operation, LocalItemHandler.getDefaultTransformer())
                .subscribe(results -> { }, RxUtils.LOG_ERROR);
    }
}
