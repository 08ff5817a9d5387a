/*
 * Checks both share actions AndroidReceiveShare takes: a single SEND whose stream is a media store
 * uri backed by a real JPEG file, and a SEND_MULTIPLE whose uris come from another provider. After
 * each, the receiver must start the home screen, and the pictures' names must appear in the name
 * column of source 2048's active table, read through the controller singleton.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SharedPhotos;
import com.gallavio.testsupport.SignedInApp;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Sharing into the app: another app's share intent lands in AndroidReceiveShare, which imports a
 * picture of the device's media store, and pictures another app shares from its own provider
 * (with no file path), into the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreensTest {

    @Test
    public void receivesASharedPictureIntoTheGalleryAndReturnsToTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake store is installed before the picture is added, so the content uri in the SEND
        // intent resolves to the file written below.
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(app.getFilesDir(), "sunset.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 40 by 30 bitmap compressed at quality 90 gives a real JPEG the import can decode;
            // try-with-resources closes the stream before the store points at the file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        try (SignedInApp signedIn = SignedInApp.signIn("sharer")) {
            // Activities started during sign-in are cleared, so the next awaited start is the one
            // the share causes.
            Shadows.shadowOf(app).clearNextStartedActivities();
            // Storage and media location permissions are granted up front, so reading the shared
            // uri does not stop at a permission request.
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            // What Android delivers to the manifest's SEND filter when another app shares a picture.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            // setup drives the receiver through create, start and resume, where the share is
            // handled and the home screen started.
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidHomeScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND, next.getAction());
            assertTrue(SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable(), "name")
                    .contains("sunset.jpg"));

            // The provider is registered before its uris are built, so the receiver can open them;
            // these uris carry no file path, only content.
            SharedPhotos.register();
            Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(
                            SharedPhotos.add("party.jpg", 40, 30), SharedPhotos.add("cake.jpg", 30, 40))));
            Robolectric.buildActivity(AndroidReceiveShare.class, sendMultiple).setup();
            assertEquals(AndroidHomeScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
            List<String> names = SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable(), "name");
            // containsAll lets the earlier picture stay in the table, and the name list as message
            // shows what was imported if either name is missing.
            assertTrue(names.toString(), names.containsAll(List.of("party.jpg", "cake.jpg")));
        }
    }
}
