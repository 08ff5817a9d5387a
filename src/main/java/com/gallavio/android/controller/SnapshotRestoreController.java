package com.gallavio.android.controller;

import android.net.Uri;
import android.os.Build;

import app.download.PendingDownload;
import app.download.PendingDownloadFactory;
import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;
import app.transfer.view.DownloadItemMapper;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import io.reactivex.functions.Function;

/**
 * A controller that can restore a snapshot from a snapshot file. If the backup file is not
 * available locally it is downloaded first; then the file is read from the disk, parsed by the
 * loader and the content is fed into a restorer object that will know how to restore the
 * content into the device.
 *
 * @param <T> The type of snapshot content. Usually this should be a list of items to be
 *            restored.
 */
public class SnapshotRestoreController<T> {

    private Function<String, T> loader;
    private Function<T, Observable<SnapshotController.SnapshotResult>> restorer;

    /**
     * Uses the same source id, 256, that SnapshotBackupController imports backup files into, so
     * restore finds the items a backup created.
     */
    protected RefreshablePlugin storage =
            Controller.getInstance().getConnector().getSourceById(256);

    /**
     * Creates a new instance of the restore controller.
     *
     * @param loader A function that parses the snapshot content from the backup text.
     * @param restorer A function that restores the content into the current device.
     */
    public SnapshotRestoreController(Function<String, T> loader,
                                     Function<T, Observable<SnapshotController.SnapshotResult>> restorer) {
        this.loader = loader;
        this.restorer = restorer;
    }

    /**
     * Reads zipped data from a stream.
     *
     * @param stream The stream to read the data from.
     * @return The decompressed data read from the stream.
     *
     * @throws IOException If any error happen during i/o.
     */
    private String readGzipText(InputStream stream) throws IOException {
        // No charset is given, so the platform default is used. This matches the
        // OutputStreamWriter in writeGzipFile, which also uses the default. Every line gets '\n'
        // appended: "\r\n" endings become "\n", and the text always ends with a newline. The
        // given stream is closed whether reading succeeds or fails.
        BufferedReader reader = null;
        try {
            BufferedInputStream bf = new BufferedInputStream(new GZIPInputStream(stream));
            InputStreamReader streamReader = new InputStreamReader(bf);
            reader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            } else {
                stream.close();
            }
        }
    }

    private static String startMessage() {
        return "Starting snapshot restore process.";
    }

    private void logStart(Disposable disposable)
            throws Exception {
        LogUtils.logLazy("SnapshotRestoreController", SnapshotRestoreController::startMessage);
    }

    private String loadBackupContent(long snapshotId) throws Exception{
        return readBackupText(snapshotId);
    }

    /**
     * Items already on the device complete at once. Otherwise a forced download is started first.
     * Completion is signalled even when the mapper returns no task. Any exception from the lookup
     * or the download goes to the emitter instead of being thrown.
     */
    private void restoreFromStorage(long snapshotId, CompletableEmitter emitter) {
        try {
            Table t = storage.getActiveTable();
            StorageRecord record = MediaMetadataUtils.getItemByKey(snapshotId, t);
            if (MediaMetadataUtils.isLocalItem(record)) {
                emitter.onComplete();
                return;
            }

            // The backup file is not on the device yet, download it first
            PendingDownload pendingDownload = PendingDownloadFactory.createWithForced(record, storage.getId(), true, null);
            app.download.DownloadItem downloadTask = new DownloadItemMapper(Controller.getInstance()).map(pendingDownload);
            if (downloadTask != null) {
                downloadTask.execute();
            }
            emitter.onComplete();
        }
        catch (Exception e)
        {
            emitter.onError(e);
        }
    }

    private Completable restoreCompletable(long snapshotId) {
        return Completable.create(e -> restoreFromStorage(snapshotId, e));
    }

    private String readUri(Uri uri) throws IOException {
        InputStream is = Controller.getInstance().getPlatform().openInputStream2(uri);
        return readGzipText(is);
    }

    private String readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        return readGzipText(is);
    }

    /**
     * On Android 10 (Q) and later, a non-empty item_uri is read through the platform, and the
     * local path is the fallback. Older versions always read the local path.
     */
    private String readBackupText(long snapshotId) throws IOException {
        String data;
        Table t = storage.getActiveTable();
        StorageRecord record = MediaMetadataUtils.getItemByKey(snapshotId, t);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String uriPath = record.getStringField(record.getFieldIndex("item_uri"));
            if (StringUtils.isNotEmpty(uriPath)) {
                data = readUri(Uri.parse(uriPath));
            } else {
                String path = MediaMetadataUtils.getItemLocalPath(record);
                data = readFile(new File(path));
            }
        } else {
            String path = MediaMetadataUtils.getItemLocalPath(record);
            data = readFile(new File(path));
        }

        return data;
    }

    /**
     * Restores the snapshot stored in the item with the given id. If the item is not available
     * locally it is downloaded before the restore.
     *
     * @param snapshotId The id of the item that holds the backup file.
     * @return A stream with the results of the restore. Errors are signaled through the stream
     * and not by throwing exceptions.
     */
    protected Observable<SnapshotController.SnapshotResult> restore(long snapshotId) {
        // The item is made local by restoreCompletable before loadBackupContent reads its text.
        // loader and restorer are then applied to that text, and errors are logged here before
        // they reach the caller.
        return restoreCompletable(snapshotId)
                .doOnSubscribe(this::logStart)
                .andThen(Single.fromCallable(() -> loadBackupContent(snapshotId)))
                .map(loader)
                .flatMapObservable(restorer)
                .compose(RxLogUtils.logObservableErrorWithMessage(
                        "SnapshotRestoreController", "Error in snapshot restore"))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }
}
