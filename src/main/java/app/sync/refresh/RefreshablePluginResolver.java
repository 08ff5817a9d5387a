/*
 * Listens for changes to a source's metadata table and repairs or removes local items whose file
 * has disappeared. notifyTableReset selects rows by conditions on item_path (and item_uri on
 * Android Q and above) and passes each one through notifyTupleChanged. On Q and above the check
 * only tests whether the URI or file still exists; below Q a plugin chosen by the item's media
 * type is asked for a new path. When an item cannot be kept, items uploaded with a guid keep their
 * row with paths cleared, and all others are deleted from the table.
 */
package app.sync.refresh;

import android.net.Uri;
import android.os.Build;

import app.media.plugin.ItemPathProvider;
import app.media.plugin.MediaTypePluginRegistry;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Resolve the local path for an item whose local path has been invalidated.
 *
 */
public class RefreshablePluginResolver implements TableChangeListener {

    private RefreshablePlugin source;

    /**
     * Passed on unchanged to the path providers of media type plugins.
     */
    private Object context;
    private Controller controller;

    public RefreshablePluginResolver(RefreshablePlugin source, Controller controller, Object context) {
        this.source = source;
        this.controller = controller;
        this.context = context;
    }

    private String resolvePath(StorageRecord item) {
        ItemPathProvider itemPathProvider = findHandler(item);

        // A null result means the path could not be resolved, which the caller treats as grounds
        // to invalidate the item.
        return itemPathProvider != null ? itemPathProvider.resolvePath(item) : null;
    }

    private ItemPathProvider findHandler(StorageRecord item) {
        String mediaType = item.getString(item.getColumnIndex("media_type"));
        return getHandler(mediaType);
    }

    private ItemPathProvider getHandler(String itemMediaType) {
        // A provider is built on each lookup from the plugin registered for the given media type,
        // using this resolver's controller and context.
        return MediaTypePluginRegistry.findPlugin(itemMediaType).getPathProvider(controller, context);
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.source.TableChangeListener#notifyTupleChanged(com.gallavio.client.storage.StorageRecord, com.gallavio.client.storage.Table)
     */
    @Override
    public void notifyTupleChanged(StorageRecord item, Table table) {
        // Null input is ignored, as are items that are not local or are external, so only local
        // items this source manages are touched.
        if (item == null || table == null) {
            return;
        }

        if (!MediaMetadataUtils.isLocalItem(item)) {
            return;
        }

        if (MediaMetadataUtils.isExternal(item)) {
            return;
        }

        // On Q and above the URI is checked when present, otherwise the file path; resolvePath is
        // never tried in this branch and the method always returns here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String uriString = MediaMetadataUtils.getItemUri(item);
            if (StringUtils.isNotEmpty(uriString)) {
                if (!controller.getPlatform().exists(Uri.parse(uriString))) {
                    // Items uploaded with a guid keep their row with paths cleared instead of
                    // being deleted.
                    if (MediaMetadataUtils.isUploadedWithGuid(item)) {
                        MediaMetadataUtils.clearItemPaths(item, table);
                    } else {
                        MediaMetadataUtils.removeItemFromTable(item.getKey(), table);
                    }
                }
            } else {
                String oldPath = MediaMetadataUtils.getItemLocalPath(item);
                if (StringUtils.isNotEmpty(oldPath)) {
                    File file = new File(oldPath);
                    if (!file.exists()) {
                        if (MediaMetadataUtils.isUploadedWithGuid(item)) {
                            MediaMetadataUtils.clearItemPaths(item, table);
                        } else {
                            MediaMetadataUtils.removeItemFromTable(item.getKey(), table);
                        }
                    }
                }
            }
            return;
        }

        String oldPath = MediaMetadataUtils.getItemLocalPath(item);
        if (StringUtils.isNotEmpty(oldPath)) {
            File file = new File(oldPath);
            // An existing file means the stored path is still valid and the row is left alone.
            if (file.exists()) {
                return;
            }
        }

        // Also reached when the item has no stored path, in which case a resolved path is simply
        // filled in.
        String newPath = resolvePath(item);

        if (newPath != null) {
            if (!newPath.equals(oldPath)) {
                item.setString(item.getColumnIndex("item_path"), "file://" + newPath);
                item.setLong(item.getColumnIndex("item_remote_dirty"), 0L);

                MediaMetadataUtils.updateItem(item, table);
            }
        } else {
            // When resolution fails, only items that had a path are invalidated; items with
            // neither an old nor a new path stay untouched.
            if (StringUtils.isNotEmpty(oldPath)) {
                // Invalidate the item
                if (MediaMetadataUtils.isUploadedWithGuid(item)) {
                    MediaMetadataUtils.clearItemPaths(item, table);
                } else {
                    MediaMetadataUtils.removeItemFromTable(item.getKey(), table);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.source.TableChangeListener#notifyTableReset()
     */
    @Override
    public void notifyTableReset() {
        Table table = source.getMetadataTable();
        FilterCriteria criteria = table.newCriteria();
        RecordCursor items = null;
        try {

            // The table is opened before selecting and closed in the finally block, so each call
            // pairs one open with one close.
            table.open();
            criteria.addCondition(table.getColumnIndex("item_path"), false, 7, "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                criteria.addCondition(table.getColumnIndex("item_uri"), false, 7, "");
            }

            items = table.select(criteria);

            if (items != null) {
                while (items.hasMoreElements()) {
                    notifyTupleChanged(items.nextElement(),
                            source.getMetadataTable());
                }
            }
        } catch (Exception e) {
            // An exception on any item ends the loop, so the remaining rows are not checked until
            // the next reset.
            LogUtils.errorWithCause("RefreshablePluginContentResolver", "Error updating local deletes on " + source.getName(), e);
        } finally {
            if (items != null) {
                try {
                    // A failure closing the cursor is swallowed so that the table is still closed.
                    items.close();
                } catch (Exception e) {}
            }
            try {
                table.close();
            } catch (IOException ioe) {
            }
        }
    }
}
