/*
 * Checks what MontageCurator.getCurationInfo returns for a photo record built in the table of the
 * source with id 2048. With the SDK initialized with a null key, a record with no stored curation
 * info gives an empty result. A record whose client property already holds curation JSON,
 * Base64-encoded, gives that JSON back unchanged. Before each test a local server is started and
 * the controller's sync URL is pointed at it, and it is stopped afterwards.
 */
package app.montage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.media2.CurationInfoFactory;
import app.mediametadata.MediaMetadataUtils;

import codec.Base64Codec;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.upload.model.SupportedClientProperty;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.RealTimesSDK;


import java.io.File;
import java.io.FileOutputStream;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The library's photos are curated by the RealTimes Curator through MontageCurator (the
 * CurationInfoProvider the upload service hands to its item mapper). The SDK key can't be decoded in
 * this build (KeyAssembler refuses), so the licence check refuses and no item is curated.
 */
@RunWith(RobolectricTestRunner.class)
public class MontageCuratorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInServer server;

    /**
     * A fresh server for each test, with its base URL set as the custom sync URL, so any call the
     * controller makes reaches it and not a configured host.
     */
    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
        Controller.getInstance().getConfiguration().setCustomSyncUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withoutTheSdkKeyNoItemIsCurated() throws Exception {
        RealTimesSDK.initialize(app, null);

        // The record points at a real JPEG but carries no curation property, so the empty result
        // comes from the refused licence check and not from a missing file.
        assertFalse(new MontageCurator(app).getCurationInfo(photoRecord("IMG_2.jpg")).isPresent());
    }

    @Test
    public void aPhotoKeepsItsStoredCurationInfoThatHasNoSignature() throws Exception {
        RealTimesSDK.initialize(app, null);
        // A null first argument gives curation JSON with no signature; toJsonString returns an
        // Optional, and get() expects it to be present.
        String stored = CurationInfoFactory.toJsonString(new CurationInfo(null, 0.5f, 0.25f, 0f, "2c", false), MediaType.PHOTO).get();
        StorageRecord record = photoRecord("IMG_3.jpg");
        // The JSON's bytes are Base64-encoded into the record's CURATION_INFO property, so
        // getCurationInfo must decode that property to match the stored string.
        MediaMetadataUtils.setClientPropertyValue(record, SupportedClientProperty.CURATION_INFO, Base64Codec.encodeToString(stored.getBytes(), false));

        assertEquals(stored, new MontageCurator(app).getCurationInfo(record).orElse(null));
    }

    private StorageRecord photoRecord(String name) throws Exception {
        File photo = new File(app.getFilesDir(), name);
        // A 320x240 image, blue with white bars, gives the file real pixel content rather than a
        // blank frame.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // With x = 0, 20, …, 300 this draws 16 white bars, each 10 pixels wide.
        for (int x = 0; x < 320; x += 20) {
            canvas.drawRect(x, 0, x + 10, 240, paint);
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return newRecord(name, "picture", photo);
    }

    private static StorageRecord newRecord(String name, String mediaType, File file) {
        Table table = Controller.getInstance().getConnector().getSourceById(2048).getActiveTable();
        StorageRecord record = table.newRecord();
        record.put(record.indexOf("name"), name);
        record.put(record.indexOf("media_type"), mediaType);
        record.put(record.indexOf("item_path"), "file://" + file.getPath());
        record.put(record.indexOf("creation_date"), 1700000000000L);
        return record;
    }
}
