/*
 * Refreshes a local sticker cache in the background. doInBackground asks a CategoryLoader for
 * categories and blocks on a latch until onLoaded delivers them. If the result differs from the
 * caller's list, it clears the library entries and the cache directory, downloads one zip of all
 * stickers, extracts it and registers one MediaItem per sticker id with the MediaLibrary.
 * onPostExecute hands the result and the categories timestamp to a weakly held listener, and a
 * null result reaches it with timestamp 0. The onLoaded and download failure callbacks write
 * fields that doInBackground reads after the latch or download.run returns.
 */
package app.media4;

import android.os.AsyncTask;
import android.util.Log;

import zg.AuthToken;
import logging.Logger;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.network.CategoryLoader;
import com.altarel.IMP.stickers.network.StickerUrls;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Async download stickers data and images.
 */
public class StickersDownloadTask extends AsyncTask<ArrayList<StickerCategory>, Integer, ArrayList<StickerCategory>> implements CategoryLoader.CategoryCallback {

    private static final String TAG = "StickersDownloadTask";
    /**
     * Device id under which sticker items are stored; clearDbEntries deletes by the same literal.
     */
    private static final String DEVICEID = "sandbox_rts";

    /**
     * Counted down once by onLoaded, and doInBackground waits on it for at most five minutes.
     */
    private final CountDownLatch categoriesLatch = new CountDownLatch(1);
    private long categoriesTimestamp;
    /**
     * Copy of the loaded categories. It stays null if onLoaded has not run when the wait ends, and
     * doInBackground treats that as failure.
     */
    private ArrayList<StickerCategory> stickers;
    /**
     * Weak, so the task alone does not keep the listener reachable; a collected listener is simply
     * not notified.
     */
    private WeakReference<DownloadListener> listenerRef;
    private File stickersDir;
    /**
     * Set only by the download failure callback; a non-null value makes doInBackground return
     * null.
     */
    private Exception downloadError;

    public interface DownloadListener {

        /**
         * Called from doInBackground, so on the worker thread, and only when a full refresh is
         * about to start.
         */
        void onPrepare();

        void onStickersReady(ArrayList<StickerCategory> stickerCategories, long timestamp);
    }

    public StickersDownloadTask(DownloadListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        // The sticker directory is resolved once here, and every later path is built under it.
        this.stickersDir = DeviceManager.getInstance().findDeviceByType(1024).getCacheDir(true);

    }

    /**
     * Builds stickersDir/categoryId/stickerId.webp; category 3 and sticker 17 give
     * <stickersDir>/3/17.webp.
     */
    private URL buildStickerUrl(int categoryId, Integer stickerId) {
        String fileName = stickersDir.getPath() + "/" + categoryId + "/" + stickerId + ".webp";
        return URL.fromPath(fileName);
    }

    private void logStep(String stepName) {
    }

