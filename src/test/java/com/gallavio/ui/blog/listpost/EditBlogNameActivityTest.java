/*
 * Creates a blog named old-name on the server and starts the rename screen with that name and the
 * address the server returned. It then types a new address and saves from the menu. The test waits
 * for the screen to finish, then checks both the result code the caller receives and the name the
 * server now reports.
 */
package com.gallavio.ui.blog.listpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** Renaming the blog's address: the new name is saved on the server and handed back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class EditBlogNameActivityTest {

    @Test
    public void theNewNameIsSavedAndReturned() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The server's reply carries the blog's url, which the regex below pulls out as the
            // CURRENT_URL extra.
            String blog = ServerInput.post(app, "blog?action=save", "{\"data\":{\"blog\":{\"name\":\"old-name\"}}}");
            // As the blog list starts it: the blog's name and address.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBlogNameActivity.class)
                    .putExtra("CURRENT_NAME", "old-name")
                    .putExtra("CURRENT_URL", blog.replaceAll("(?s).*\"url\":\"([^\"]*)\".*", "$1"));
            EditBlogNameActivity screen = ScreenRoute.<EditBlogNameActivity>start(intent).get();
            ((EditText) screen.findViewById(R.id.newblogaddress)).setText("lisbon-days");
            // Passes only if the save item exists in the menu and was acted on.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_save_address));

            // The screen finishing is the sign that the save has completed, so the result code is
            // read only after it.
            SignedInApp.await(screen::isFinishing, "name saved");
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // Asks the server directly, so the check does not depend on anything the screen shows.
            assertTrue(ServerInput.answers(app, "blog?action=get", "\"name\":\"lisbon-days\""));
        }
    }
}
