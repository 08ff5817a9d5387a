package com.gallavio.folders.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * The shared-links screen's share of a folder that another device deleted: the server refuses its
 * link, the screen tells so and, back on it, no longer lists the folder (a class of its own: the app
 * keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (FOLDERS_SHARE) at start
public class FolderLinkOfDeletedFolderTest {

    @Test
    public void aFolderDeletedOnAnotherDeviceGetsNoLink() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("bruno")) {
            String folder = ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\"}}")
                    .replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            ServerInput.post(app, "link/folder?action=create", "{\"data\":{\"folderid\":" + folder + "}}");
            ActivityController<FolderLinksScreen> route = ScreenRoute.start(
                    FolderLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication()));
            FolderLinksScreen screen = route.get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "shared folder listed");

            // Another device deletes the folder: its link is refused, and the screen, back, no longer lists it.
            ServerInput.post(app, "media/folder?action=softdelete", "{\"data\":{\"ids\":[" + folder + "]}}");
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Trips", R.id.menuid_share_link_folder));
            SignedInApp.await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()),
                    "the refusal's message");
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            route.pause().resume();
            SignedInApp.await(() -> !ShownText.of(screen).contains("Trips"), "the deleted folder no longer listed");
        }
    }
}
