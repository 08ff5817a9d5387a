package app.montage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.RealTimesSDK;

import app.media2.MediaItemFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.Optional;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's photos are curated by the RealTimes Curator through MontageCurator (the
 * CurationInfoProvider the upload service hands to its item mapper). The SDK key can't be decoded in
 * this build (KeyAssembler refuses), so each test sets the stand-in SDK's key itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MontageCuratorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void curatesALibraryPhotoFromItsPixels() throws Exception {
        RealTimesSDK.initialize(app, "test-key");
        StorageRecord record = photoRecord("IMG_1.jpg");

        Optional<String> info = new MontageCurator(app).getCurationInfo(record);

        JSONObject json = new JSONObject(info.get());
        assertEquals("2c", json.getString("version"));
        assertFalse(json.getBoolean("isnonpersonal"));
        // 0.181 is the Curator's fixed value for a photo whose bitmap can't be loaded.
        assertNotEquals(0.181, json.getDouble("sharpness"), 0.001);
    }

    @Test
    public void curatorMarksScreenshotsNonPersonalAndReportsProgressPerItem() throws Exception {
        RealTimesSDK.initialize(app, "test-key");
        MediaItem screenshot = MediaItemFactory.createLocalMediaItem(photoRecord("Screenshot_20240101.jpg")).get();
        MediaItem photo = MediaItemFactory.createLocalMediaItem(photoRecord("IMG_3.jpg")).get();
        List<Double> progress = new ArrayList<>();

        new Curator(app).curateItems(Arrays.asList(screenshot, photo), null, new Curator.OnCurationListener() {
            @Override public void onCurationStarted(Curator curator) { }
            @Override public void onCurationProgress(Curator curator, double value) { progress.add(value); }
            @Override public void onCurationCompleted(Curator curator) { progress.add(1.0); }
        });

        assertTrue(screenshot.getCurationInfo().isNonPersonal());
        assertFalse(photo.getCurationInfo().isNonPersonal());
        assertEquals(Arrays.asList(0.0, 0.5, 1.0), progress);
    }

    @Test
    public void withoutTheSdkKeyNoItemIsCurated() throws Exception {
        RealTimesSDK.initialize(app, null);

        assertFalse(new MontageCurator(app).getCurationInfo(photoRecord("IMG_2.jpg")).isPresent());
    }

    private StorageRecord photoRecord(String name) throws Exception {
        File photo = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        for (int x = 0; x < 320; x += 20) {
            canvas.drawRect(x, 0, x + 10, 240, paint);
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Table table = Controller.getInstance().getConnector().getSourceById(2048).getActiveTable();
        StorageRecord record = table.newRecord();
        record.put(record.indexOf("name"), name);
        record.put(record.indexOf("media_type"), "picture");
        record.put(record.indexOf("item_path"), "file://" + photo.getPath());
        record.put(record.indexOf("creation_date"), 1700000000000L);
        return record;
    }
}
