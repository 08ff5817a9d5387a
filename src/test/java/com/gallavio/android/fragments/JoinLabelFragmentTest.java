package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.SharedLabelScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ClientActionDispatcher;
import com.gallavio.client.engine.ClientActionResolver;
import com.gallavio.client.engine.DefaultHandlerFactory;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * An album invitation link (client action label/join, as the splash screen dispatches it) takes the
 * main screen to the shared albums screen (SharedLabelScreen with JoinLabelFragment and its
 * LabelAlbumsFragment), which asks a new user with no name to introduce herself, then joins the album
 * on the server and opens the joined album's screen (here an album with no items yet).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinLabelFragmentTest {

    @Test
    public void anInvitationLinkJoinsTheAlbumAndOpensIt() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.signIn("joiner")) { // a new user: no name yet
            String host = "host" + app.user;
            // Another user's album, shared before anything is in it: the album the app stores has no type yet.
            postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Party\"}}");
            String token = postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");

            new ClientActionDispatcher(new ClientActionResolver(), new DefaultHandlerFactory()).dispatch(URI.create(
                    "https://example.org/client-action/label/join/?joinLabelToken=" + token + "&sourceName=Party&sourceTypes=picture"));
            Shadows.shadowOf(application).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            ScreenRoute.forgetStarted();
            ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null);
            Intent shared = ScreenRoute.awaitNextStarted();
            assertEquals(SharedLabelScreen.class.getName(), shared.getComponent().getClassName());
            SharedLabelScreen screen = ScreenRoute.<SharedLabelScreen>start(shared).get();
            assertTrue(screen.getSupportFragmentManager().findFragmentByTag("JoinLabelFragment")
                    .getChildFragmentManager().getFragments().get(0) instanceof com.gallavio.android.activities.LabelAlbumsFragment);
            // She introduces herself (an empty name is refused), then joins.
            ShadowActivity.IntentForResult asked = ScreenRoute.awaitStartedForResult(screen, IntroduceYourselfEditProfileActivity.class);
            IntroduceYourselfEditProfileActivity intro = ScreenRoute.<IntroduceYourselfEditProfileActivity>start(asked.intent).get();
            assertTrue(ScreenMenu.choose(intro, R.id.menuid_edit_profile_confirm));
            assertFalse(intro.isFinishing());
            ShownText.find(intro.findViewById(R.id.fragment_profile_info), EditText.class).setText("Violante Rinaldi");
            assertTrue(ScreenMenu.choose(intro, R.id.menuid_edit_profile_confirm));
            ScreenRoute.forgetStarted();
            Shadows.shadowOf(screen).receiveResult(asked.intent, Shadows.shadowOf(intro).getResultCode(), Shadows.shadowOf(intro).getResultIntent());

            Intent album = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidAlbumCollectionScreen.class.getName(), album.getComponent().getClassName());
            assertEquals("Party", album.getStringExtra("EXTRA_LABEL_NAME"));
            assertTrue(ServerInput.answers(app, "label?action=get", "\"" + app.user + "\""));
            // The joined album's screen opens on the album the app now holds.
            AndroidAlbumCollectionScreen joined = ScreenRoute.<AndroidAlbumCollectionScreen>start(album).get();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Party", ((android.widget.TextView) joined.findViewById(com.gallavio.zefiro.R.id.cover_txt_album_name)).getText().toString());
            // Its header reads as words though the album has no type yet.
            assertEquals("No items · Shared with you", ((android.widget.TextView) joined.findViewById(com.gallavio.zefiro.R.id.cover_txt_items_share)).getText().toString());
        }
    }

    private static String postAs(SignedInApp app, String user, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
