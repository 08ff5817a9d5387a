/*
 * Signs in through SignedInApp, then checks the configuration: no credential check is pending, the
 * sync URL equals the server's base URL, and the profile's user id equals the signed-in user.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen signs the user in against the stand-in server (the app's login thread). */
@RunWith(RobolectricTestRunner.class)
public class AndroidLoginScreenSignInTest {

    @Test
    public void signsInWithTheServerAndKeepsItsProfile() throws Exception {
        // Try-with-resources closes the session at the end of the block, even when an assertion
        // fails.
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Configuration configuration = app.controller().getConfiguration();

            assertFalse(configuration.isCredCheckPending());
            assertEquals(app.server.getBaseUrl(), configuration.getSyncUrl());
            assertEquals(app.user, configuration.getProfileModel().getUserId());
        }
    }
}
