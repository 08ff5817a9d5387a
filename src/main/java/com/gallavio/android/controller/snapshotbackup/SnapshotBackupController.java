package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import app.family.SnapshotJson;
import functional.Supplier;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItem;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxLogUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

/**
 * Implements the snapshot backup when there is a need to backup the device content into the
 * filesystem and not the backend. The snapshot backup goes through these phases:
 *
 * <p></p>1. A backup source operation is executed, and the backup source will produce a snapshot.
 * <p></p>2. This snapshot will be serialized and written to a gzipped file.
 * <p></p>3. The resulting file will be stored in the application files directory.
 * <p></p>4. The file is imported as a local item.
 *
 * @param <T> The snapshot content tye.
 */
public class SnapshotBackupController<T extends Serializable> {

    private Context context;
    private Supplier<Single<T>> backupSource;
    private Supplier<String> pathSupplier;
    private StateHandler2 stateHandler;
    private InfoStore<T> infoStore;

    /**
     * Creates a new instance of the backup controller. A typical use of this class is
     * to be used as base class for snapshot backup implementations.
     *
     * @param context The android context required to do some file operations.
     * @param backupSource A source used to generate the snapshot to backup.
     * @param pathSupplier A source used to return the name of the file that will host
     *                     the gzipped snapshot in the application files directory.
     * @param stateHandler An interface that can store and restore the state of the backup.
     * @param infoStore An object used to store informations about the backup operation.
     */
    public SnapshotBackupController(Context context,
            Supplier<Single<T>> backupSource,
            Supplier<String> pathSupplier,
            StateHandler2 stateHandler,
            InfoStore<T> infoStore) {
        this.context = context;
        this.backupSource = backupSource;
        this.pathSupplier = pathSupplier;
        this.stateHandler = stateHandler;
        this.infoStore = infoStore;
    }

    /**
     * Creates a file name suitable for storing a local backup. This file name is based on
     * the parameters that are provided and also is made unique by adding the device info.
     *
     * @param prefix The file prefix.
     * @param extension The file extension.
     * @return The generated filename.
     */
    public static String buildFileName(String prefix, String extension) {
        // Example: prefix "SMS", extension "smsbk", model "M1" and device name "Phone" give
        // "SMS_M1_Phone.smsbk". The name is the same every time on one device, so each backup
        // writes over the previous file. The name goes to openFileOutput, which accepts no path
        // separators.
        String md = android.os.Build.MODEL;
        String deviceName = Controller.getInstance().getConfiguration().getDeviceName();
        return prefix + "_" + md + "_" + deviceName + "." + extension;
    }

    private void logStart(Disposable disposable) throws Exception {
        LogUtils.log("SnapshotBackupController", "Staring snapshot backup process.");
    }

    private static String importMessage(String path) {
        return "Importing backup file: " + path;
    }

    /**
     * item is ignored; the record is found by the backup file alone.
     */
    private static StorageRecord importFile(File file, LocalItem item, Table table) {
        return MediaMetadataUtils.findItemByFile(file, table);
    }

    private void storeBackupInfo(T snapshot) {
        SnapshotBackupInfo backupInfo = infoStore.createInfo(snapshot);
        infoStore.saveInfo(backupInfo);
    }

    /**
     * The file is written before it is imported. A TwinBackupDetected raised by the import
     * therefore comes after the file on disk has already been replaced.
     */
    private void backupSnapshot(T snapshot) throws Exception {
        String json = SnapshotJson.toJson(snapshot);
        String path = pathSupplier.get();
        String backupFile = writeGzipFile(json, path, context);
        importBackupFile(backupFile);
    }

    private void importBackupFile(String backupFile) throws TwinBackupDetected {
        // Import the backup file as a local item
        LogUtils.logLazy("SnapshotBackupController", () -> importMessage(backupFile));

        AbstractMediaSource source =
                (AbstractMediaSource) Controller.getInstance().getConnector().getSyncSource(256);

        File f = new File(backupFile);
        LocalItemHandler lih = new LocalItemHandler(source, context);
        lih.setLocalItemTupleRetrieval((item, table) -> importFile(f, item, table));

        LocalItemHandler.ImportResult result = lih.importFile(f,
                LocalItemHandler.OperationType.Manual,
                LocalItemHandler.getDefaultTransformer()).blockingGet();

        // Turned into an exception so that SnapshotController.backupError can show the "already
        // done" message instead of an error.
        if (result instanceof LocalItemHandler.ImportResult.TwinDetected) {
            throw new TwinBackupDetected();
        }
    }

    /**
     * path must be a bare file name. The return value is filesDir + "/" + name, for example
     * "<filesDir>/SMS_M1_Phone.smsbk". MODE_PRIVATE replaces any existing file. close() flushes
     * the buffer and writes the gzip trailer; without it the file cannot be decompressed.
     */
    private static String writeGzipFile(String content, String path, Context context)
            throws Exception {
        // openFileOutput takes a file name and writes into the application files directory
        String absPath = context.getFilesDir().getPath();

        FileOutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE);
        try {
            OutputStream fos = new GZIPOutputStream(out);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter writer = new OutputStreamWriter(bos);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            out.close();
            context.deleteFile(path);
            throw e;
        }

        return absPath + "/" + path;
    }

    public SnapshotBackupInfo getLastBackupInfo() {
        return infoStore.loadInfo();
    }

    public boolean isBackupPending() {
        return stateHandler.isBackupEnabled();
    }

    public boolean isBackupAllowed() {
        return stateHandler.canBackup();
    }

    public Completable createBackupCompletable() {
        // backupSource.get() runs when this method is called, not when the returned Completable is
        // subscribed.
        return backupSource.get()
                .doOnSubscribe(this::logStart)
                .doOnSuccess(this::backupSnapshot)
                .doOnSuccess(this::storeBackupInfo)
                .compose(RxLogUtils.logSingleWithMessage("SnapshotBackupController", "Error while performing snapshot backup."))
                .ignoreElement()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public void setAutoBackup(boolean value) {
        stateHandler.setBackupEnabled(value);
    }

    public void resetBackupState() {
        stateHandler.clear();
    }

    /**
     * An exception thrown when a backup with the same content already exists.
     */
    public static class TwinBackupDetected extends Exception { }

    /**
     * isBackupEnabled and setBackupEnabled read and write the auto-backup setting. canBackup is a
     * separate check that each handler defines on its own terms.
     */
    interface StateHandler2 {

        boolean canBackup();

        boolean isBackupEnabled();

        void setBackupEnabled(boolean value);

        void clear();

    }

    /**
     * createInfo builds the record for a snapshot, saveInfo stores it, and loadInfo returns the
     * stored one.
     */
    interface InfoStore<T> {

        void saveInfo(SnapshotBackupInfo info);

        SnapshotBackupInfo loadInfo();

        SnapshotBackupInfo createInfo(T snapshot);


    }
}
