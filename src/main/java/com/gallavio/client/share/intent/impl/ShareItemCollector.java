/*
 * Resolves item ids into ShareItems with content URIs for ItemsIntentProvider. Each id is looked
 * up in the account's active table. An existing local file is used directly. Otherwise pictures
 * are fetched with ItemPreviewDownloader and videos with ItemFetchTask into their media type's
 * storage directory. Any other type raises FullDownloadRequiredException. Items load one by one in
 * list order, and the first exception aborts the whole list. File paths become URIs through the
 * MediaSourceHandler.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.net.Uri;

import app.media.plugin.MediaTypePluginRegistry;

import app.mediametadata.MediaMetadataUtils;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemFetchTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.StringUtils;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.Optional;

import io.reactivex.schedulers.Schedulers;

public class ShareItemCollector {

    protected final List<Long> itemIds;
    protected final RefreshablePlugin account;
    protected final MediaSourceHandler uriFactory;

    /**
     * The Context parameter is not stored or used.
     */
    public ShareItemCollector(List<Long> itemIds, RefreshablePlugin account,
                              Context context, MediaSourceHandler uriFactory) {
        this.itemIds = itemIds;
        this.account = account;
        this.uriFactory = uriFactory;
    }

    /**
     * Tries the local path first and downloads only if that file is missing. If the download
     * yields no existing file, LocalContentNotReadyException is thrown.
     */
    private ShareItem loadItem(Long id) throws LocalContentNotReadyException, FullDownloadRequiredException {
        StorageRecord item = MediaMetadataUtils
                .getItemByKey(id, account.getActiveTable());
        String type = MediaMetadataUtils.getMediaTypeRaw(item);
        String localPath = getLocalPath(item);

        if (StringUtils.isNotEmpty(localPath) && new File(localPath).exists()) {
            return new ShareItem(toUri(localPath), type);
        }

        Optional<ItemDownloader> shareDownload = getFullDownloadItem(item);
        if (shareDownload.isPresent()) {

            // The download runs synchronously on the loading thread, the io scheduler when reached
            // through loadItemsAsync.
            String downloadPath = shareDownload.get().download();

            if (StringUtils.isNotEmpty(downloadPath) && new File(downloadPath).exists()) {
                return new ShareItem(toUri(downloadPath), type);
            }
        }

        throw new LocalContentNotReadyException();
    }

    private List<ShareItem> loadItems(List<Long> toShare) throws LocalContentNotReadyException, FullDownloadRequiredException {
        List<ShareItem> items = new ArrayList<>();
        for (Long item : toShare) {
            items.add(loadItem(item));
        }
        return items;
    }

    /**
     * mkdirs also creates missing parent directories; the same File is returned whether or not it
     * already existed.
     */
    private File ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Example: a name "my clip.mp4" in storage directory /data/Videos gives
     * "/data/Videos/my%20clip.mp4".
     */
    private String getItemPath(StorageRecord item) {
        // Path of the item inside its storage directory
        String itemFullName = new File(MediaTypePluginRegistry.getStorageDirectory(item).getAbsolutePath(),
                MediaMetadataUtils.getName(item)).getPath();
        // Spaces in the path are replaced by "%20"
        String itemPath = itemFullName.replaceAll(" ", "%20");
        return itemPath;
    }

    /**
     * Loading runs on the io scheduler. Exceptions thrown by loadItems reach the
     * subscriber as an error.
     */
    public Single<List<ShareItem>> loadItemsAsync() {
        // loadItems can be passed to map despite its checked exceptions because RxJava 2's
        // Function.apply declares throws Exception.
        return Single.just(itemIds)
                .subscribeOn(Schedulers.io())
                .map(this::loadItems);
    }

    /**
     * The exception carries the account name and the size of the whole id list, not just the
     * failing item. For example, five ids with one unsupported type report a count of 5.
     */
    protected Optional<ItemDownloader> getFullDownloadItem(StorageRecord item) throws FullDownloadRequiredException {
        switch (MediaMetadataUtils.getMediaTypeRaw(item)) {
            case "picture":
                return Optional.of(new ItemPreviewDownloader(item,
                        getSource().getItemsTable(),
                        getSource().getTempDir(),
                        getDirectory(item).getPath(),
                        getSource()));

            case "video":
                return Optional.of(new ItemFetchTask(item,
                        getSource().getItemsTable(),
                        getSource().getTempDir(),
                        getDirectory(item).getPath(),
                        getSource()));
            default:
                throw new FullDownloadRequiredException(account.getName(), itemIds.size());
        }
    }

    /**
     * For items pending and not local, pictures use the preview path and videos the computed
     * storage path. Other types get null, which sends loadItem into getFullDownloadItem, and that
     * throws for them. All other items use the item's own local path.
     */
    protected String getLocalPath(StorageRecord item) {
        String result;
        if (MediaMetadataUtils.isPendingNotLocal(item)) {
            switch (MediaMetadataUtils.getMediaTypeRaw(item)) {
                case "picture":
                    result = MediaMetadataUtils.getPreviewLocalPath(item);
                    break;
                case "video":
                    result = getItemPath(item);
                    break;
                default:
                    result = null;
                    break;
            }
        } else {
            result = MediaMetadataUtils.getItemLocalPath(item);
        }
        return result;
    }


    /**
     * Uses the storage directory of the plugin registered for the item's raw type and creates it
     * when missing, so downloads have a place to land.
     */
    protected File getDirectory(StorageRecord item) {
        return ensureDirectory(MediaTypePluginRegistry
                .findPlugin(MediaMetadataUtils.getMediaTypeRaw(item))
                .getStorageDir());
    }

    protected Uri toUri(String localPath) {
        return uriFactory.getUriForFile(new File(localPath));
    }


    /**
     * The cast throws ClassCastException if the account's sync source is not a
     * GallavioMediaSyncSource.
     */
    protected GallavioMediaSyncSource getSource() {
        return (GallavioMediaSyncSource) account.getSyncSource();
    }

}
