/*
 * Checks the launch path for a signed-out user. A launcher intent drives the splash activity
 * through its full lifecycle, and the test expects the welcome screen to start next while the
 * splash finishes itself.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.testsupport.ScreenRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidSplashScreenTest {

    @Test
    public void launcherSplashOpensTheWelcomeScreenForASignedOutUser() throws Exception {
        // The intent carries the main action and launcher category of a home-screen launch, so the
        // splash handles it as a real start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AndroidSplashScreen.class);
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();

        Intent next = ScreenRoute.awaitNextStarted();

        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash called finish, so it does not stay under the welcome
        // screen.
        assertTrue(splash.isFinishing());
    }
}
