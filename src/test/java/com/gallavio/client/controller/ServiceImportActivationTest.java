/*
 * Offers the service, connects the signed-in user's account to it, refreshes the client's service
 * list and opens the settings screen. The test checks the activate button's label, presses it,
 * waits for the screen to finish, and then checks its result flag and that the server reports the
 * service as importing.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.Button;

import com.gallavio.android.activities.AndroidServiceSettingsScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * An external service's settings screen starts the import from the user's connected account
 * there: the server then imports, and the screen tells its caller the import is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceImportActivationTest {

    @Test
    public void activatingStartsTheImportFromTheConnectedAccount() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        server.offerService("dropbox", "Dropbox");
        try (SignedInApp app = SignedInApp.signIn("ivo")) {
            // Without a connected account the server refuses the import, as the failure test
            // shows.
            server.connectService(app.user, "dropbox", "ivo@dropbox.example");
            // Blocks until the service list is fetched, so the screen opens with the service and
            // its connection known.
            Controller.getInstance().getServices().refreshCompletable().blockingAwait();
            Bundle extras = new Bundle();
            extras.putString("SERVICE_NAME_PARAM", "dropbox");
            AndroidServiceSettingsScreen screen = ScreenRoute.<AndroidServiceSettingsScreen>open(
                    Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, extras).get();
            Button activate = screen.findViewById(R.id.service_settings_activate);
            // The label uses the display name given to offerService, not the service key.
            assertEquals("Import from Dropbox", activate.getText().toString());

            activate.performClick();
            // Polls until the screen is finishing, which it does once the import call returns.
            SignedInApp.await(screen::isFinishing, "the import to start");

            // The extra defaults to false, so a missing flag fails the assertion.
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("RESULT_IMPORT_ACTIVATED", false));
            String held = app.get("externalservice?action=get&servicename=dropbox");
            // The server's import status, not the screen's, proves the import began.
            assertTrue(held, held.contains("\"importstatus\":\"importing\""));
        }
    }
}
