package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The login rules of AbstractAccountScreenController and AuthenticationController. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInRulesTest {

    @Test
    public void anEmptyPasswordIsRefusedBeforeTheServerIsAsked() throws Exception {
        // The server runs, but no account is created for this user, so the test depends on the
        // refusal happening on the device and not on any server reply.
        SignedInApp.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLoginScreen.class);
        intent.putExtra("AUTO_LOGIN_USERNAME", "carol");
        // A single space: the expected empty-parameters message shows that a blank password is
        // treated as empty.
        intent.putExtra("AUTO_LOGIN_PASSWORD", " ");
        Robolectric.buildActivity(AndroidLoginScreen.class, intent).create().start().resume();
        // Idling the main looper lets the login flow post its dialog before the test reads it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed_empty_params),
                message.getText().toString());
        // The refused login must not have stored the typed username in the configuration.
        assertNotEquals("carol", Controller.getInstance().getConfiguration().getUsername());
    }

    @Test
    public void aPasswordTheServerRefusesIsReportedAsWrongCredentials() throws Exception {
        StandInServer server = SignedInApp.startServer();
        // The account is created straight through the server's signup endpoint, so the login below
        // meets a known password.
        HttpURLConnection signup = (HttpURLConnection) new URL(server.getBaseUrl() + "/sapi/profile?action=signup").openConnection();
        signup.setRequestMethod("POST");
        signup.setDoOutput(true);
        signup.getOutputStream().write("{\"data\":{\"user\":{\"phonenumber\":\"dora\",\"password\":\"secret1\"}}}"
                .getBytes(StandardCharsets.UTF_8));
        // A 200 confirms the account exists, so the later message can only come from the wrong
        // password.
        assertEquals(200, signup.getResponseCode());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLoginScreen.class);
        intent.putExtra("AUTO_LOGIN_USERNAME", "dora");
        // This differs from the signup password, so the server refuses it.
        intent.putExtra("AUTO_LOGIN_PASSWORD", "secret2");
        Robolectric.buildActivity(AndroidLoginScreen.class, intent).create().start().resume();

        String wrong = RuntimeEnvironment.getApplication().getString(R.string.status_invalid_credentials);
        // The refusal arrives from the server asynchronously, so the test polls until the dialog
        // carries the expected text.
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && wrong.equals(((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), "the wrong credentials message");
    }

    @Test
    public void afterAnotherUserSignsInTheNextRefreshListsOnlyTheirLibrary() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp alice = SignedInApp.signIn("alice")) {
            alice.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
        }
        // The first session is closed by try-with-resources before the second user signs in, which
        // switches the account.
        try (SignedInApp bob = SignedInApp.signIn("bob")) {
            bob.upload("picture", "hill.jpg", "image/jpeg", new byte[] {4, 5});
            // Not forced: without the account change's reset this would be an incremental sync.
            ServiceLocator.getRefreshScheduler().onItemsChecked(List.of(2048));
            // The count is 2 because SingleRefreshWork already ran once in the first session.
            SignedInApp.awaitWork("SingleRefreshWork", 2);

            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    bob.controller().getConnector().getSourceById(2048).getSyncSource();
            // The first user's beach.jpg was in this table after the first refresh; finding only
            // hill.jpg shows the account change cleared it.
            assertEquals(List.of("hill.jpg"), SignedInApp.rows(gallery.getItemsTable(), "name"));
        }
    }
}
