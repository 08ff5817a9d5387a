/*
 * Checks that the privacy page screen loads the URL it was built with and exposes a JavaScript
 * bridge named "androidApp". When the page calls that bridge to say it is ready, the screen
 * answers by evaluating Privacy.showPermissions with a Base64 argument. The test decodes that
 * argument as UTF-8 JSON and expects contacts reported as false, since the test grants no contacts
 * permission.
 */
package com.gallavio.ui.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import codec.Base64Codec;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The privacy page: when the page asks for them, the app hands it its permission statuses. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyWebViewScreenTest {

    @Test
    public void givesThePageThePermissionStatusesItAsksFor() throws Exception {
        // As the configuration page opens it (AndroidConfigurationScreen.onPair).
        Intent intent = PrivacyWebViewScreen.builder().setUrl("https://privacy.example/").setTitle("Privacy")
                .createIntent(RuntimeEnvironment.getApplication());
        PrivacyWebViewScreen screen = Robolectric.buildActivity(PrivacyWebViewScreen.class, intent).setup().get();
        // Runs the tasks posted to the main looper, so the page load queued during setup has
        // happened before its URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = screen.findViewById(R.id.actwebview_webview);
        assertEquals("https://privacy.example/", shadowOf(webView).getLastLoadedUrl());

        PrivacyWebViewScreen.JsBridge bridge = (PrivacyWebViewScreen.JsBridge) shadowOf(webView).getJavascriptInterface("androidApp");
        // The reply is posted rather than evaluated inline, so the looper must be idled again
        // before the script is read.
        bridge.readyForPermissions();
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("Privacy.showPermissions('"));
        // Offset 25 is the length of the "Privacy.showPermissions('" prefix checked above, and the
        // last three characters close the call, which leaves only the encoded argument.
        String json = Base64Codec.decode(script.substring(25, script.length() - 3), "UTF-8");
        assertTrue(json, json.contains("{\"contacts\":false}"));
    }
}
