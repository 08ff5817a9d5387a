package com.gallavio.ui.blog.listpost;

import static org.junit.Assert.assertFalse;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blog screen shows the user's blog (tagline, public or private) and its posts as the server holds them. */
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
        }
    }
}
