package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DigitalLifeThumbnailsUpdater;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.ImageDownloader;
import com.gallavio.util.Dimension;
import com.gallavio.util.Folder2;
import com.gallavio.util.ImageUtils;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtils;
import com.gallavio.util.ThumbnailUrls;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;

import app.sync.refresh.RefreshablePlugin;

import sapi.ResponseParser;

import schedulers.AppSchedulers;

/**
 * ThumbnailProvider retrieves the remote url for the various thumbnails and
 * downloads them respecting the current db data and the media type.
 */
public class ThumbnailsProvider {

    private static final String TAG = "ThumbnailsProvider";
    private final SapiSyncTask syncClient;
    private final ItemTextFormatter localPathResolver;
    private final FeatureFlags networkStatus;
    /**
     * The preview and thumbnail sizes and the scale factor are copied once in the constructor, so
     * an existing instance does not see later configuration changes.
     */
    private final Dimension previewSize;
    private final Dimension thumbnailSize;
    private final double scaleFactor;

    /**
     * Utility constructor
     *
     * @param provider plugin providing the sync handler and the source
     * @param controller controller holds others params
     */
    public ThumbnailsProvider(RefreshablePlugin provider, Controller controller) {
        // The plugin's sync handler is used as the sapi client and its source resolves the local
        // download paths.
        this(provider.getSyncHandler(), provider.getSource(), controller);
    }

    /**
     * Returns a message for a particular guid.
     *
     * @param guid the guid of the item in  which processing failed.
     * @return a message for a particular guid.
     */
    private static String errorMessageForGuid(String guid) {
        return "Failed to retrieve remote url for item with guid " + guid;
    }

    /**
     * Tries a single download of the file, reporting whether it succeeded.
     *
     * @param itemRemoteUrl url to download
     * @param localPath local path where to put the downloaded file
     */
    private boolean tryDownload(String itemRemoteUrl, String localPath) {
        try {
            downloadFile(itemRemoteUrl, localPath);
            return true;
        } catch (Exception e) {
            Log.error(TAG, "Thumbnail download failed", e);
            return false;
        }
    }

    /**
     * Returns the second built url, which is the preview one. It returns null when the item has no
     * guid, the request fails or the response is empty.
     */
    private String getPreviewUrl(StorageRecord item) {
        String[] urls = fetchRemoteUrls(item);
        if (urls != null && urls.length > 0) {
            // the first url is the thumbnail one, the second is the preview one
            return urls[1];
        }
        return null;
    }

    private String getThumbnailUrl(StorageRecord item) {
        String[] urls = fetchRemoteUrls(item);
        if (urls != null && urls.length > 0) {
            // the first url is the thumbnail one, the second is the preview one
            return urls[0];
        }
        return null;
    }

    /**
     * Asks the server only for the "thumbnails" field of the item, identified by its guid and by
     * the label guid found for it. Any failure returns null instead of throwing.
     */
    private String[] fetchRemoteUrls(StorageRecord item) {
        String guid = null;

        try {
            if (item.isNull(item.columnIndex("guid"))) {
                return null;
            }

            guid = item.getString(item.columnIndex("guid"));

            JSONArray fields = new JSONArray();
            fields.put("thumbnails");

            String labelGuid = LabelUtils.findLabelGuid(item);
            SapiSyncTask.Result result = syncClient.request(guid, fields, labelGuid);
            // A response without a body is treated like no response at all.
            if (result != null && result.payload != null && result.payload.body != null) {
                ResponseParser parser = new ResponseParser(result.payload.body, result.payload.encoding);
                return ThumbnailUrls.build(parser.getBaseUrl(), previewSize, thumbnailSize, parser.getPrefix());
            }
            return null;
        } catch (Exception e) {
            // guid is reassigned above, so the lambda needs a final copy to capture. "<null>"
            // marks failures that happened before the guid was read.
            final String guidRef = guid == null ? "<null>" : guid;
            Log.errorLazy(TAG, () -> errorMessageForGuid(guidRef), e);
            return null;
        }
    }

