/*
 * Launches an external photo editor and imports the picture it saves back into the app's storage.
 * openEditor starts the editor. handleEditResult later reads the saved file from the result
 * intent. On Android Q and newer it publishes the file through MediaStore before importing the
 * returned Uri, while older versions import the file directly. Once the import yields a record,
 * the original's dates and parent folder are copied onto it, it is optionally added to a label,
 * and a PhotoEditedBusMessage announces its key. Failures are logged or reported rather than
 * propagated to the caller.
 */
package photoedit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.platform.ServiceLocator;

import app.sync.refresh.RefreshablePlugin;

import eventbus.EventBus;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.photoedit.PhotoEditedBusMessage;
import com.gallavio.photoedit.PhotoEditorLauncher;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.wiring.AppFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kotlin.Unit;

public class PhotoEditorManager {

    private static final String TAG = "PhotoEditorManager";

    /**
     * Handed to LocalItemHandler for imports; empty() leaves it null, and only handleEditResult
     * reads it.
     */
    private final RefreshablePlugin provider;

    private PhotoEditorManager(RefreshablePlugin provider) {
        this.provider = provider;
    }

    /**
     * Inserts a pending MediaStore image row with the file's name, size and a MIME type from its
     * extension. It then copies the bytes into the row and clears IS_PENDING so the image becomes
     * visible. Returns the new Uri even if no output stream could be opened, and null if insertion
     * or copying throws.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @Nullable
    private Uri addToMediaStore(File file, Context context) {
        ContentValues pendingValues = new ContentValues();
        pendingValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        pendingValues.put(MediaStore.MediaColumns.SIZE, file.length());
        pendingValues.put(MediaStore.MediaColumns.MIME_TYPE, ServiceLocator.getUrlParser().getMimeType(StringUtils.getFileExtension(file.getName())));
        // IS_PENDING 1 keeps other apps from seeing the row while the bytes are written.
        pendingValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        try {
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pendingValues);
            if (imageUri != null) {
                OutputStream stream = resolver.openOutputStream(imageUri);

                if (stream != null) {
                    copyFileToStream(file, stream);
                    // Clearing first makes the update change only IS_PENDING.
                    pendingValues.clear();
                    pendingValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(imageUri, pendingValues, null, null);
                }
            }
            return imageUri;
        } catch (Throwable t) {
            Log.errorLazy(TAG, PhotoEditorManager::getMediaInsertErrorMessage, t);
            return null;
        }
    }

    /**
     * Closes both streams in every case, including the destination handed in by the caller. Errors
     * are printed and rethrown unchecked, so the caller does not carry on as after a full copy.
     */
    private void copyFileToStream(File sourceFile, @NonNull OutputStream destination) {
        try {
            // Reads in 1 KB chunks until read returns no more bytes.
            byte[] buf = new byte[1024];
            int len;
            InputStream in = null;
            try {
                in = new FileInputStream(sourceFile);
                while ((len = in.read(buf)) > 0) {
                    destination.write(buf, 0, len);
                }
            } finally {
                destination.close();
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies creation date, modification date and parent folder from fromRecord onto toRecord, so
     * the edited copy keeps the original's dates and folder.
     */
    private void copyMetadata(StorageRecord toRecord, StorageRecord fromRecord) {
        toRecord.put(toRecord.getFieldIndex("creation_date"), fromRecord.getLong(fromRecord.getFieldIndex("creation_date")));
        toRecord.put(toRecord.getFieldIndex("modification_date"), fromRecord.getLong(fromRecord.getFieldIndex("modification_date")));
        toRecord.put(toRecord.getFieldIndex("parent_folder_id"), fromRecord.getLong(fromRecord.getFieldIndex("parent_folder_id")));
    }

    public static PhotoEditorManager empty() {
        return new PhotoEditorManager(null);
    }

    public static PhotoEditorManager create(RefreshablePlugin provider) {
        return new PhotoEditorManager(provider);
    }

    /**
     * targetFolderId 0 means no label is applied; any other value is used as a label id. Errors
     * emitted by the import go to RxUtils.LOG_ERROR, while exceptions thrown before subscribing
     * are logged below.
     */
    public void handleEditResult(Intent editIntent, Context context, long targetFolderId, LabelActionsHandler labelActionsHandler, StorageRecord originRecord) {
        try {
            @NonNull String saveFilePath = PhotoEditorLauncher.create().handleResult(editIntent, context);
            LocalItemHandler itemHandler = new LocalItemHandler(provider, context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri itemUri = this.addToMediaStore(new File(saveFilePath), context);
                // The editor's output file is deleted once copied, whether or not a Uri came back.
                new File(saveFilePath).delete();
                if (itemUri != null) {
                    itemHandler.importUri(itemUri, LocalItemHandler.OperationType.Manual, file -> handleEditedUri(originRecord, targetFolderId, labelActionsHandler, file))
                            .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR);
                } else {
                    // Without a Uri nothing is imported; the failure is only recorded in
                    // Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Failed to retrieve edited image uri"));
                }
            } else {
                // Before Q the saved file itself is imported and is not deleted here.
                itemHandler.importFile(new File(saveFilePath), LocalItemHandler.OperationType.Manual, file -> handleEditedFile(originRecord, targetFolderId, labelActionsHandler, file)).
                        subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR);
            }
        } catch (Exception exception) {
            Log.errorLazy(TAG, PhotoEditorManager::getEditErrorMessage, exception);
        }
    }

    /**
     * Runs once the imported Uri has a record. Example: targetFolderId 42 adds the new key to
     * label 42 and posts the message with edited true, while 0 skips the label and posts edited
     * false. The Unit return satisfies the Kotlin callback type.
     */
    private Unit handleEditedUri(StorageRecord originRecord, long targetFolderId, LabelActionsHandler labelActionsHandler, StorageRecord editedRecord) {
        copyMetadata(editedRecord, originRecord);
        if (targetFolderId != 0) {
            Vector<Long> items1 = new Vector<>();
            items1.add((long) editedRecord.getKey());
            labelActionsHandler.addItemsToLabel(items1, new Labels()
                    .getLabel(targetFolderId), true);
        }
        PhotoEditedBusMessage busMessage = new PhotoEditedBusMessage((Long) editedRecord.getKey());
        busMessage.setEdited(targetFolderId != 0);
        EventBus.getInstance().post(busMessage);

        return Unit.INSTANCE;
    }

    /**
     * Same steps as handleEditedUri, for the record imported from a file before Q.
     */
    private Unit handleEditedFile(StorageRecord originRecord, long targetFolderId, LabelActionsHandler labelActionsHandler, StorageRecord fsRecord) {
        copyMetadata(fsRecord, originRecord);
        if (targetFolderId != 0) {
            Vector<Long> items2 = new Vector<>();
            items2.add((long) fsRecord.getKey());
            labelActionsHandler.addItemsToLabel(items2, new Labels()
                    .getLabel(targetFolderId), true);
        }

        PhotoEditedBusMessage busMessage = new PhotoEditedBusMessage((Long) fsRecord.getKey());
        busMessage.setEdited(targetFolderId != 0);
        EventBus.getInstance().post(busMessage);

        return Unit.INSTANCE;
    }

    public boolean isEditorAvailable() {
        return PhotoEditorLauncher.create().isAvailable();
    }

    /**
     * Any launch failure is logged, and the user sees a short unsupported-device toast.
     */
    public void openEditor(Uri mediaUri, BaseFragment fragment, Context context) {
        try {
            PhotoEditorLauncher.create()
                    .launch(mediaUri, fragment, context, AppFactory.createSyncStatusBuilder(context));
        } catch (Exception exception) {
            Log.errorLazy(TAG, PhotoEditorManager::getOpenErrorMessage, exception);
            Toast.makeText(context, R.string.editor_unsupported_device_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Message suppliers passed to Log.errorLazy as method references.
     */
    private static String getMediaInsertErrorMessage() {
        return "Failed to add item to media provider";
    }

    private static String getEditErrorMessage() {
        return "Error handling the edited picture";
    }

    private static String getOpenErrorMessage() {
        return "Error showing the photo editor";
    }
}
