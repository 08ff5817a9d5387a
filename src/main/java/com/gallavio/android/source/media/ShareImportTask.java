package com.gallavio.android.source.media;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.ContentAccess;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports what another app shared (streams, or a text saved under the given file name) into the
 * source that holds its media type, off the UI thread, then tells the receiving screen it is done.
 * A failed item (one that throws is logged, or one whose import ends in a generic error or is not
 * supported, as an empty file) does not stop the others; the user is told at the end that an item
 * could not be added.
 */
public class ShareImportTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ShareImportTask";

    private final AndroidReceiveShare activity;
    private final Controller controller;
    private final Intent intent;
    private final String filename;
    private boolean failed;

    public ShareImportTask(AndroidReceiveShare activity, Controller controller, Intent intent,
                           ScreenView view, String filename) {
        this.activity = activity;
        this.controller = controller;
        this.intent = intent;
        this.filename = filename;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (Uri uri : getSharedUris()) {
            try {
                String mime = activity.getContentResolver().getType(uri);
                int sourceId = sourceIdFor(mime);
                LocalItemHandler handler = createHandler(sourceId);
                if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    failed |= isFailedAdd(handler.importUri(uri, LocalItemHandler.OperationType.Manual,
                                    LocalItemHandler.Companion.getDefaultTransformer())
                            .blockingGet(), null);
                } else {
                    // Another app's provider gives no file path (the media store import reads
                    // one): its stream is copied into the app's folder of its type first.
                    File copy = copyToStorage(uri, controller.getConnector().getSourceById(sourceId));
                    failed |= isFailedAdd(handler.importFile(copy,
                                    LocalItemHandler.OperationType.Manual,
                                    LocalItemHandler.Companion.getDefaultTransformer())
                            .blockingGet(), copy);
                }
            } catch (Exception e) {
                Log.error(TAG, "Failed to import shared item " + uri, e);
                failed = true;
            }
        }
        if (filename != null && intent.hasExtra(Intent.EXTRA_TEXT)) {
            try {
                File textFile = freeFile(MediaTypePluginRegistry.findPlugin("file").getStorageDir(), filename);
                textFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(textFile)) {
                    out.write(intent.getStringExtra(Intent.EXTRA_TEXT).getBytes(StandardCharsets.UTF_8));
                }
                failed |= isFailedAdd(createHandler(256)
                        .importFile(textFile, LocalItemHandler.OperationType.Manual,
                                LocalItemHandler.Companion.getDefaultTransformer())
                        .blockingGet(), textFile);
            } catch (Exception e) {
                Log.error(TAG, "Failed to import shared text " + filename, e);
                failed = true;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (failed) {
            ToastHelper.showLocalizedToast("docs_screen_generic_error_message");
        }
        activity.onImportFinished(intent);
    }

    /** Whether the import failed to add the item; a file written for an item not supported is deleted. */
    private static boolean isFailedAdd(LocalItemHandler.ImportResult result, File written) {
        if (result instanceof LocalItemHandler.ImportResult.NotSupported) {
            if (written != null) {
                written.delete();
            }
            return true;
        }
        return result instanceof LocalItemHandler.ImportResult.GenericError;
    }

    private List<Uri> getSharedUris() {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                uris.add(stream);
            }
        }
        return uris;
    }

    /**
     * Pictures and videos go to the gallery (2048), audio to music (512), anything else to files
     * (256).
     */
    private static int sourceIdFor(String mime) {
        if (mime == null) {
            return 256;
        } else if (mime.startsWith("image/") || mime.startsWith("video/")) {
            return 2048;
        } else if (mime.startsWith("audio/")) {
            return 512;
        }
        return 256;
    }

    /** The shared stream as a file of the source's media type folder, under the name the provider gives. */
    private File copyToStorage(Uri uri, RefreshablePlugin source) throws IOException {
        String name = new File(ContentAccess.Companion.create(activity).getFileName(uri)).getName();
        String mediaType = MediaTypePluginRegistry.findMediaType(name, source.getPendingOrigins());
        File file = freeFile(MediaTypePluginRegistry.findPlugin(mediaType).getStorageDir(), name);
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    /**
     * The file of the name in the folder. A file of that name already there stays: the shared item
     * takes the next free name, as the device's storage names a copy ("IMG_0001.jpg" becomes
     * "IMG_0001 (1).jpg").
     */
    private static File freeFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int copy = 1; file.exists(); copy++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + copy + ")" + name.substring(dot)
                    : name + " (" + copy + ")");
        }
        return file;
    }

    private LocalItemHandler createHandler(int sourceId) {
        RefreshablePlugin source = controller.getConnector().getSourceById(sourceId);
        return new LocalItemHandler(source, activity);
    }
}
