/*
 * Offers the service without connecting the signed-in user's account there, opens its settings
 * screen and presses activate. The test then waits for the failure toast and checks that the
 * screen is still open and that the server holds an empty import status for the service.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.gallavio.android.activities.AndroidServiceSettingsScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * When the server refuses the import (the user's account at the service isn't connected), the
 * service settings screen says so and stays open, with no import turned on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivationFailureTest {

    @Test
    public void aRefusedImportIsToldAndNothingIsTurnedOn() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        server.offerService("dropbox", "Dropbox");
        // Unlike the activation test, no connectService call is made, so the account stays
        // unconnected and the server refuses.
        try (SignedInApp app = SignedInApp.signIn("pia")) {
            // Blocks until the service list is fetched, so the screen opens with the service
            // known.
            Controller.getInstance().getServices().refreshCompletable().blockingAwait();
            Bundle extras = new Bundle();
            extras.putString("SERVICE_NAME_PARAM", "dropbox");
            AndroidServiceSettingsScreen screen = ScreenRoute.<AndroidServiceSettingsScreen>open(
                    Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, extras).get();

            screen.findViewById(R.id.service_settings_activate).performClick();
            String failed = "The import could not start. Try again later.";
            // Polls for a toast with exactly this text; changing the message string makes this
            // wait fail.
            SignedInApp.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), "the failure message");

            assertFalse(screen.isFinishing());
            String held = app.get("externalservice?action=get&servicename=dropbox");
            // An empty import status means the server never began importing.
            assertTrue(held, held.contains("\"importstatus\":\"\""));
        }
    }
}
