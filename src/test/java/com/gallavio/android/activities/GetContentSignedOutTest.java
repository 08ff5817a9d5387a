package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gallavio.testsupport.ScreenRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The picker asked for content while nobody is signed in: it shows the app's start (splash, then
 * login) once; back on it still signed out, it closes without a result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetContentSignedOutTest {

    @Test
    public void signedOutPickerShowsTheLoginOnceThenCloses() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_MEDIA_LOCATION");
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .setClassName(RuntimeEnvironment.getApplication(), AndroidGetContentFromScreen.class.getName());
        ScreenRoute.forgetStarted();
        ActivityController<AndroidGetContentFromScreen> picker =
                Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup();

        Intent shown = ScreenRoute.awaitNextStarted();
        assertEquals(AndroidHomeScreen.class.getName(), shown.getComponent().getClassName()); // the splash screen
        assertFalse(picker.get().isFinishing());

        picker.pause().stop().restart().start().resume(); // back from the login, still signed out
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker.get()).getResultCode());
    }
}
