/*
 * Builds the plain web view screen's intent with a title and a URL, the way the main screen does
 * for its TV panel. The test checks that the screen loads that URL and shows that title in its
 * action bar.
 */
package com.gallavio.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plain web page screen as the main screen opens it (TV panel): its title and its page. */
@RunWith(RobolectricTestRunner.class)
public class BaseWebViewTest {

    @Test
    public void showsTheTitleAndLoadsThePageItWasGiven() {
        Intent intent = BaseWebView.newBuilder()
                .withTitle("TV panel")
                .withUrl("https://tv.example/panel")
                .createIntent(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start and resume. The idle that follows runs
        // any load that was posted to the main looper.
        BaseWebView screen = Robolectric.buildActivity(BaseWebView.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = screen.findViewById(R.id.actwebview_webview);
        assertEquals("https://tv.example/panel", shadowOf(webView).getLastLoadedUrl());
        // The title is read from the support action bar, so the test also requires the screen to
        // install one.
        assertEquals("TV panel", screen.getSupportActionBar().getTitle().toString());
    }
}
