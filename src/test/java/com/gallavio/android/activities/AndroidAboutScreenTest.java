/*
 * Builds the activity directly with Robolectric. It checks the exact version line, that the build
 * stamp holds the current two-digit year and that the terms text carries two URL spans. It then
 * checks that nine logo taps start no activity and that the tenth starts the memory screen.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older about page (nothing in the app opens it; the about id maps to AboutActivity): version,
 * links to the terms and privacy pages, and the memory game after ten taps on the logo.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAboutScreenTest {

    @Test
    public void showsVersionAndLegalLinksAndHidesTheGameBehindTheLogo() throws Exception {
        AndroidAboutScreen screen = Robolectric.buildActivity(AndroidAboutScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), AndroidAboutScreen.class)).setup().get();
        String version = ((TextView) screen.findViewById(R.id.about_appversion)).getText().toString();
        assertEquals(screen.getString(R.string.app_name) + " version "
                + com.gallavio.android.AppInitializer.getInstance().getCustomization().getVersion(), version);
        // The build stamp (yyMMddHHmmss) is this build's, not the epoch's.
        String stamp = ((TextView) screen.findViewById(R.id.about_buildtimestamp)).getText().toString();
        // The last two digits of the current year; the stamp must contain them right after a
        // space.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)).substring(2);
        assertTrue(stamp, stamp.contains(" " + year));
        // getSpans over 0..1000 covers any text up to that length; the cast to Spanned fails if
        // the text was set without spans.
        URLSpan[] links = ((Spanned) ((TextView) screen.findViewById(R.id.about_lbltermsandconditions)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals(2, links.length);
        assertTrue(links[0].getURL(), links[0].getURL().endsWith("/legal/terms"));
        assertTrue(links[1].getURL(), links[1].getURL().endsWith("/legal/privacy"));

        ScreenRoute.forgetStarted();
        // tap runs 1 through 9, so exactly nine clicks happen here.
        for (int tap = 1; tap < 10; tap++) {
            screen.findViewById(R.id.about_imgapplogo).performClick();
        }
        // A null here means the nine taps started nothing; the next tap is the tenth.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screen.findViewById(R.id.about_imgapplogo).performClick();

        assertEquals(AndroidMemoryScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
    }
}
