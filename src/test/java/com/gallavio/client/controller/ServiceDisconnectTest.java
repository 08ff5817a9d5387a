/*
 * Offers the service, connects the signed-in user's account to it on the server, refreshes the
 * client's service list and opens the connection screen. Pressing disconnect shows a confirmation
 * dialog whose "Yes" button is pressed; the test waits for the screen to finish, then checks its
 * result flag and the server's record.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.gallavio.android.activities.AndroidServiceViewConnectionScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * An external service's connection screen disconnects the user's account there once the user
 * confirms: the server no longer holds the connection, and the screen tells its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDisconnectTest {

    @Test
    public void aConfirmedDisconnectRevokesTheConnection() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        server.offerService("dropbox", "Dropbox");
        try (SignedInApp app = SignedInApp.signIn("ugo")) {
            // Connecting before the refresh lets the fetched service data show the account as
            // connected.
            server.connectService(app.user, "dropbox", "ugo@dropbox.example");
            Controller.getInstance().getServices().refreshCompletable().blockingAwait();
            Bundle extras = new Bundle();
            extras.putString("SERVICE_NAME_PARAM", "dropbox");
            AndroidServiceViewConnectionScreen screen = ScreenRoute.<AndroidServiceViewConnectionScreen>open(
                    Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, extras).get();

            screen.findViewById(R.id.service_connection_disconnect).performClick();
            // Lets the confirmation dialog appear before ShadowDialog is asked for the latest one.
            shadowOf(Looper.getMainLooper()).idle();
            // The button is found by its shown text, so a dialog without "Yes" fails the lookup.
            ShownText.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
            // Finishing is taken as the sign that the disconnect call returned.
            SignedInApp.await(screen::isFinishing, "the disconnect");

            // The extra defaults to false, so a missing flag fails the assertion.
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false));
            String held = app.get("externalservice?action=get&servicename=dropbox");
            // The server still returns the service record, now marked unauthorized.
            assertTrue(held, held.contains("\"authorized\":false"));
        }
    }
}
