package com.gallavio.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tapping the profile picture opens the picture picker; the picture picked becomes the profile photo on the server. */
@RunWith(RobolectricTestRunner.class)
public class ChooseProfilePictureFragmentTest {

    @Test
    public void uploadsThePickedPictureAsTheProfilePhoto() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            SimpleEditProfileActivity screen = ScreenRoute.<SimpleEditProfileActivity>open(
                    Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID, null).get();
            ScreenRoute.forgetStarted();

            screen.findViewById(R.id.account_imageview).performClick();
            Intent picker = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidEditPictureAccountScreen.class.getName(), picker.getComponent().getClassName());

            byte[] jpeg = CloudPictures.image("jpg", 8, 8);
            byte[] picture = jpeg;
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
            Files.write(file.toPath(), picture);
            // The picker answers as AndroidFullSourceViewController does (result code 11).
            shadowOf(screen).receiveResult(picker, 11, new Intent().putExtra("picture_selected_ok", "file://" + file.getPath()));

            SignedInApp.await(() -> photoOnServer(app) != null, "the uploaded photo");
            assertArrayEquals(picture, photoOnServer(app));
        }
    }

    private static byte[] photoOnServer(SignedInApp app) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/profile/photo?action=get").openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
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
