/*
 * Downloads an item into the device gallery and replaces the parent's commit step. On Android Q
 * and later, the temp file is copied into the MediaStore under a unique name, and the metadata
 * gets the content URI. On older versions, items that are not local get a path not yet taken on
 * disk before the parent commit moves the file there. After completion, the final path is passed
 * to the media scanner.
 */
package com.gallavio.client.engine;

import android.net.Uri;
import android.os.Build;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class ItemDownloadToGalleryTask extends ItemDownloadTask {

    protected final RefreshablePlugin source;

    public ItemDownloadToGalleryTask(final String remoteUrl,
                                     final String totalDownloadSize,
                                     final Long itemId,
                                     final String finalPath,
                                     final String tmpPath,
                                     final Table table,
                                     final RefreshablePlugin source) {
        super(remoteUrl, totalDownloadSize, itemId, finalPath, tmpPath, table);
        this.source = source;
        // The source must be non-null, because its sync source is read here and set on the task.
        setSyncSource(source.getSyncSource());
    }

    /**
     * Appends "-index" before the first dot of the file name until no file exists at that path,
     * always starting again from the original name. For example, if /g/a.b.jpg is taken, it tries
     * /g/a-0.b.jpg and then /g/a-1.b.jpg. A name with no dot gets the suffix at its end. finalPath
     * is updated on each try, so after an IOException the last path tried is returned.
     */
    private String makeUniqueName() {
        try {
            Folder2 finalFile = new Folder2(finalPath);
            String fileName = finalPath;
            int index = 0;
            while (finalFile.exists()) {
                Log.info(LOG_TAG, () -> galleryNameExistsMessage());
                int slash = fileName.lastIndexOf('/');
                int dot = fileName.indexOf('.', slash + 1);
                if (dot != -1) {
                    finalPath = fileName.substring(0, dot) + "-" + index + fileName.substring(dot);
                } else {
                    finalPath = fileName + "-" + index;
                }
                ++index;
                finalFile = new Folder2(finalPath);
            }
            Log.debug(LOG_TAG, () -> itemFullNameMessage());
        } catch (IOException e) {
            Log.errorWithCause(LOG_TAG, () -> existenceCheckFailedMessage(), e);
        }
        return finalPath;
    }

    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        // Runs after the parent so the scan sees the final, possibly renamed, path.
        Controller.getInstance().getUtils().scanFile(finalPath);
    }

    @Override
    protected DownloadTaskMessage createMessage(int what) {
        return new DownloadToGalleryTaskMessage(what, this);
    }

    @Override
    protected boolean commitDownload(final StorageRecord oldRecord, final String tmpFileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(oldRecord, tmpFileName);
        } else {
            return saveToLegacyGallery(tmpFileName);
        }
    }

    /**
     * Loads the record again by item id instead of using the record passed in. Any exception,
     * including one from the parent commit, is logged and gives false.
     */
    private boolean saveToLegacyGallery(final String tmpFileName) {
        try {
            StorageRecord record = MediaMetadataUtils.getItemByKey(getItemId(), table);

            // Items that are not local get a name that is unique in the gallery
            if (!MediaMetadataUtils.isLocalItem(record)) {
                this.finalPath = makeUniqueName();
            }
            return super.commitDownload(record, tmpFileName);
        } catch (Exception e) {
            Log.errorWithCause(LOG_TAG, () -> galleryRenameFailedMessage(), e);
            return false;
        }
    }

    @Override
    protected boolean shouldStopOnStorageLimit() {
        // This task answers false unconditionally, so it never asks to stop when the storage limit
        // is reached.
        return false;
    }

    private boolean saveToMediaStore(final StorageRecord record, final String tmpFileName) {
        String mediaType = MediaMetadataUtils.getMediaTypeRaw(record);
        // Only the file name part is made unique by the MediaStore writer, and that name is then
        // swapped into finalPath.
        String baseFileName = new File(finalPath).getName();
        MediaStoreFileWriter fw = new MediaStoreFileWriter(mediaType, Controller.getInstance().getConfiguration().getContext());
        String uniqueFileName = fw.uniqueFileName(baseFileName);
        finalPath = finalPath.replace(baseFileName, uniqueFileName);
        File tmpFile = new File(tmpFileName);
        Uri newUri = fw.copyToMediaStore(tmpFile, new File(finalPath).getName());
        // A null URI means the copy failed, so the temp file is kept and false is returned. On
        // success, the metadata gets the final path and content URI before the temp file is
        // deleted.
        if (newUri != null) {
            updateMetadata(record, finalPath, newUri.toString());
            tmpFile.delete();
            return true;
        } else {
            return false;
        }
    }

    private static final String LOG_TAG = "ItemDownloadToGalleryTask";

    private static String galleryNameExistsMessage() {
        return "A file with the same name already exists in the gallery, rename it";
    }

    private String itemFullNameMessage() {
        return "Item full name " + finalPath;
    }

    private static String existenceCheckFailedMessage() {
        return "Cannot check target file existence, proceed anyway";
    }

    private static String galleryRenameFailedMessage() {
        return "Exception in renaming temp file";
    }
}
