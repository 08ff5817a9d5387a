package com.altarel.IMP.stickeredphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.altarel.IMP.activity.photocollageeditor.StickerLibrary;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;
import com.gallavio.android.CustomApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import settings.AppSettings;
import settings.Preferences;

/**
 * The stickered photo: a sticker put on a library photo is saved with it in the media library
 * (the story's theme), read back by the next library as the same sticker (found by name in the
 * sticker library) at the same place, and StickerRenderer draws it there over the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickeredPhotoTest {

    @Test
    public void aStickerPutOnAPhotoIsKeptWithItAndDrawnWhereItWasPut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        AppState.getInstance().setApplication(app);
        // the featured-track list is still valid: no server is asked
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        File picture = new File(AppSettings.getInstance().getAppTransientDir(app, true), "beach.jpg");
        write(picture, Color.WHITE, 80, 60, Bitmap.CompressFormat.JPEG);
        File heartFile = new File(app.getCacheDir(), "heart.png");
        write(heartFile, Color.RED, 10, 10, Bitmap.CompressFormat.PNG);
        Sticker heart = new Sticker(7, "heart", "love", heartFile.getPath());
        StickerLibrary.setStickerGroups(new ArrayList<>(Collections.singletonList(
                new StickerGroup("love", heartFile.getPath(), new ArrayList<>(Collections.singletonList(heart))))));

        MediaLibrary.init(app);
        DeviceManager.init(app);
        try {
            DeviceManager.getInstance().setRefreshing(true);
            GroupQuery items = new GroupQuery(0);
            items.addKey(new EntityKey("app_transient", MediaEntity.PROPERTY_DEVICE_ID, EntityKey.EQUALS));
            StickeredPhoto photo = new StickeredPhoto(MediaLibrary.getInstance().queryItems(items).get(0));
            StickerOverlay sticker = new StickerOverlay(heart);
            sticker.setWidth(0.25f);
            sticker.setHeight(0.25f);
            sticker.setCenterX(0.25f);
            sticker.setCenterY(0.75f);
            photo.getStickers().addOverlay(sticker);
            MediaLibrary.getInstance().save(Collections.singletonList(photo), null);
        } finally {
            DeviceManager.release();
            MediaLibrary.release();
        }

        StickerOverlay stored;
        MediaLibrary.init(app);
        try {
            List<MediaEntity> groups = MediaLibrary.getInstance().query(new GroupQuery(1));
            StickeredPhoto photo = null;
            for (MediaEntity group : groups) {
                if (group instanceof StickeredPhoto) {
                    photo = (StickeredPhoto) group;
                }
            }
            stored = (StickerOverlay) photo.getStickers().getOverlays().get(0);
        } finally {
            MediaLibrary.release();
        }
        assertEquals("heart", stored.getSticker().getName());
        assertEquals(0.75f, stored.getCenterY(), 0.001f);

        Bitmap drawn = BitmapFactory.decodeFile(picture.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        new StickerRenderer(app, stored).render(new Canvas(drawn), drawn.getWidth(), drawn.getHeight());
        // the sticker is 20 px wide (a quarter of 80), centred on (20, 45); beside it the photo shows
        assertEquals(Color.RED, drawn.getPixel(20, 45));
        assertEquals(Color.RED, drawn.getPixel(14, 50));
        assertTrue(Color.green(drawn.getPixel(34, 45)) > 240);
        assertTrue(Color.green(drawn.getPixel(60, 15)) > 240);
    }

    private static void write(File file, int color, int width, int height, Bitmap.CompressFormat format)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
    }
}
