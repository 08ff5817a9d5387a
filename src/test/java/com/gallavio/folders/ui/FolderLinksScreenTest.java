package com.gallavio.folders.ui;

import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared-links screen lists the user's folders that have a link, as the server reports them. */
@RunWith(RobolectricTestRunner.class)
public class FolderLinksScreenTest {

    @Test
    public void listsTheFoldersThatHaveASharedLink() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String shared = ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Holidays\"}}")
                    .replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Private\"}}");
            ServerInput.post(app, "link/folder?action=create", "{\"data\":{\"folderid\":" + shared + "}}");

            // The intent the share screen starts it with.
            FolderLinksScreen screen = ScreenRoute.<FolderLinksScreen>start(
                    FolderLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Holidays"), "shared folder listed");
            org.junit.Assert.assertFalse(ShownText.of(screen).contains("Private"));
            org.junit.Assert.assertEquals("Shared folders", screen.getTitle().toString());
        }
    }
}
