/*
 * Opens the free-up-space screen for a newly signed-in user with nothing uploaded. It waits until
 * the result layout shows, then checks for the zero-freeable-space message with the progress
 * layout hidden.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The free-up-space screen works out what can be removed; a phone with nothing in the cloud frees nothing. */
@RunWith(RobolectricTestRunner.class)
public class ExpandPhoneFragmentTest {

    @Test
    public void computesTheFreeableSpaceAndSaysThereIsNothingToRemove() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ExpandPhoneActivity screen = ScreenRoute.<ExpandPhoneActivity>open(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID, null).get();

            // The space is computed asynchronously, and the result layout turning visible marks
            // the end of that computation.
            SignedInApp.await(() -> screen.findViewById(R.id.expandphone_cleanup_performed_layout).getVisibility() == View.VISIBLE,
                    "the space computation");

            TextView message = screen.findViewById(R.id.expandphone_cleanup_performed_txt);
            // Compared with the string resource, so only which message is shown is tested, not its
            // wording.
            assertEquals(screen.getString(R.string.expand_phone_screen_freeable_space_is_zero), message.getText().toString());
            // The progress layout must be gone once the result shows, so both are never displayed
            // together.
            assertEquals(View.GONE, screen.findViewById(R.id.expandphone_progress_layout).getVisibility());
        }
    }
}
