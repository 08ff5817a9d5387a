package com.gallavio.android.work.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import app.wiring.AppFactory;

import wallpaper.FavoritePicturePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LockScreenWorker takes a random favourite of the user's cloud pictures (only favourites) and loads
 * it as the bitmap it sets as the lock-screen wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenWorkerTest {

    @Test
    public void theWallpaperIsTheUsersFavouritePicture() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String id = app.upload("picture", "sunset.png", "image/png", CloudPictures.image("png", 12, 8));
            app.post("media/picture?action=save", "{\"data\":{\"id\":" + id + ",\"favorite\":true}}");
            app.upload("picture", "other.png", "image/png", CloudPictures.image("png", 3, 3));

            // What LockScreenWorker.doWork picks, with the parts it takes from AppFactory. Setting it
            // (WallpaperManager) can't run here: on Robolectric 4.18.1's SDK 35 WallpaperManager's
            // class init needs android.app.wallpaper.WallpaperDescription, which that SDK lacks.
            Bitmap picked = new FavoritePicturePicker(ApplicationProvider.getApplicationContext(),
                    AppFactory.createSubscriptionSapi(),
                    AppFactory.createServiceProvider(ApplicationProvider.getApplicationContext())).pickRandomFavorite();

            assertNotNull(picked);
            assertEquals(12, picked.getWidth());
        }
    }
}
