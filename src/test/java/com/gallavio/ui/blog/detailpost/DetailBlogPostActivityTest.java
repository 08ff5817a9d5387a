/*
 * Signs a user in, creates the user's blog and uploads a picture through the server's own calls.
 * It then opens the post screen for that picture, types a description and publishes from the menu.
 * Publishing reaches the server on the app's threads, so the test polls the server's post list
 * until the description appears, and only then checks the post's items.
 */
package com.gallavio.ui.blog.detailpost;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Publishing a new post for a picked picture stores the post, with its text and item, on the server. */
@RunWith(RobolectricTestRunner.class)
public class DetailBlogPostActivityTest {

    @Test
    public void publishingANewPostSavesItOnTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Creates the user's blog on the server before the post screen opens.
            ServerInput.post(app, "blog?action=save", "{\"data\":{\"blog\":{\"name\":\"lisbon-days\"}}}");
            // The returned id is what the post screen is given, and what the saved post's items
            // must list at the end.
            String picture = app.upload("picture", "tram.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // As the blog list starts it once a picture has been picked.
            DetailBlogPostActivity screen = ScreenRoute.<DetailBlogPostActivity>start(DetailBlogPostActivity.createIntent(
                    RuntimeEnvironment.getApplication(), new DetailBlogPostActivity.Config(picture, 2000))).get();
            ((EditText) screen.findViewById(R.id.new_blog_post_description)).setText("Tram 28 at dawn");
            // Passes only if the menu item was found and acted on; the save itself is awaited
            // below.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_publish_new_blog_post));

            // Polls the server's post list, running the main looper between tries, for up to
            // PATIENCE_MS until it holds the typed text.
            SignedInApp.await(() -> ServerInput.answers(app, "blog/post?action=list", "\"description\":\"Tram 28 at dawn\""),
                    "post saved");
            // Runs only once the description is seen, so the saved post is already listed; with
            // one picture, its items array is exactly [id].
            assertTrue(ServerInput.answers(app, "blog/post?action=list", "\"items\":[" + picture + "]"));
        }
    }
}
