/*
 * Clicks the settings screen's send-log button, polls the server's client logs for the signed-in
 * user until one arrives, and checks the first log's header and username line.
 */
package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertTrue;

import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send log, on the settings screen, sends the app's log to the server's /client-log. */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    @Test
    public void sendLogSendsTheAppsLogToTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("sam")) {
            AndroidSettingsScreen screen = ScreenRoute.<AndroidSettingsScreen>open(
                    Controller.ScreenID.SETTINGS_SCREEN_ID, null).get();
            screen.findViewById(R.id.settingsadvanced_btnsendlog).performClick();
            // Sending is asynchronous, so the list of logs is polled until it is no longer empty
            // before its first entry is read.
            SignedInApp.await(() -> !app.server.clientLogs(app.user).isEmpty(), "the log sent");
            String log = app.server.clientLogs(app.user).get(0);
            // The log text itself is the assertion message, so a failure prints what was actually
            // sent.
            assertTrue(log, log.startsWith(screen.getString(R.string.app_name) + " Log") && log.contains("Username: " + app.user));
        }
    }
}
