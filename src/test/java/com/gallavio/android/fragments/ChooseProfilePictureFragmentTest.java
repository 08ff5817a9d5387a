/*
 * Drives the profile picture flow end to end in Robolectric. A signed-in user has one listed cloud
 * picture and opens the basic edit-profile screen. The test taps the account image, follows the
 * picker activity that starts, picks the grid's only cell, confirms, and hands the picker's result
 * back to the edit screen by hand. It then polls the test server's profile photo until its bytes
 * match the picked picture. Each step waits on state the step before it produces, so their order
 * matters.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tapping the profile picture opens the picture picker (the user's cloud pictures); the picture
 * picked there becomes the profile photo on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseProfilePictureFragmentTest {

    @Test
    public void uploadsThePickedPictureAsTheProfilePhoto() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // An 8 by 8 JPEG whose exact bytes the server's photo must equal at the end.
            byte[] picture = CloudPictures.image("jpg", 8, 8);
            // The returned key is used later to find the picture's row in the gallery's active
            // table and read its thumbnail path.
            Long beach = CloudPictures.listed(app, "beach.jpg", picture);
            SimpleEditProfileActivity screen = ScreenRoute.<SimpleEditProfileActivity>open(
                    Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID, null).get();
            // Clears the record of started intents, so the next awaited start is the one the tap
            // causes.
            ScreenRoute.forgetStarted();

            screen.findViewById(R.id.account_imageview).performClick();
            Intent picker = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidEditPictureAccountScreen.class.getName(), picker.getComponent().getClassName());

            // The picker lists the user's cloud pictures; the user picks one and confirms.
            AndroidEditPictureAccountScreen pick = ScreenRoute.<AndroidEditPictureAccountScreen>start(picker).get();
            // Takes the last GalleryChronologicalView among the picker's fragments; it stays null
            // if there is none.
            GalleryChronologicalView grid = null;
            for (Fragment page : pick.getSupportFragmentManager().getFragments()) {
                if (page instanceof GalleryChronologicalView) {
                    grid = (GalleryChronologicalView) page;
                }
            }
            // Copied to a local that is never reassigned, so the lambdas below can capture it.
            GalleryChronologicalView gallery = grid;
            SignedInApp.await(() -> gallery.getPresenter().getItemCount() == 1, "the cloud picture");
            RecyclerView cells = gallery.getView().findViewById(R.id.fullsource_gridview);
            // The cells get their click listeners on the main thread.
            SignedInApp.await(() -> cells.getChildCount() == 1 && cells.getChildAt(0).hasOnClickListeners(), "the picture's cell");
            // Idling the main looper after the click runs whatever the click posted before the
            // next wait.
            cells.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The grid shows the picture once its thumbnail is downloaded and stored with it.
            SignedInApp.await(() -> StringUtils.isNotEmpty(MediaMetadataUtils.getThumbnailLocalPath(
                    MediaMetadataUtils.getItemByKey(beach, CloudPictures.gallery(app).getActiveTable()))), "the picture's thumbnail");
            // Confirms through the data source's menu action rather than a toolbar view; the
            // picker must then have set result code 11.
            gallery.getPresenter().getDataSource().getMenu().performIdentifierAction(R.id.menuid_selectpicture_confirm, 0);
            assertEquals(11, shadowOf(pick).getResultCode());
            // Robolectric does not deliver activity results by itself, so the picker's result
            // intent is passed to the edit screen as if the picker had returned.
            shadowOf(screen).receiveResult(picker, 11, shadowOf(pick).getResultIntent());

            // Polls because the upload happens after the result is delivered; photoOnServer gives
            // null until the server serves a JPEG.
            SignedInApp.await(() -> photoOnServer(app) != null, "the uploaded photo");
            assertArrayEquals(picture, photoOnServer(app));
        }
    }

    /**
     * Returns the photo's bytes, or null while the response is not image/jpeg. It turns
     * IOException into IllegalStateException so the await lambdas can call it without a catch.
     */
    private static byte[] photoOnServer(SignedInApp app) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/profile/photo?action=get").openConnection();
            // Basic credentials: the Base64 of the user name and the test password, joined by a
            // colon and encoded as UTF-8.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
            // Reading the content type sends the request. Any other type, such as no photo yet,
            // gives null so the caller keeps polling.
            if (!"image/jpeg".equals(c.getContentType())) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
