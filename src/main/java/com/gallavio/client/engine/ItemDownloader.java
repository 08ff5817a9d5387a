package com.gallavio.client.engine;

import app.platform.ServiceLocator;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.ImageDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common downloader. Tries first to download into temp directory from
 * getRemoteUrl. If that fails and metadata haven't been refreshed yet, tries to
 * refresh metadata and then try again downloading to temp directory. If that
 * works, moves temp file to target directory with getDownloadFileName.
 */
public abstract class ItemDownloader {

    protected final Table table;

    /**
     * Guards retryFetch so metadata is refreshed at most once per download() call, covering both a
     * missing url and a 400/403 response.
     */
    protected boolean metadataRefreshed = false;

    /**
     * Not final because refreshMetadata replaces it with the refresher's result, which
     * getRemoteUrl, getItemId and getItemName then read.
     */
    protected StorageRecord item;

    protected final String tempDir;
    protected final String targetDir;
    protected final ItemMetadataRefresher metadataRefresher;

    public ItemDownloader(final StorageRecord item,
                          final Table table,
                          final String tempDownloadsDir,
                          final String targetDir,
                          final ItemMetadataRefresher metadataRefresher) {
        this.item = item;
        this.table = table;
        this.tempDir = tempDownloadsDir;
        this.targetDir = targetDir;
        this.metadataRefresher = metadataRefresher;
    }

    /**
     * Remote url of the item to download. If null, the refresher will be used
     * to try to refresh metadata with retrieved informations
     */
    protected abstract String getRemoteUrl();

    /**
     * File name of the downloaded file when it will be moved to target
     * directory
     */
    protected abstract String getDownloadFileName();

    /**
     * File name of the unfinished download.
     */
    protected abstract String getPartialFileName();

    /** True if download supports resume */
    protected boolean supportsResume() {
        return true;
    }

    /**
     * If item record stores the local download path (e.g. thumbnail), its value
     * must be refreshed
     */
    protected abstract void onFileDownloaded(String downloadedFilePath);

    /**
     * @return Download to target directory or null if something fails
     */
    public String download() {
        Log.info(LOG_TAG, () -> downloadStartedMessage());
        if (!ensureDirectory(targetDir)) {
            Log.error(LOG_TAG, () -> targetDirMissingMessage());
            return null;
        }

        // Reset here so each download() call gets its own single refresh-and-retry, even when the
        // same instance is reused.
        metadataRefreshed = false;
        // Download to temp directory
        Folder2 tempFile = fetchFile();

        if (tempFile == null) {
            return null;
        }

        // File name comes first, directory second. For example, targetDir "/sd/pics" and name
        // "a.jpg" give "/sd/pics/a.jpg", and a trailing slash on the directory is not doubled.
        String downloadedPath = joinPath(getDownloadFileName(), targetDir);

        Folder2 downloadedFile = new Folder2(downloadedPath);

        // onFileDownloaded runs only after the move succeeded, so the record is updated only with
        // the path the file now has.
        if (moveFile(tempFile, downloadedFile)) {
            onFileDownloaded(downloadedFile.getAbsolutePath());
            return downloadedFile.getAbsolutePath();
        } else {
            return null;
        }

    }

