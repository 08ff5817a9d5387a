package com.gallavio.testsupport;

import android.graphics.Bitmap;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Test support (not a test): pictures taken on the device that are already in the app's library. */
public final class DevicePictures {

    private DevicePictures() {
    }

    /**
     * Writes a 64x48 JPEG with the name into the app's files folder and adds it to the source's
     * library table as a local picture; returns its row id.
     */
    public static long add(RefreshablePlugin source, String name) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Table table = source.getActiveTable();
        StorageRecord record = table.newRecord();
        record.put(record.indexOf("name"), name);
        record.put(record.indexOf("media_type"), "picture");
        record.put(record.indexOf("item_path"), "file://" + photo.getPath());
        record.put(record.indexOf("creation_date"), 1700000000000L);
        table.insert(record);
        return ((Number) record.getKey()).longValue();
    }
}