    /**
     * Deletes all library entities whose device id is sandbox_rts. Any exception is logged and
     * swallowed, so the refresh continues.
     */
    private void clearDbEntries() {

        logStep("deleteDbEntries");

        try {

            MediaLibrary library = MediaLibrary.getInstance();
            EntityKey entityKey = new EntityKey("sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);
            GroupQuery query = new GroupQuery(0);
            query.addKey(entityKey);
            library.deleteEntities(query);

        } catch (Exception e) {
            Logger.warn(TAG, "deleteDbEntries failed");
            e.printStackTrace();
        }
    }

    /**
     * Appends one item per sticker id, so duplicate ids give duplicate items. Each item's
     * persistent id is the remote URL, its asset is the local webp file, and its flags hold the
     * sticker id.
     */
    private void addCategoryItems(StickerCategory category, ArrayList<MediaItem> items) {

        int categoryId = category.id;

        for (Integer stickerId : category.stickerIds) {

            String stickerGuid = StickerUrls.buildUrl(categoryId, stickerId);

            MediaItem item = new MediaItem();
            URL url = buildStickerUrl(categoryId, stickerId);

            item.setGlobalPersistentID(stickerGuid);
            item.setMediaType(131072);
            item.setTitle(category.name + "_" + url.getBaseName());

            item.setArtistId(category.name);
            item.setFlags(stickerId);

            item.setDeviceID(DEVICEID);
            item.setAssetUrl(url);
            item.setFileName(url.getFileName());

            items.add(item);
        }
    }

    /**
     * Runs the transfer synchronously on the calling thread. A failure surfaces only through
     * onFailed storing the error in downloadError, which the caller checks afterwards.
     */
    private void downloadArchive(URL downloadUrl, URL targetUrl) {
        logStep("downloadStickersArchive");

        FileDownloadTask download = new FileDownloadTask(downloadUrl, targetUrl);
        addAuthHeader(download);

        download.setListener(new TransferListener() {
            @Override
            public void onProgress(TransferTask task) {
            }

            @Override
            public void onFailed(TransferTask task, Exception error) {
                Logger.warn(TAG, "downloadStickersArchive ");

                if (error != null)
                    error.printStackTrace();

                downloadError = error;
            }

            @Override
            public void onCompleted(TransferTask task) {
            }
        });

        download.run();
    }

    private void addAuthHeader(FileDownloadTask downloadTask) {
        downloadTask.addHeader("X-RSL-AUTHORIZATION", AuthToken.getToken());
    }

    /**
     * True only when the entry's canonical path lies strictly inside destDir's. With destDir
     * /c/st, entry 3/17.webp gives /c/st/3/17.webp and passes, while ../x gives /c/x and fails.
     * The separator suffix also rejects /c/st2/a and destDir itself.
     */
    private boolean isSafeEntry(File file, File destDir) {

        try {
            String dirCanonicalPath = destDir.getCanonicalPath();
            String canonicalPath = file.getCanonicalPath();

            return canonicalPath.startsWith(dirCanonicalPath + File.separator);

        } catch (IOException e) {
            // Invalid or not existing canonical path
            return false;
        }
    }

    /**
     * Removes the whole directory, including any earlier archive, then recreates it empty.
     */
    private void resetStickerDir() {
        logStep("deleteFileEntries");

        IMPUtil.deleteRecursively(stickersDir);
        stickersDir.mkdirs();
    }

    @Override
    public void onLoaded(List<StickerCategory> categories, long timestamp) {
        categoriesTimestamp = timestamp;
        // The list is copied before countDown, and the latch makes both field writes visible to
        // the thread returning from await.
        stickers = new ArrayList<>(categories);
        categoriesLatch.countDown();
    }

    @Override
    protected ArrayList<StickerCategory> doInBackground(ArrayList<StickerCategory>... current) {

        logStep("Preparing stickers ...");

        CategoryLoader categoryLoader = new CategoryLoader();
        categoryLoader.loadCategories(this);

        try {

            // A timeout returns false without throwing, and stickers is then still null.
            // Interruption is logged and falls through to the same null check.
            categoriesLatch.await(5 * 60 * 1000, TimeUnit.MILLISECONDS);

            if (isCancelled()) {
                return null;
            }

        } catch (InterruptedException e) {
            Logger.warn(TAG, "Timeout");
            e.printStackTrace();
        }

        if (stickers == null) {
            Logger.warn(TAG, "Stickers processing failed");
            return null;
        }

        logStep("Checking for changes");

        // get current stickers
        ArrayList<StickerCategory> currentStickers = current[0];

        // check if refresh is needed
        if ((currentStickers != null) &&
                !currentStickers.isEmpty() &&
                (stickers.hashCode() == currentStickers.hashCode())) {

            logStep("No changes - skipping");
            return stickers;
        }

        DownloadListener listener = listenerRef.get();

        // Notify listener that a refresh starts
        if (listener != null) {
            listener.onPrepare();
        }

        // Delete db entries
        clearDbEntries();

        // Delete local files
        resetStickerDir();

        // Download zip files
        File archive = new File(stickersDir, "stickers.zip");
        URL downloadUrl = new URL(StickerUrls.getAllUrl());
        URL targetURL = URL.fromFile(archive);

        downloadArchive(downloadUrl, targetURL);

        if (downloadError != null) {
            Logger.warn(TAG, "Can't download stickers");
            downloadError.printStackTrace();
            return null;
        }

        // A failed extraction rolls back both the library entries and the directory before
        // returning null.
        if (!extractArchive(archive, stickersDir, true)) {
            Logger.warn(TAG, "Can't extract stickers");

            // Delete db entries
            clearDbEntries();

            // Delete local files
            resetStickerDir();

            return null;
        }

        if (isCancelled())
            return null;

        logStep("Building categories");

        // Build new categories
        ArrayList<MediaItem> items = new ArrayList<>();

        for (StickerCategory category : stickers) {
            if (isCancelled()) {
                return null;
            }

            addCategoryItems(category, items);
        }

        try {
            if (isCancelled()) {
                return null;
            }

            logStep("Reconciling data");

            // update db
            MediaLibrary.getInstance().updateDeviceItems(DEVICEID, items, null, null, 4, null);

            logStep("Stickers - Done");

            // return to caller
            return stickers;
        } catch (AbortedException e) {
            Logger.warn(TAG, "reconcile stickers failed");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<StickerCategory> newCategories) {

        super.onPostExecute(newCategories);

        // A cancelled task never notifies the listener.
        if (isCancelled())
            return;

        // Pass timestamp only when we have categories
        long timestamp = (newCategories != null) ? categoriesTimestamp : 0;

        DownloadListener listener = listenerRef.get();

        // Notify caller if registered
        if (listener != null)
            listener.onStickersReady(newCategories, timestamp);
    }

    /**
     * Returns false when the archive can't be opened or read, an entry resolves outside destDir,
     * or a directory can't be made. In that case the archive is kept. Otherwise the archive is
     * deleted when removeArchive is set and the method returns true.
     */
    public boolean extractArchive(File inputArchive, File destDir, boolean removeArchive) {

        logStep("extractStickersArchive");

        ZipInputStream zipFile;

        try {
            zipFile = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputArchive)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            final int BUFFER = 8192;
            byte[] buffer = new byte[BUFFER];

            ZipEntry ze;

            while ((ze = zipFile.getNextEntry()) != null) {

                // The entry name is resolved under destDir and checked before anything is written.
                File file = new File(destDir, ze.getName());

                if (!isSafeEntry(file, destDir)) {
                    Log.e("RTSDK", "Invalid or corrupted stickers ZIP file");
                    return false;
                }

                // A file entry's parent directory is created too, so nested files extract even if
                // the zip has no directory entries.
                File elem = ze.isDirectory() ? file : file.getParentFile();

                if (!elem.isDirectory() && !elem.mkdirs()) {
                    return false;
                }

                if (ze.isDirectory()) {
                    continue;
                }

                // An existing file at that path is overwritten.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        int count = zipFile.read(buffer);

                        if (count == -1) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (FileNotFoundException e) {
            Logger.warn(TAG, "extractStickersArchive");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Logger.warn(TAG, "extractStickersArchive");
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Runs on every path, including the early false returns inside the loop.
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (removeArchive) {
            // The result of delete is ignored, so a failed delete still returns true.
            inputArchive.delete();
        }

        return true;
    }
}
