package com.gallavio.folders.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.FileNotFoundException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * A shared folder that another device deleted goes with its contents: a folder inside it gets no link
 * (the screen tells so) and the folder's old link opens no more (a class of its own: the app keeps its
 * first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (FOLDERS_SHARE) at start
public class FolderLinkInsideDeletedFolderTest {

    @Test
    public void aFolderInsideADeletedFolderGetsNoLinkAndItsOldLinkIsRefused() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("carla")) {
            String trips = FolderPick.newFolder(app, "Trips");
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Lisbon\",\"parentid\":" + trips + "}}");
            String url = ServerInput.post(app, "link/folder?action=create", "{\"data\":{\"folderid\":" + trips + "}}")
                    .replaceAll("(?s).*\"url\":\"([^\"]+)\".*", "$1");
            new URL(url).openStream().close(); // the link opens
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, trips);
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Lisbon"), "Lisbon listed in Trips");

            // Another device deletes Trips: Lisbon, inside it, gets no link, and Trips' old link is refused.
            ServerInput.post(app, "media/folder?action=softdelete", "{\"data\":{\"ids\":[" + trips + "]}}");
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Lisbon", R.id.menuid_share_link_folder));
            SignedInApp.await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()),
                    "the refusal's message");
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertThrows(FileNotFoundException.class, () -> new URL(url).openStream().close());
        }
    }
}
