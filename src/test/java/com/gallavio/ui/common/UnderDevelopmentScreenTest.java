/*
 * Starts the placeholder screen with an intent for the about screen as its extra, then taps got
 * it. It checks that the next started activity is the about screen, with animation turned off. No
 * sign-in or server is needed.
 */
package com.gallavio.ui.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.gallavio.android.activities.AboutActivity;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The placeholder screen goes on, on "got it", to the screen it was given. (Nothing in the app opens it yet.) */
@RunWith(RobolectricTestRunner.class)
public class UnderDevelopmentScreenTest {

    @Test
    public void gotItOpensTheScreenItWasGiven() throws Exception {
        // Only this intent's target class is checked later.
        Intent then = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnderDevelopmentScreen.class)
                .putExtra("UnderDevScreen_INTENT_TO_CALL", then);
        // setup() runs create, start, resume and visible, so the button exists and can take a
        // click.
        UnderDevelopmentScreen screen = Robolectric.buildActivity(UnderDevelopmentScreen.class, intent).setup().get();

        screen.findViewById(R.id.got_it_button).performClick();

        Intent next = ScreenRoute.awaitNextStarted();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // Masking the flags ignores any other flags on the intent; only the no-animation bit has
        // to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
}
