package com.gallavio.client.engine;

import mediametadata.ItemLookup;

import app.platform.ServiceLocator;
import app.platform.UrlParser;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.ImageDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import eventbus.GlobalEventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ItemDownloadTask downloads the actual item content of an item initially
 * known only as metadata.
 */
public class ItemDownloadTask extends ItemTask implements ImageDownloader.ProgressListener {

    /** Log tag for this task */
    private static final String TAG_LOG = "ItemDownloadTask";

    /** Reference to the remote url of the item **/
    protected String remoteUrl;
    
    /** Base directory (abs. path) where downloaded files should be stored */
    protected String baseDirectory;

    /** Complete path (abs path) of the downloaded item */
    protected String finalPath;

    /** Complete path (abs path) of the temp file */
    protected String tempPath;

    /** Code describing the reason of the error during the download */
    protected int errorCode;

    /** Downloader instance that should be used to get the file from remote */
    private ImageDownloader downloader;

    /**
     * Constructor used to create an instance to perform the download of an
     * item file. It is assumed the metadata for the item has already been
     * downloaded and obtain the following elements from it:
     * @param remoteUrl the url of the remote content
     * @param fileName name of the file that will be downloaded (can be
     *                 different from the original name of the remote item)
     * @param itemId the local id of the metadata item
     * @param baseDirectory Base directory (abs. path) where downloaded files should be stored
     * @param tempDirectory Base directory (abs. path) where the file should be saved
     *                      temporarily before being renamed with its final name
     * @param table the metadata table
     */
    public ItemDownloadTask(final String remoteUrl, final String fileName, Long itemId,
                            final String baseDirectory, final String tempDirectory,
                            final Table table) {
        super(itemId, table);
        this.remoteUrl = remoteUrl;
        this.baseDirectory = baseDirectory;

        // Both paths are fixed here, and the temp name uses itemId, which the super call has
        // already set.
        finalPath = buildFullName(fileName, baseDirectory);
        tempPath  = buildTempFileName(fileName, tempDirectory);
    }

    private String retryMessage() {
        return "Retrying download with refreshed metadata";
    }

    private String retryFailedMessage() {
        return "Cannot retry to download item";
    }

    private String errorCodeMessage() {
        return "Cannot download item with error code " + errorCode;
    }