    /**
     * Downloads remote file to temp directory. If it fails due to expired
     * metadata (403 or 400), try the refresher
     */
    protected Folder2 fetchFile() {

        Log.info(LOG_TAG, () -> tempDirDownloadMessage());

        // Checked on every attempt, because retryFetch re-enters this method after a metadata
        // refresh.
        if (!ensureDirectory(tempDir)) {
            Log.error(LOG_TAG, () -> tempDirMissingMessage());
            return null;
        }

        if (item == null) {
            Log.error(LOG_TAG, () -> itemNullMessage());
            return null;
        }

        String url = getRemoteUrl();

        // A missing url is handled like expired metadata. The item is refreshed once and the fetch
        // retried. If the refreshed item still has no url, the second pass returns null because
        // metadataRefreshed is already set.
        if (url == null) {
            Log.info(LOG_TAG, () -> previewUrlMissingMessage());
            return retryFetch();
        }

        OutputStream output = null;
        long alreadySaved = 0;

        try {
            // The partial file stays in tempDir across failed attempts, so a later call can resume
            // from its current length.
            Folder2 partialFile = buildItemPath(getPartialFileName(),
                    getItemId(), tempDir);

            // Append mode is used only when resuming. When resume is unsupported, alreadySaved
            // stays 0 and the whole file is downloaded.
            if (partialFile.exists() && supportsResume()) {
                alreadySaved = partialFile.length();
                output = partialFile.openOutputStream(true);
            } else {
                output = partialFile.openOutputStream(false);
            }

            ImageDownloader transferHandler = newTransferHandler();

            // An existing but empty partial file also takes this branch, so no resume request is
            // made from byte 0.
            if (alreadySaved == 0) {
                transferHandler.download(url,
                        output);
            } else {
                try {
                    Log.infoText(LOG_TAG, "Temporary file already exist, resuming download from byte " + alreadySaved);
                    transferHandler.resume(url, output, alreadySaved);

                } catch (ResumeException re) {
                    // The stream is closed before either recovery path, which reopens the partial
                    // file. The finally block closes it again and ignores any error.
                    try {
                        //Manage the resume error trying to re download the whole image/thumbnail
                        output.close();
                    } catch (IOException ioe) {
                    }

                    // A 400/403 on resume is treated like expired metadata, the same as the
                    // DownloadException case below. The retried fetch finds the partial file again
                    // and resumes from its length.
                    if (re.getHttpError() == 403 || re.getHttpError() == 400) {
                        Log.error(LOG_TAG, () -> resumeFailedMessage(re));
                        return retryFetch();
                    }
                    // Any other resume error falls back to downloading the whole file again into
                    // the partial file.
                    output = partialFile.openOutputStream();
                    transferHandler.download(url,
                            output);
                }
            }
            // The returned file still has the partial name. download() moves it to
            // getDownloadFileName in targetDir.
            return partialFile;
        } catch (DownloadException de) {
            // 403 (access forbidden) can be because metadata expired. Refresh
            // and try again
            if (de.getCode() == 403 || de.getCode() == 400) {
                Log.errorWithCause(LOG_TAG, () -> retryDownloadMessage(de), de);
                return retryFetch();
            } else {
                Log.errorWithCause(LOG_TAG, () -> downloadFailedMessage(), de);
            }
        } catch (IOException e) {
            Log.errorWithCause(LOG_TAG, () -> tempDownloadIoFailedMessage(), e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        }
        // Null tells download() to give up. The partial file is not deleted, so a later call can
        // resume it.
        return null;
    }

    /**
     * Returns transfer handler used by download. Mockable
     */
    protected ImageDownloader newTransferHandler() {
        // A new handler is created for each attempt. Override this to substitute the handler.
        return new ImageDownloader();
    }

    /**
     * Creates a directory if it doesn't exist.
     *
     * @param dirname
     * @return true if directory could be created or already exists. False on
     * failure.
     */
    protected boolean ensureDirectory(final String dirname) {
        try {
            Folder2 dir = new Folder2(dirname);
            // Only an IOException counts as failure. The directory is not checked again after
            // makeDirs.
            if (!dir.exists()) {
                dir.makeDirs();
            }
            return true;

        } catch (IOException e) {
            Log.errorWithCause(LOG_TAG, () -> createDirFailedMessage(dirname), e);
            return false;
        }
    }

    /**
     * Returns path by concatenating given folder and file name using standard
     * path name separator (/)
     */
    protected String joinPath(final String dstFileName,
                              final String dstDirName) {
        // Always joins with "/", not with Folder2.getSeparator().
        StringBuilder path = new StringBuilder(dstDirName);
        if (dstDirName != null && !dstDirName.endsWith("/")) {
            path.append("/");
        }
        return path.append(dstFileName).toString();
    }

    /**
     * Adds a '.' in prepend to the fileName passed in
     */
    protected String toDotFileName(final String fileName) {
        // The name must contain a separator. For example, "/sd/pics/a.jpg" becomes
        // "/sd/pics/.a.jpg" in the same directory.
        int lastIndexOfsep = fileName.lastIndexOf(Folder2.getSeparator());
        String fileDirPath = fileName.substring(0, lastIndexOfsep);
        String fileDotName = '.' + fileName.substring(lastIndexOfsep + 1);
        return fileDirPath + Folder2.getSeparator() + fileDotName;
    }

    protected Long getItemId() {
        // Assumes the record key is a Long.
        return (Long) item.getKey();
    }

    protected String getItemName() {
        return item.getStringAt(item.indexOf("name"));
    }

    /**
     * Returns the file with the given name inside the given directory
     */
    protected Folder2 buildItemPath(final String fileName,
                                    final Long itemId,
                                    String dir) {
        // Uses the same joining rule as joinPath: "/" is added only when dir lacks a trailing
        // slash.
        StringBuilder fullName = new StringBuilder(dir);
        if (!dir.endsWith("/")) {
            fullName.append("/");
        }
        fullName.append(fileName);
        Folder2 previewFile = new Folder2(fullName.toString());
        return previewFile;
    }

    /**
     * Tries to refresh metadata.
     */
    protected void refreshMetadata() {
        Log.info(LOG_TAG, () -> refreshingMetadataMessage());
        if (metadataRefresher != null) {
            // The returned record replaces item for every later read. updateDB is passed as false.
            item = metadataRefresher.refreshItem(item, false);
        } else {
            Log.error(LOG_TAG, () -> refresherMissingMessage());
        }
    }

    /**
     * Tries to refresh metadata and downloads to temp
     */
    protected Folder2 retryFetch() {
        // Try only once
        if (metadataRefreshed) {
            return null;
        }
        refreshMetadata();
        // Set before fetchFile so that the nested attempt returns null instead of refreshing
        // again.
        metadataRefreshed = true;
        return fetchFile();
    }

    /**
     * Tries to move from source location to destination location
     */
    protected boolean moveFile(final Folder2 source, final Folder2 destination) {
        Log.debug(LOG_TAG, () -> renameMessage(source, destination));
        try {
            //If source and destination are not on the same storage we try to copy source to destination
            //and then delete source
            if (!ServiceLocator.getFileSystemInfo().isSameStorage(source.getAbsolutePath(), destination.getAbsolutePath())) {
                return copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
            } else {
                if (source.exists()) {
                    if (destination.exists()) {
                        Log.info(LOG_TAG, () -> renameTargetExistsMessage(destination));
                    }
                    // If the rename fails on the same storage, the copy path is used instead.
                    if (source.renameTo(destination.getAbsolutePath())) {
                        return true;
                    } else {
                        Log.info(LOG_TAG, () -> renameFallbackMessage());
                        return copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
                    }
                } else {
                    Log.error(LOG_TAG, () -> renameMissingMessage());
                    return false;
                }
            }
        } catch (IOException e) {
            Log.errorWithCause(LOG_TAG, () -> renameTempFailedMessage(), e);
            return false;
        }
    }

    private boolean copyFile(final String fileNameSrc, final String fileNameDst) {
        try {
            Log.debug(LOG_TAG, () -> copyMessage(fileNameSrc, fileNameDst));
            // Copies into a dot-prefixed sibling first and renames it at the end, so a
            // half-written file never sits under the final name.
            String fileNameTmp = toDotFileName(fileNameDst);
            Folder2 src = new Folder2(fileNameSrc);
            Folder2 dst = new Folder2(fileNameTmp);

            try (InputStream in = src.openInputStream();
                 OutputStream out = dst.openOutputStream()) {

                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            if (!dst.renameTo(fileNameDst)) {
                return false;
            }
            // The source is deleted only after the data was written and the rename succeeded.
            src.delete();
            return true;
        } catch (Exception e) {
            Log.errorWithCause(LOG_TAG, () -> renameCopyFailedMessage(), e);
            return false;
        }
    }

    /**
     * Temp file name for unfinished downloads
     */
    protected String getTempFileName() {
        // For example, name "a.jpg" and id 42 give "a.jpg.42.part__".
        return getItemName() + "." + getItemId() + ".part__";
    }

    protected String getThumbnailFileName() {
        // For example, id 42 gives "thumb_preview_42_v12.jpg". The partial name differs only by
        // the ".part__" ending.
        return "thumb_preview_" + getItemId() + "_v12.jpg";
    }

    protected String getPartialThumbnailFileName() {
        return "thumb_preview_" + getItemId() + "_v12.part__";
    }

    // --------------------------------------------------------- Message codes
    private static final String LOG_TAG = "ItemDownloader";

    private static String downloadStartedMessage() {
        return "Downloading item";
    }

    private static String targetDirMissingMessage() {
        return "Target directory doesn't exist, giving up";
    }

    private String tempDirDownloadMessage() {
        return "Downloading item to temp directory: " + tempDir;
    }

    private static String tempDirMissingMessage() {
        return "Temp directory doesn't exist, giving up";
    }

    private static String itemNullMessage() {
        return "Item is null, returning null file adapter";
    }

    private static String previewUrlMissingMessage() {
        return "Item preview url is missing, refreshing metadata";
    }

    private static String downloadFailedMessage() {
        return "Failed to download item to temp directory";
    }

    private static String resumeFailedMessage(ResumeException re) {
        return "Failed to resume download due to " + re.getHttpError() + " error";
    }

    private static String retryDownloadMessage(DownloadException de) {
        return "Failed to download item to temp directory due to " + de.getCode() + " error. Refreshing metadata and the request will be retried";
    }

    private static String tempDownloadIoFailedMessage() {
        return "Failed to download item to temp directory";
    }

    private static String refresherMissingMessage() {
        return "Cannot refresh metadata, itemMetadataRefresher is null";
    }

    private static String createDirFailedMessage(final String dstDirName) {
        return "Failed to create directory: " + dstDirName;
    }

    private static String refreshingMetadataMessage() {
        return "Refreshing item metadata";
    }

    private static String renameMessage(final Folder2 f1, final Folder2 f2) {
        // Calls isSameStorage a second time, separately from the check in moveFile.
        return "Renaming "
                + f1.getAbsolutePath()
                + " to "
                + f2.getAbsolutePath()
                + " check if them belong to the same storage: "
                + ServiceLocator.getFileSystemInfo().isSameStorage(f1.getAbsolutePath(), f2.getAbsolutePath());
    }

    private static String renameMissingMessage() {
        return "Cannot rename missing file";
    }

    private static String renameTargetExistsMessage(final Folder2 f2) {
        return "Rename may fail as target file already exists " + f2.getName();
    }

    private static String renameFallbackMessage() {
        return "failed rename, we try to rename trough a copy";
    }

    private static String copyMessage(final String fileNameSrc, final String fileNameDst) {
        return "Copying " + fileNameSrc + " to " + fileNameDst;
    }

    private static String renameTempFailedMessage() {
        return "Failed to rename temp file";
    }

    private static String renameCopyFailedMessage() {
        return "Failed to rename file through copy";
    }
}
