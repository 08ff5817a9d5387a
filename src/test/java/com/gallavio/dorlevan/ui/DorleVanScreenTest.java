package com.gallavio.dorlevan.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.gallavio.media.ui.MediaListScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared links screen lists the user's links to sets of items, as the server reports them;
 * tapping a link opens the list of its items.
 */
@RunWith(RobolectricTestRunner.class)
public class DorleVanScreenTest {

    @Test
    public void listsTheUsersSharedLinksAndOpensOne() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("linker")) {
            String id = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            app.post("media/set?action=save", "{\"data\":{\"set\":{\"items\":[" + id + "]}}}");

            // The intent the share tab's shared links card starts it with.
            DorleVanScreen screen = ScreenRoute.<DorleVanScreen>start(
                    DorleVanScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("1 item"), "link listed");
            ScreenRoute.forgetStarted();

            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "1 item")).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(MediaListScreen.class.getName(), next.getComponent().getClassName());
        }
    }
}
