/*
 * Opens the about screen through ScreenRoute and gives its list a layout pass so rows exist as
 * child views. It then checks the row count and the first row's version text. Last, it clicks the
 * third row and checks the intent that the click starts.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about page lists version, copyright and the legal pages; the terms entry opens the terms page. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensTheTermsPage() throws Exception {
        AboutActivity screen = ScreenRoute.<AboutActivity>open(Controller.ScreenID.ABOUT_SCREEN_ID, null).get();
        RecyclerView entries = (RecyclerView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A RecyclerView creates its child views only when it is measured and laid out; without
        // these two calls getChildAt would return null.
        entries.measure(0, 0);
        entries.layout(0, 0, 1080, 1920);
        assertEquals(5, entries.getAdapter().getItemCount());
        String version = ((TextView) entries.getChildAt(0).findViewById(R.id.about_entry_title)).getText().toString();
        // Only the ending is compared, so any text before " version " goes unchecked; on failure
        // the message shows the actual text.
        assertTrue(version, version.endsWith(" version " + com.gallavio.android.AppInitializer.getInstance().getCustomization().getVersion()));

        entries.getChildAt(2).performClick();

        Intent terms = ScreenRoute.awaitNextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString(), terms.getDataString().endsWith("/legal/terms"));
    }
}