    /**
     * Start asynchronous preview load operation.
     */
    private void startPreviewLoad(StorageRecord item, RefreshablePlugin context, boolean cachedOnly) {
        // cachedOnly (library views) selects the library table (getActiveTable); otherwise the
        // excluded-items table (getTable) is handed to the updater.
        Table dbHelper = cachedOnly ? context.getActiveTable() : context.getTable();
        new DigitalLifeThumbnailsUpdater(dbHelper, item, context, cachedOnly).processPreview();
    }

    /**
     * Start asynchronous thumbnail load operation.
     */
    private void startThumbnailLoad(StorageRecord item, RefreshablePlugin context, boolean cachedOnly) {
        Table dbHelper = cachedOnly ? context.getActiveTable() : context.getTable();
        new DigitalLifeThumbnailsUpdater(dbHelper, item, context, cachedOnly).processThumbnail();
    }

    private void updateLocalPath(StorageRecord item, String localPath, String pathColumn, Table dbHelper) {
        try {
            StorageRecord oldItem = dbHelper.newRecordWithKey(item.getKey());
            oldItem.set(item.columnIndex(pathColumn), "file://" + localPath);
            item.set(item.columnIndex(pathColumn), "file://" + localPath);
            try {
                // The table is opened only for this update and is closed in finally, even when
                // updateNotify throws.
                dbHelper.open();
                dbHelper.updateNotify(oldItem, false);
            } finally {
                dbHelper.close();
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed to update thumbnail local path", e);
        }
    }

    /**
     * Stores the local preview path in the given item and in the db.
     */
    private void updatePreviewPath(StorageRecord item, String localPath, Table dbHelper) {
        updateLocalPath(item, localPath, "preview_path", dbHelper);
    }

    /**
     * Downloads the preview for the item specified.
     * If the download succeeds the preview_path column is updated.
     */
    private void downloadPreview(StorageRecord item, RefreshablePlugin context) {
        // Nothing is downloaded when there is no plugin, the media type is not editable, the item
        // is local-only or there is no connection.
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPluginFor(item);
        if (plugin == null) {
            return;
        }

        if (!plugin.isEditable()) {
            return;
        }

        if (MediaMetadataUtils.isLocalOnly(item)) {
            // The item is local so there is no preview here
            return;
        }

        if (!networkStatus.isConnected()) {
            return;
        }

        // First get the remote url from the DB
        String previewRemoteUrl = getPreviewRemoteUrl(item);

        // If the remote url is not available (or the download fails with
        // error 404 - that means the url is expired for example - retrieve
        // the url from server again and try again the download.
        // We know there are no remote url
        if (StringUtils.isEmpty(previewRemoteUrl)) {
            previewRemoteUrl = getPreviewUrl(item);
        }

        // If there are no remote url in the db and we could not retrieve
        // the url from the server, we don't have anything else and we cannot
        // download the file
        if (StringUtils.isNotEmpty(previewRemoteUrl)) {
            Table dbHelper = context.getActiveTable();
            String downloadPath = localPathResolver.getPreviewPath(item);
            try {
                // Download the preview
                downloadFile(previewRemoteUrl, downloadPath);
                // Here the preview path is stored without checking that the downloaded file is
                // non-empty.
                updatePreviewPath(item, downloadPath, dbHelper);
            } catch (DownloadException de) {
                // It can happen that the HTTP call fails with error 404.
                if (de.getCode() == 403 || de.getCode() == 404 || de.getCode() == 400 || de.getCode() == 3) {
                    String downloadUrl = getPreviewUrl(item);
                    if (downloadUrl != null && tryDownload(downloadUrl, downloadPath)) {
                        updatePreviewPath(item, downloadPath, dbHelper);
                    }
                } else {
                    if (tryDownload(previewRemoteUrl, downloadPath)) {
                        updatePreviewPath(item, downloadPath, dbHelper);
                    }
                }
            } catch (IOException ioe) {
                // I/O errors are also retried once with the same url.
                if (tryDownload(previewRemoteUrl, downloadPath)) {
                    updatePreviewPath(item, downloadPath, dbHelper);
                }
            }
        }
    }

    /**
     * Downloads the thumbnail for the item specified.
     * At the end of the download the function checks if the file exists: if so
     * the thumbnail_path column is updated.
     */
    private void downloadThumbnail(StorageRecord item, RefreshablePlugin context) {
        if (MediaTypePluginRegistry.findPluginFor(item) == null) {
            return;
        }

        if (!MediaTypePluginRegistry.findPluginFor(item).isEditable()) {
            return;
        }

        if (MediaMetadataUtils.isLocalOnly(item)) {
            // The item is local so there is nothing to download
            return;
        }

        if (!networkStatus.isConnected()) {
            return;
        }

        Table dbHelper = context.getActiveTable();

        // First get the remote url from the DB
        String thumbRemoteUrl = getThumbnailRemoteUrl(item);

        // If the remote url is not available (or the download fails with
        // error 404 - that means the url is expired for example - retrieve
        // the url from server again and try again the download.
        // We know there are no remote url
        if (StringUtils.isEmpty(thumbRemoteUrl)) {
            thumbRemoteUrl = getThumbnailUrl(item);
        }

        // If there are no remote url in the db and we could not retrieve
        // the url from the server, we don't have anything else and we cannot
        // download the file
        if (StringUtils.isNotEmpty(thumbRemoteUrl)) {
            // the download path as computed from the item properties
            String downloadPath = localPathResolver.getThumbnailPath(item);
            try {
                // Download the thumbnail
                downloadFile(thumbRemoteUrl, downloadPath);
                File downloaded = new File(downloadPath);
                // If a download without errors leaves a missing or empty file, the same url gets
                // one more attempt before giving up.
                if (downloaded.exists() && downloaded.length() > 0) {
                    updateThumbnailPath(item, downloadPath, dbHelper);
                } else {
                    if (tryDownload(thumbRemoteUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                    }
                }
            } catch (DownloadException de) {
                // It can happen that the HTTP call fails with error 404.
                if (de.getCode() == 403 || de.getCode() == 404 || de.getCode() == 400 || de.getCode() == 3) {
                    String downloadUrl = getThumbnailUrl(item);
                    if (downloadUrl != null && tryDownload(downloadUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                    }
                } else {
                    if (tryDownload(thumbRemoteUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                    }
                }
            } catch (IOException ioe) {
                if (tryDownload(thumbRemoteUrl, downloadPath)) {
                    updateThumbnailPath(item, downloadPath, dbHelper);
                }
            }
        }
    }


    /**
     * Stores the local thumbnail path in the given item and in the db.
     */
    private void updateThumbnailPath(StorageRecord item, String localPath, Table dbHelper) {
        updateLocalPath(item, localPath, "thumbnail_path", dbHelper);
    }

    /**
     * The cache loader runs on the io scheduler; the downloader below runs on the computation
     * scheduler.
     */
    private Observable<ThumbnailInfo> cachedInfoObservable(StorageRecord item, RefreshablePlugin context, boolean cachedOnly) {
        return Observable.create(new ThumbnailCacheLoader(item, context, cachedOnly))
                .subscribeOn(AppSchedulers.io());
    }

    private Observable<ThumbnailInfo> downloadingInfoObservable(StorageRecord item, RefreshablePlugin context, Size size) {
        return Observable.create(new ThumbnailDownloader(item, context, size))
                .subscribeOn(AppSchedulers.computation());
    }

    /**
     * Downloads the file from the url provided to the cache.
     *
     * @param itemRemoteUrl the url of the thumbnail to download
     * @param localPath     the local path where to put the downloaded file
     */
    private void downloadFile(String itemRemoteUrl, String localPath) throws IOException, DownloadException {

        // An empty url or path makes this a silent no-op instead of an error.
        if (StringUtils.isEmpty(itemRemoteUrl) || StringUtils.isEmpty(localPath)) {
            // NOP.
            return;
        }

        // The download goes to a file of its own beside localPath and replaces localPath only when
        // complete, so a file already stored for the item (shown, or picked as the profile photo)
        // is never emptied by another download of it. A failed download leaves localPath as it was.
        Folder2 thumbnailFile = new Folder2(localPath);
        Folder2 partFile = new Folder2(File.createTempFile(thumbnailFile.getName(), ".part", thumbnailFile.getParentFile()).getPath());

        OutputStream thumbnailOutput = partFile.getOutputStream();
        try {
            ImageDownloader downloader = createDownloader();
            downloader.download(itemRemoteUrl, thumbnailOutput);
            thumbnailOutput.close();
            partFile.moveTo(localPath);
        } catch (IllegalArgumentException e) {
            // convert the IllegalArgumentException in a generic DownloadException
            throw new DownloadException("invaild url", 0, 3);
        } finally {
            // we always need to close this, we are talking about an OutpuStream
            // created by us.
            thumbnailOutput.close();
            partFile.delete();
        }
    }

    /**
     * Synchronously retrieve the thumbnail and preview paths from db.
     *
     * @param item    the item to retrieve the data for
     * @return the local thumbnail and preview paths
     */
    public static ThumbnailInfo getLocalThumbnailInfo(StorageRecord item) {
        try {
            if (item == null || !MediaTypePluginRegistry.findPluginFor(item).isEditable()) {
                return new ThumbnailInfo(null, null, false);
            }
            String thumbnailPath = MediaMetadataUtils.getThumbnailLocalPath(item);
            String previewPath = MediaMetadataUtils.getPreviewLocalPath(item);
            if (thumbnailPath != null && !thumbnailPath.startsWith("provider://") && !new Folder2(thumbnailPath).exists()) {
                // thumbnail file cannot be found
                thumbnailPath = null;
            }
            if (previewPath != null && !previewPath.startsWith("provider://") && !new Folder2(previewPath).exists()) {
                // preview file cannot be found
                previewPath = null;
            }
            return new ThumbnailInfo(thumbnailPath, previewPath, true);
        } catch (Exception e) {
            Log.error(TAG, "Failed to retrieve local thumbnail", e);
            return new ThumbnailInfo(null, null, false);
        }
    }

    private String getPreviewRemoteUrl(StorageRecord item) {
        return item.getOptionalString(item.columnIndex("preview_remote_url"));
    }

    private String getThumbnailRemoteUrl(StorageRecord item) {
        return item.getOptionalString(item.columnIndex("thumbnail_remote_url"));
    }

    /**
     * Checks whether the loaded image, multiplied by the scale factor, exceeds
     * the requested size in both dimensions.
     */
    private boolean isLargeEnough(Size size, Size imageSize) {
        boolean bigEnoughWidth  = ((imageSize.getWidth() * scaleFactor) > size.getWidth());
        boolean bigEnoughHeight = ((imageSize.getHeight() * scaleFactor) > size.getHeight());

        return bigEnoughWidth && bigEnoughHeight;
    }

    /**
     * Creates and configures new image downloader.
     *
     * @return new image downloader.
     */
    protected ImageDownloader createDownloader() {
        return new ImageDownloader();
    }

    /**
     * Boxed because it is the value produced by the callable in observeThumbnailsBySize.
     */
    private static Boolean isLocalItem(StorageRecord item) throws Exception {
        return MediaMetadataUtils.isLocalOnly(item);
    }

    /**
     * Local-only items go only through the cache loader; remote items go through the downloader.
     */
    private ObservableSource<ThumbnailInfo> chooseSource(StorageRecord item, RefreshablePlugin context, boolean cachedOnly, Size size, Boolean isLocalItem) throws Exception {
        return isLocalItem
                ? cachedInfoObservable(item, context, cachedOnly)              // Only local paths
                : downloadingInfoObservable(item, context, size);  // Try download
    }

    private static boolean hasAnyPath(ThumbnailInfo info) throws Exception {
        return (info.previewPath != null) || (info.thumbnailPath != null);
    }

    /**
     * Synchronous counterpart of downloadPreview that works on the caller's table. It returns the
     * local preview path on success and null when nothing was stored. Unlike downloadPreview, it
     * does not skip local-only items.
     */
    public String fetchPreview(StorageRecord item, Table dbHelper) {
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPluginFor(item);
        if (plugin == null) {
            return null;
        }
        if (!plugin.isEditable()) {
            return null;
        }
        if (!networkStatus.isConnected()) {
            return null;
        }
        // First get the remote url from the DB
        String previewRemoteUrl = getPreviewRemoteUrl(item);

        // If the remote url is not available (or the download fails with
        // error 404 - that means the url is expired for example - retrieve
        // the url from server again and try again the download.
        // We know there are no remote url
        if (StringUtils.isEmpty(previewRemoteUrl)) {
            previewRemoteUrl = getPreviewUrl(item);
        }

        // If there are no remote url in the db and we could not retrieve
        // the url from the server, we don't have anything else and we cannot
        // download the file
        if (StringUtils.isNotEmpty(previewRemoteUrl)) {
            String downloadPath = localPathResolver.getPreviewPath(item);
            try {
                // Download the preview
                downloadFile(previewRemoteUrl, downloadPath);
                File downloaded = new File(downloadPath);
                // The file must exist and be non-empty to count as downloaded; otherwise it gets
                // one retry with the same url.
                if (downloaded.exists() && downloaded.length() > 0) {
                    updatePreviewPath(item, downloadPath, dbHelper);
                    return downloadPath;
                } else {
                    if (tryDownload(previewRemoteUrl, downloadPath)) {
                        updatePreviewPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                }
            } catch (DownloadException de) {
                // It can happen that the HTTP call fails with error 404.
                if (de.getCode() == 403 || de.getCode() == 404 || de.getCode() == 400 || de.getCode() == 3) {
                    String downloadUrl = getPreviewUrl(item);
                    if (downloadUrl != null && tryDownload(downloadUrl, downloadPath)) {
                        updatePreviewPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                } else {
                    if (tryDownload(previewRemoteUrl, downloadPath)) {
                        updatePreviewPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                }
            } catch (IOException ioe) {
                if (tryDownload(previewRemoteUrl, downloadPath)) {
                    updatePreviewPath(item, downloadPath, dbHelper);
                    return downloadPath;
                }
            }
        }

        return null;
    }

    /**
     * Synchronous counterpart of downloadThumbnail that works on the caller's table; it does not
     * skip local-only items.
     */
    public String fetchThumbnail(StorageRecord item, Table dbHelper) {
        if (MediaTypePluginRegistry.findPluginFor(item) == null) {
            return null;
        }

        if (!MediaTypePluginRegistry.findPluginFor(item).isEditable()) {
            return null;
        }
        if (!networkStatus.isConnected()) {
            return null;
        }


        // First get the remote url from the DB
        String thumbnailRemoteUrl = getThumbnailRemoteUrl(item);

        // If the remote url is not available (or the download fails with
        // error 404 - that means the url is expired for example - retrieve
        // the url from server again and try again the download.
        // We know there are no remote url
        if (StringUtils.isEmpty(thumbnailRemoteUrl)) {
            thumbnailRemoteUrl = getThumbnailUrl(item);
        }

        // If there are no remote url in the db and we could not retrieve
        // the url from the server, we don't have anything else and we cannot
        // download the file
        if (StringUtils.isNotEmpty(thumbnailRemoteUrl)) {
            // the download path as computed from the item properties
            String downloadPath = localPathResolver.getThumbnailPath(item);
            try {
                // Download the thumbnail
                downloadFile(thumbnailRemoteUrl, downloadPath);
                File downloaded = new File(downloadPath);
                if (downloaded.exists() && downloaded.length() > 0) {
                    updateThumbnailPath(item, downloadPath, dbHelper);
                    return downloadPath;
                } else {
                    if (tryDownload(thumbnailRemoteUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                }
            } catch (DownloadException de) {
                // It can happen that the HTTP call fails with error 404.
                if (de.getCode() == 403 || de.getCode() == 404 || de.getCode() == 400 || de.getCode() == 3) {
                    String downloadUrl = getThumbnailUrl(item);
                    if (downloadUrl != null && tryDownload(downloadUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                } else {
                    if (tryDownload(thumbnailRemoteUrl, downloadPath)) {
                        updateThumbnailPath(item, downloadPath, dbHelper);
                        return downloadPath;
                    }
                }
            } catch (IOException ioe) {
                if (tryDownload(thumbnailRemoteUrl, downloadPath)) {
                    updateThumbnailPath(item, downloadPath, dbHelper);
                    return downloadPath;
                }
            }
        }

        return null;
    }

    /**
     * cachedOnly is true here, so for local items the cache loader works on the primary table.
     */
    public Observable<ThumbnailInfo> observeThumbnails(StorageRecord item, RefreshablePlugin context) {
        return observeThumbnailsOfType(item, context, true);
    }

    public Observable<ThumbnailInfo> observeThumbnailsForSize(StorageRecord item, RefreshablePlugin context, Size size) {
        return observeThumbnailsBySize(item, context, true, size);
    }

    public Observable<ThumbnailInfo> observeThumbnailsOfType(StorageRecord item, RefreshablePlugin context, boolean cachedOnly) {
        return observeThumbnailsBySize(item, context, cachedOnly, Size.DEFAULT);
    }

    public Observable<ThumbnailInfo> observeThumbnailsBySize(StorageRecord item, RefreshablePlugin context, boolean cachedOnly, Size size) {
        // Whether the item is local is decided at subscription time, not when the observable is
        // built. Infos without any path are dropped. distinctUntilChanged relies on
        // ThumbnailInfo.equals to suppress the identical infos that the loaders emit after each
        // step.
        return Observable.fromCallable(() -> isLocalItem(item))
                .flatMap(isLocalItem -> chooseSource(item, context, cachedOnly, size, isLocalItem))
                .filter(info -> hasAnyPath(info))
                .distinctUntilChanged();
    }

    /**
     * Constructs new thumbnails provider using the provided information
     */
    public ThumbnailsProvider(SapiSyncTask syncClient, ItemTextFormatter localPathResolver, Controller controller) {
        this(syncClient, localPathResolver, ServiceLocator.getFeatureFlags(), controller);
    }

    public ThumbnailsProvider(SapiSyncTask syncClient, ItemTextFormatter localPathResolver,
                              FeatureFlags networkStatus, Controller controller) {
        this.syncClient = syncClient;
        this.localPathResolver = localPathResolver;
        this.networkStatus = networkStatus;
        this.previewSize = controller.getUtils().getPreviewSize();
        this.thumbnailSize = controller.getUtils().getThumbnailSize();
        this.scaleFactor = controller.getConfiguration().getDisplayDensity();
    }

    /**
     * Local thumbnail and preview paths of an item. available is false when they could not be read
     * at all.
     */
    public static class ThumbnailInfo {

        public enum Kind {
            THUMBNAIL,
            PREVIEW,
        }

        public String thumbnailPath;
        public String previewPath;
        public boolean available;

        public ThumbnailInfo(String thumbnailPath, String previewPlath, boolean valid) {
            this.thumbnailPath = thumbnailPath;
            this.previewPath = previewPlath;
            this.available = valid;
        }

        /**
         * A null kind throws NullPointerException, as any switch on a null enum does.
         */
        public String getPath(Kind kind) {
            switch (kind) {
                case PREVIEW:
                    return previewPath;
                case THUMBNAIL:
                default:
                    return thumbnailPath;
            }
        }

        /**
         * The preview is preferred; an empty preview path counts as missing.
         */
        public String getDisplayPath() {
            if (hasPath(Kind.PREVIEW)) {
                return getPath(Kind.PREVIEW);
            }
            return getPath(Kind.THUMBNAIL);
        }

        public boolean hasPath(Kind kind) {
            return StringUtils.isNotEmpty(getPath(kind));
        }

        /**
         * Equality covers both paths and available, and observeThumbnailsBySize depends on that
         * for distinctUntilChanged. hashCode mixes the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || ThumbnailInfo.class != o.getClass()) return false;

            ThumbnailInfo that = (ThumbnailInfo) o;

            if (available != that.available) return false;
            if (thumbnailPath != null ? !thumbnailPath.equals(that.thumbnailPath) : that.thumbnailPath != null)
                return false;
            return previewPath != null ? previewPath.equals(that.previewPath) : that.previewPath == null;
        }

        @Override
        public int hashCode() {
            int result = (thumbnailPath != null ? thumbnailPath.hashCode() : 0);
            result = 31 * result + (previewPath != null ? previewPath.hashCode() : 0);
            result = 31 * result + (available ? 1 : 0);
            return result;
        }
    }

    /**
     * Emits the local info, then asks the updater for a thumbnail and then a preview, emitting
     * again after each step. It stops after the first emission where both paths are present, or
     * when the subscriber has disposed.
     */
    private class ThumbnailCacheLoader implements ObservableOnSubscribe<ThumbnailInfo> {
        private StorageRecord _item;
        private RefreshablePlugin _context;
        private boolean _cachedOnly;

        public ThumbnailCacheLoader(StorageRecord item, RefreshablePlugin context, boolean cachedOnly) {
            this._item = item;
            this._context = context;
            this._cachedOnly = cachedOnly;
        }

        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo description = getLocalThumbnailInfo(_item);
            emitter.onNext(description);

            // do we need to fetch more preview ?
            if (!isComplete(description) || emitter.isDisposed()) {
                emitter.onComplete();
                // reached complete state or cancelled
                return false;
            }
            // continue iterating
            return true;
        }

        /**
         * Returns true while at least one of the two paths is still missing, which keeps the
         * loader going.
         */
        private boolean isComplete(ThumbnailInfo description) {
            boolean hasThumbnail = StringUtils.isEmpty(description.thumbnailPath);
            boolean hasPreview = StringUtils.isEmpty(description.previewPath);
            return hasPreview || hasThumbnail;
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            // emitAndCheck already completes the emitter when it returns false, so returning right
            // away avoids a second onComplete.
            if (!emitAndCheck(emitter)) return;

            startThumbnailLoad(_item, _context, _cachedOnly);
            if (!emitAndCheck(emitter)) return;

            startPreviewLoad(_item, _context, _cachedOnly);
            if (!emitAndCheck(emitter)) return;

            emitter.onComplete();
        }
    }

    /**
     * Downloads a thumbnail, waits, then downloads a preview, emitting the local info after each
     * step. It stops as soon as there is a thumbnail large enough for _size or there is a preview.
     */
    private class ThumbnailDownloader implements ObservableOnSubscribe<ThumbnailInfo> {
        private StorageRecord _item;
        private RefreshablePlugin _context;
        private Size _size;

        public ThumbnailDownloader(StorageRecord item, RefreshablePlugin context, Size size) {
            this._item = item;
            this._context = context;
            this._size = size;
        }

        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo description = getLocalThumbnailInfo(_item);
            emitter.onNext(description);

            // do we need to fetch more preview ?
            if (!needsDownload(description) || emitter.isDisposed()) {
                emitter.onComplete();
                // got what we want or cancelled
                return false;
            }
            // continue downloads
            return true;
        }

        // A large enough thumbnail is enough, otherwise keep downloading until there is a preview
        private boolean needsDownload(ThumbnailInfo description) {
            // is the thumbnail big enough ?
            boolean bigEnough = StringUtils.isNotEmpty(description.thumbnailPath) && isLargeEnough(_size, ImageUtils.getImageSize(description.thumbnailPath));
            // ImageUtils.getImageSize is only called when a thumbnail path is present.
            if (bigEnough) {
                return false;
            }

            // do we have a preview ?
            boolean nopreview = StringUtils.isNotEmpty(description.previewPath);
            return !nopreview;
        }

        /**
         * Blocks the scheduler thread for one second between the thumbnail and the preview
         * download; an interrupt just ends the wait early.
         */
        private void pause() {
            try {
                Thread.sleep(1000);
            } catch (java.lang.InterruptedException ignored) {
                // do nothing
            }
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            // The first emission shows what is already on disk before any network access.
            if (!emitAndCheck(emitter)) return;

            downloadThumbnail(_item, _context);
            if (!emitAndCheck(emitter)) return;

            pause();
            downloadPreview(_item, _context);
            if (!emitAndCheck(emitter)) return;

            emitter.onComplete();
        }
    }

}