    /**
     * Copy a file to another path and delete the original one
     * @param from is the path of the file to copy
     * @param to is the destination path (folder + file name)
     * @return true if everything is ok, false if there are problems
     */
    private boolean copyFile(String from, String to) {
        String tempTo;
        try {
            Log.debug(TAG_LOG, () -> copyingMessage(from, to));
            // The copy is written under a dot-prefixed name in the target directory and renamed
            // only after all bytes are written. For example, "/a/b/photo.jpg" becomes
            // "/a/b/.photo.jpg".
            tempTo = dotPrefixLastName(to);
            Folder2 toDir = new Folder2(from);
            Folder2 toAppFile = new Folder2(tempTo);
            try (InputStream ins = toDir.openInputStream();
                 OutputStream out = toAppFile.openOutputStream()) {
                byte[] buffer = new byte[1024];
                int readBytes;
                while ((readBytes = ins.read(buffer)) > 0) {
                    out.write(buffer, 0, readBytes);
                }
            }
            if (!toAppFile.renameTo(to)) {
                return false;
            }
            // The source is deleted only after the rename call. Any exception before that returns
            // false and leaves the source in place.
            toDir.delete();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> copyFailedMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * The result is always the base directory, one separator, then the last name segment. For
     * example, "/sdcard/Pics" and "a/img.jpg" give "/sdcard/Pics/img.jpg".
     */
    private String buildFullName(final String fileName, final String baseDirectory) {
        StringBuilder result = new StringBuilder(baseDirectory);
        Log.verbose(TAG_LOG, () -> fileFullNameMessage(fileName, baseDirectory));
        String slash = String.valueOf(Folder2.getSeparator());
        if (baseDirectory != null && !baseDirectory.endsWith(slash)) {
            result.append(slash);
        }
        result.append(lastNameSegment(fileName));
        return result.toString();
    }

    /**
     * Returns the last segment of the given name, so that the file is always
     * created directly inside the chosen directory.
     */
    private static String lastNameSegment(final String fileName) {
        if (fileName == null) {
            return null;
        }
        // Both '/' and the platform separator are considered, so "x\\y/z.jpg" and "x/y\\z.jpg"
        // both give "z.jpg". A name with neither separator is returned whole.
        int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(Folder2.getSeparator()));
        return fileName.substring(cut + 1);
    }

    private String dotPrefixLastName(final String tempPath) {
        // The path must contain Folder2.getSeparator(). Otherwise substring gets -1 and throws,
        // which copyFile turns into a false return.
        int last = tempPath.lastIndexOf(Folder2.getSeparator());
        String tempTo = tempPath.substring(0, last);
        tempTo += Folder2.getSeparator();
        tempTo += "." + tempPath.substring(last + 1);
        return tempTo;
    }

    /**
     * The itemId keeps partial files of different items with the same file name apart. For
     * example, "img.jpg" with id 42 gives "<tempDirectory>/img.jpg.42.part__". tempDirectory must
     * not be null.
     */
    private String buildTempFileName(final String fileName, final String tempDirectory) {
        StringBuilder result = new StringBuilder(tempDirectory);
        String slash = String.valueOf(Folder2.getSeparator());
        if (!tempDirectory.endsWith(slash)) {
            result.append(slash);
        }
        result.append(lastNameSegment(fileName))
                .append(".")
                .append(itemId)
                .append(".part__");
        return result.toString();
    }

    private String startMessage() {
        return "Start downloading component for id " + itemId;
    }

    private String baseDirErrorMessage() {
        return "Problem in checking or creating base directory " + baseDirectory;
    }

    private String metadataMissingMessage() {
        return "Cannot open metadata table, item not found " + itemId;
    }

    private String tempFileErrorMessage() {
        return "Failed handle temp file: " + tempPath;
    }

    private static String fileFullNameMessage(final String fileName, final String baseDirectory) {
        return "get file full name from " + fileName + " directory: " + baseDirectory;
    }

    private String renameFailedMessage(final String tempPath) {
        return "Failed rename file: " + tempPath + " to final" + finalPath;
    }

    private static String sizeMismatchMessage(final long tempFileSize, final long serverSize) {
        return "Downloaded failed. File size is wrong: tempFileSize=" + tempFileSize +
                " expectedFileSize=" + serverSize;
    }

    private String renamingMessage(final String tempPath) {
        return "Renaming " + tempPath + " to " + finalPath +
                " check if them belong to the same storage: " +
                ServiceLocator.getFileSystemInfo().isSameStorage(tempPath, finalPath);
    }

    private String renameExistsMessage() {
        return "Rename may fail as target file already exists " + finalPath;
    }

    private static String copyingMessage(final String from, final String to) {
        return "Copying " + from + " to " + to;
    }

    private String metadataUpdateFailedMessage() {
        return "Cannot update metadata table, this item has failed and cannot be resumed";
    }

    private static String cancellingMessage() {
        return "Cancelling current download task";
    }

    private static String storageLimitStopMessage() {
        return "Download has to be stopped because of local storage limit";
    }

    private static String storageLimitContinueMessage() {
        return "Download attempt continues notwithstanding local storage limit";
    }

    private static String notGallavioMessage() {
        return "This is not a gallavio media sync source";
    }

    private static String cancelledMessage() {
        return "Download got cancelled";
    }

    private static String unableToOpenStreamMessage() {
        return "Unable to open stream on device";
    }

    private static String alreadyDownloadedMessage() {
        return "File content already downloaded";
    }

    private static String cancelledDuringDownloadMessage() {
        return "Download got cancelled";
    }

    private static String downloadFailedMessage() {
        return "Download failed";
    }

    private static String cancelledTaskMessage() {
        return "Download got cancelled";
    }

    private static String missingMarkerMessage() {
        return "Special marker \"___MISSING___\" was found";
    }

    private static String gallavioMediaMessage() {
        return "This is a Gallavio media sync source";
    }

    private static String completedMessage() {
        return "downloadCompleted";
    }

    private static String missingFileMessage() {
        return "Cannot rename missing file";
    }

    private static String renameViaCopyMessage() {
        return "failed rename, we try to rename trough a copy";
    }

    private static String copyFailedMessage() {
        return "Failed to rename file through copy";
    }


    /**
     * Tells whether the download has to stop when the local storage limit is reached.
     */
    protected boolean shouldStopOnStorageLimit() {
        return true;
    }

    /**
     * Creates a message to be posted to the event bus.
     * @param type the message type
     * @return the message
     */
    protected DownloadTaskMessage createMessage(int type) {
        return new DownloadTaskMessage(type, this);
    }

    /**
     * Posts error when the download job cannot be completed.
     */
    public void reportError() {
        DownloadTaskMessage m = createMessage(3);
        m.setLocalId(itemId);
        m.setFullName(finalPath);
        // errorCode goes out as is, so a report made before execute ends carries an intermediate
        // code.
        m.setResultCode(errorCode);
        m.setSyncItem(syncSource);
        GlobalEventBus.post(m);
    }

    /**
     * Posts a progress message to the event bus.
     */
    public void reportProgress() {
        DownloadTaskMessage m = createMessage(1);
        m.setLocalId(itemId);
        m.setFullName(finalPath);
        m.setSyncItem(syncSource);
        GlobalEventBus.post(m);
    }

    /**
     * Refreshes the {@link #remoteUrl} field from the metadata resolved by the sync source.
     * <p>
     * If the sync source cannot resolve items, nothing is done and false is returned.
     */
    protected boolean refreshRemoteUrl() {
        if (syncSource instanceof ItemMetadataRefresher) {
            ItemMetadataRefresher client = (ItemMetadataRefresher) syncSource;
            // The URL is replaced with whatever the resolver returns, and true means only that a
            // resolver was asked. The URL may still be unusable.
            remoteUrl = client.resolveItem(ItemLookup.getItemByKey(itemId, table))
                    .getStringValue(table.getColumnIndex("item_remote_url"));
            return true;
        }
        return false;
    }

    protected void refreshUrlIfBlank() {
        // The result of the refresh is ignored here. If the URL stays blank, the download attempt
        // itself fails.
        if (StringUtils.isBlank(remoteUrl)) {
            refreshRemoteUrl();
        }
    }

    /**
     * Move a file from a temporal directory to its final destination. When
     * permitted the file is just renamed, otherwise we try to move it through a copy.
     * @param tempPath
     */
    boolean moveTempFile(final String tempPath) throws IOException {
        Log.debug(TAG_LOG, () -> renamingMessage(tempPath));

        // Files on different storages are moved through a copy
        if (!ServiceLocator.getFileSystemInfo().isSameStorage(tempPath, finalPath)) {
            return copyFile(tempPath, finalPath);
        } else {
            // both files on the same storage
            Folder2 toMF = new Folder2(tempPath);
            if (!toMF.exists()) {
                Log.warn(TAG_LOG, () -> missingFileMessage());
                return false;
            }
            Folder2 toDir = new Folder2(finalPath);
            // An existing target is only logged. The rename is still attempted, and if it fails
            // the file is copied over it.
            if (toDir.exists()) {
                Log.info(TAG_LOG, () -> renameExistsMessage());
            }

            // If the rename fails, the file is copied instead.
            if (toMF.renameTo(finalPath)) {
                return true;
            } else {
                Log.info(TAG_LOG, () -> renameViaCopyMessage());
                return copyFile(tempPath, finalPath);
            }
        }
    }

    /**
     * Download the actual item content.
     */
    public void execute() {
        // 1000 is the default failure code. It is replaced only by success (-1) or by a more
        // specific code from performDownload, and canRun uses -1 to keep a finished task from
        // running again.
        errorCode = 1000;
        // try to get an actual URL, in case this is needed
        refreshUrlIfBlank();
        try {
            if (!performDownload()) {
                return;
            }
        } catch (Exception e) {
            Log.warn(TAG_LOG, () -> errorCodeMessage());
            boolean retried = false;
            // if we got a stale URL from the metadata, try to resolve it with a single retry
            if (errorCode == 1007) {
                try {
                    // Only one retry is made. A false return, or any throwable from the retry,
                    // keeps errorCode at the value the retry left and skips the success code.
                    if (refreshRemoteUrl()) {
                        Log.debug(TAG_LOG, () -> retryMessage());
                        retried = performDownload();
                    }
                } catch (Throwable ee) {
                    Log.error(TAG_LOG, () -> retryFailedMessage(), ee);
                }
            }
            if (!retried) {
                return;
            }
        }
        // This is reached only when the first attempt, or the single retry, has downloaded and
        // committed the item.
        errorCode = -1;
    }

    /**
     * Update the metadata table for the item just downloaded.
     * @param item
     * @param finalPath the absolute path
     * @param uri the uri
     */
    protected void updateMetadata(StorageRecord item, String finalPath, String uri) {
        try {
            table.open();
            StorageRecord updatedItem = table.newRecordWithKey(itemId);
            String owner = item.hasField("owner") ? item.getString(item.getColumnIndex("owner")) : null;
            // Without a uri, the local path is recorded only for items with no foreign origin,
            // Dropbox items, or items with an owner. Other items keep their stored path.
            if (uri == null
                    && (ItemLookup.hasNoForeignOrigin(item) || ItemLookup.isDropboxItem(item) || owner != null)) {
                // now this is just the local (file://) path
                updatedItem.setString(table.getColumnIndex("item_path"), "file://" + finalPath);
                updatedItem.setString(table.getColumnIndex("native_folder_name"),
                        new File(finalPath).getParentFile().getName());
            }

            if (uri != null) {
                updatedItem.setString(table.getColumnIndex("item_uri"), uri);
                updatedItem.setString(table.getColumnIndex("item_path"), "file://" + finalPath);
                updatedItem.setString(table.getColumnIndex("native_folder_name"), new File(finalPath).getParentFile().getName());
            }

            // mark this item as clean
            updatedItem.setLong(table.getColumnIndex("item_remote_dirty"), 0L);

            // This is filled only when the stored value is blank, so an existing value is never
            // overwritten.
            if (StringUtils.isBlank(item.getString(item.getColumnIndex("mime")))) {
                UrlParser p = ServiceLocator.getUrlParser();
                // derive the mime type from the final path
                String mimeType = p.getMimeType(p.getHostPathExtension(this.finalPath));
                updatedItem.setString(updatedItem.getColumnIndex("mime"), mimeType);
            }

            table.update(updatedItem);

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> metadataUpdateFailedMessage(), e);
            // Any failure here, including a failure to open the table, becomes a SyncException
            // with code 400.
            throw new SyncException(400,
                    "Cannot download remote item (metadata update failure)");
        }
    }

    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        // cancel takes the same lock as downloader creation, so a downloader that is already
        // assigned is cancelled. The early return above keeps repeated calls from cancelling it
        // again.
        synchronized (lock) {
            Log.debug(TAG_LOG, () -> cancellingMessage());
            if (downloader != null) {
                downloader.cancel();
            }
        }
    }

    protected ImageDownloader createDownloader() {
        return new ImageDownloader();
    }

    /**
     * Executes the download, with some basic lifecycle of the instruments and streams.
     * @return true if the item was downloaded and committed, false otherwise.
     * @throws Exception if anything goes wrong. {@link #execute()} retries once when the
     *         remote url turned out to be unusable.
     */
    protected boolean performDownload() throws Exception {
        Folder2 zuneFile = null;
        Folder2 tempFile = null;
        OutputStream out = null;
        if (cancelled) {
            // Every exit of this method either sets errorCode or leaves the value set by execute,
            // and execute treats only 1007 as a reason to retry.
            Log.info(TAG_LOG, () -> cancelledTaskMessage());
            errorCode = 1004;
            return false;
        }

        // this signals that the item has been removed locally afterwards
        if ("___MISSING___".equals(remoteUrl)) {
            Log.debug(TAG_LOG, () -> missingMarkerMessage());
            errorCode = 1007;
            throw new DownloadException("Remote URL must be restored after local removal", 0L,
                    403); // just use a specific "Forbidden" code
        }

        Log.info(TAG_LOG, () -> startMessage());

        // Create the target directory if needed
        try {
            Folder2 targetDir = new Folder2(baseDirectory);
            if (!targetDir.exists()) {
                targetDir.makeDirs();
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, () -> baseDirErrorMessage(), ioe);
            errorCode = 1000;
            throw new DownloadException("Failed to create base directory", 0L, 0);
        }

        try {
            // Size of file as specified in the metadata (if item not local)
            long size = -1;
            StorageRecord item = ItemLookup.getItemByKey(itemId, table);

            // The metadata item may have been removed in the meantime
            if (item == null) {
                Log.warn(TAG_LOG, () -> metadataMissingMessage());
                // This SyncException is not a DownloadException, so it bypasses the code mapping
                // below and leaves errorCode unchanged.
                throw new SyncException(400,
                        "Cannot download remote item (metadata access failure)");
            }

            if (syncSource instanceof GallavioMediaSyncSource) {
                Log.debug(TAG_LOG, () -> gallavioMediaMessage());
                GallavioMediaSyncSource source = (GallavioMediaSyncSource) syncSource;
                // High level checks on storage
                int sizePos = item.getColumnIndex("size");
                size = item.getLong(sizePos);

                if (Log.isEnabled(2)) {
                    Log.print(TAG_LOG, "Expected (or assumed) file size: " + size);
                }

                try {
                    source.checkStorageSpace(size, baseDirectory);
                } catch (StorageLimitException sle) {
                    // 1008 is recorded even when the download goes on. A later successful run of
                    // execute still replaces it with -1.
                    errorCode = 1008;
                    if (shouldStopOnStorageLimit()) {
                        Log.debug(TAG_LOG, () -> storageLimitStopMessage());
                        return false;
                    } else {
                        Log.debug(TAG_LOG, () -> storageLimitContinueMessage());
                    }
                }
            } else {
                Log.debug(TAG_LOG, () -> notGallavioMessage());
            }

            tempFile = new Folder2(tempPath);
            
            zuneFile = tempFile; // just an alias to keep close track of it
            
            // We check if we already have downloaded something
            long downloadedBytes = 0;
            if (tempFile.exists()) {
                downloadedBytes = tempFile.length();
            }

            if (cancelled) {
                Log.info(TAG_LOG, () -> cancelledMessage());
                errorCode = 1004;
                return false;
            }

            synchronized(lock) {
                downloader = createDownloader();
            }
            downloader.setListener(this);

            try {
                // The temp file is opened for appending, so a resumed download writes after the
                // bytes already present in it.
                out = tempFile.openAppendStream(true);
            } catch (IOException e) {
                Log.error(TAG_LOG, () -> unableToOpenStreamMessage(), e);
                throw new DownloadException("Unable to open stream on device", 0L,
                        2);
            }

            // 1. check if the download is already complete
            if (downloadedBytes == size) {
                Log.info(TAG_LOG, () -> alreadyDownloadedMessage());                
                
            } else if (downloadedBytes == 0) {
                // 2. Check if we start the download
                downloader.download(remoteUrl, out);
            } else {
                // 3. Resume the download
                try {
                    downloader.resume(remoteUrl, out, downloadedBytes);
                } catch (ResumeException re) {
                    try {
                        out.close();
                    } catch (IOException ioe) {/* swallow */ }
                    // A 403 on resume is rethrown with that code so it maps to 1007 and execute
                    // can retry with a refreshed URL. Any other resume failure restarts from byte
                    // 0.
                    if (re.getHttpError() == 403) {
                        throw new DownloadException("Cannot resume download because url is forbidden",
                                downloadedBytes, 403);
                    }
                    // we next try to restart the download from scratch...
                    out = tempFile.openOutputStream();
                    downloader.download(remoteUrl, out);
                }
            }

            tempFile.release();
            tempFile = null;

            // This catches a cancellation that arrived while the downloader was created or
            // running. The temp file is then kept for a later resume.
            if (cancelled) {
                Log.info(TAG_LOG, () -> cancelledDuringDownloadMessage());
                errorCode = 1004;
                return false;
            }

            // Returning false here gives no exception, so execute does not retry. A file larger
            // than the advertised size is accepted.
            if (isLocalSizeTooSmall(item)) { // can be overridden
                return false;
            }
            // update the metadata by processing the temp file. This could be overridden in
            // order to update item differently depending on some given condition.
            if (!commitDownload(item, tempPath)) {
                Log.warn(TAG_LOG, () -> tempFileErrorMessage());
                errorCode = 1009;
                // also clear the paths of the metadata item, as the local file is unusable
                ItemLookup.clearItemPaths(item, table);
                return false;
            }
            
            // zuneFile is re-pointed so the finally block releases the handle of the final file
            // instead of the temp one.
            zuneFile = tempFile = new Folder2(finalPath);
            
            notifyCompleted();
            return true;

        } catch (DownloadException de) {
        	Log.error(TAG_LOG, () -> downloadFailedMessage(), de);
            // map the download error codes to the task error codes
            switch (de.getCode()) {
                case 2:
                    errorCode = 1000;
                    break;
                case 1:
                    errorCode = 1004;
                    break;
                case 404:
                    errorCode = 1006;
                    break;
                case 400:
                case 403:
                    errorCode = 1007;
                    break;
                default:
                    errorCode = 1001;
                    break;
            }
            // The exception is rethrown so execute can check errorCode and decide whether to
            // retry.
            throw de;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (zuneFile != null) {
                try {
                    zuneFile.release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * this is an overridable <code>download-completed</code>callback
     */
    protected void notifyCompleted() {
        Log.verbose(TAG_LOG, () -> completedMessage());
    }

    /**
     * Hook for subclasses to perform specific operations on the local download (e.g. additional
     * deletions) or even omitting the plain metadata update depending on some condition.
     *
     * @param props the properties of the local item instance
     * @param tempPath denotes the local temp path to commit
     *
     * @return true if the file was moved and the metadata updated, false if the file
     *         could not be moved.
     */
    protected boolean commitDownload(StorageRecord props, final String tempPath) throws IOException {
        if (!moveTempFile(tempPath)) {
            Log.warn(TAG_LOG, () -> renameFailedMessage(tempPath));
            return false;
        }
        updateMetadata(props, finalPath, null);
        return true;
    }

    /**
     * Hook for subclasses that may need to specifically handle the case of a local file being
     * smaller than the expected/advertised one. This method is intended to be invoked in the
     * absence of media transmission errors.
     *
     * @param props The record properties as fetched from the metadata table
     *
     * @return true to signal an error occurred, false otherwise
     */
    protected boolean isLocalSizeTooSmall(StorageRecord props) {

        final File f = new File(tempPath);
        final long fileFootPrint = f.length();

        final long serverAdvertised = props.getLong(props.getColumnIndex("size"));
        if (fileFootPrint < serverAdvertised) {

            Log.warn(TAG_LOG, () -> sizeMismatchMessage(fileFootPrint, serverAdvertised));
            errorCode = 1000;
            return true;
        }

        return false;
    }

    @Override
    public void onBytesReceived(final long totalAmount) {
        // NOP
    }

    @Override
    public boolean isCompleted() {
        // A cancelled task reports itself as completed. A successful one signals this through
        // canRun instead.
        return cancelled;
    }

    @Override
    public boolean canRun() {
        return errorCode != -1;
    }
}
