/*
 * Turns a queued download record into a DownloadItem the transfer engine can run. It finds the
 * record's stored item in its source's active table, resolves a display name and remote URL, and
 * picks and creates the local target folder. The interrupt condition attached to each item comes
 * from TransferFactory and depends on the record's forced and pause-forced flags.
 */
package app.transfer.view;

import app.download.DownloadItem;
import app.download.PendingDownload;

import app.media.plugin.MediaTypePluginRegistry;

import app.mediametadata.MediaMetadataUtils;

import app.sync.refresh.RefreshablePlugin;

import app.transfer.ItemConverter;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemNameResolver;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtils;

import java.io.File;

public class DownloadItemMapper implements ItemConverter<DownloadItem, PendingDownload> {

    private final Controller controller;

    public DownloadItemMapper(Controller controller) {
        this.controller = controller;
    }

    @Override public DownloadItem map(PendingDownload pending) {
        RefreshablePlugin plugin = controller.getConnector().getSourceById(pending.getRefreshableId());

        Long itemId = pending.getItemId();

        Table table = plugin.getActiveTable();

        StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, table);
        // If the item is no longer in the active table, the result is null and no DownloadItem is
        // built.
        if (item == null) return null;

        String name = ItemNameResolver.resolveItemName(item);

        String remoteUrl = item.getString(item.getColumnIndex("item_remote_url"));

        // A non-empty forced directory on the record overrides the media type's default storage
        // folder. In both cases the path becomes null when the folder is missing and mkdirs fails,
        // or when the default folder itself is null.
        String forcedDirectory;
        if (StringUtils.isNotEmpty(pending.getForcedDirectory())) {
            forcedDirectory = ensureDownloadPath(new File(pending.getForcedDirectory()));
        } else {
            forcedDirectory = ensureDownloadPath(MediaTypePluginRegistry.getStorageDirectory(item));
        }

        String uri = plugin.getUri();

        return new DownloadItem(itemId, remoteUrl, name, forcedDirectory, uri, table, plugin,
                TransferFactory.downloadInterruptCondition(pending));
    }

    private String ensureDownloadPath(File downloadPath) {
        if (downloadPath != null && ensureDirectory(downloadPath)) {
            return downloadPath.getPath();
        } else {
            return null;
        }
    }

    /**
     * Returns true when something already exists at the path; otherwise it returns the result of
     * mkdirs, which also creates any missing parent folders.
     */
    private boolean ensureDirectory(File path) {
        if (!path.exists()) {
            return path.mkdirs();
        } else {
            return true;
        }
    }

}
