package com.gallavio.ui.blog.listpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The blog screen shows the user's blog (tagline, public or private) and its posts as the server holds them;
 * a public blog's menu offers Make it private once, and once private the blog is not offered it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainBlogActivityTest {

    @Test
    public void showsTheBlogsPostsFromTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ServerInput.post(app, "blog?action=save", "{\"data\":{\"blog\":{\"name\":\"On the road\",\"tagline\":\"Sun and sea\",\"public\":true}}}");
            ServerInput.post(app, "blog/post?action=save",
                    "{\"data\":{\"blogposts\":{\"description\":\"First day in Lisbon\",\"items\":[],\"types\":[]}}}");

            ScreenRoute.forgetStarted();
            MainBlogActivity screen = ScreenRoute.<MainBlogActivity>open(Controller.ScreenID.BLOG_SCREEN, null).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("First day in Lisbon"), "post shown");
            // With the author's picture loading, the blog's state is applied in full: its tagline, and
            // no private-blog banner for a public blog.
            SignedInApp.await(() -> ShownText.of(screen).contains("Sun and sea"), "tagline shown");
            assertFalse(ShownText.of(screen).contains(screen.getString(R.string.blog_private_warning)));

            assertEquals(1, makeItPrivateItems(screen));
            assertTrue(shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.menuid_makeitprivate, 0));
            shadowOf(Looper.getMainLooper()).idle();
            ShownText.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
            SignedInApp.await(() -> ShownText.of(screen).contains(screen.getString(R.string.blog_private_warning)), "the blog private");
            assertEquals(0, makeItPrivateItems(screen));
        }
    }

    /** How many Make it private items the screen's menu shows. */
    private static int makeItPrivateItems(MainBlogActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            count += menu.getItem(i).getItemId() == R.id.menuid_makeitprivate && menu.getItem(i).isVisible() ? 1 : 0;
        }
        return count;
    }
}
