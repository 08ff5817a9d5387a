package com.gallavio.alvelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The picture of the day: its preview screen (POTDPreviewActivity / LocalPOTDPreviewFragment, opened
 * as the home screen's card opens it) takes the server's picture of the day and shows it; its Go to
 * date opens the main screen (one) at the picture's date.
 */
@RunWith(RobolectricTestRunner.class)
public class POTDPreviewActivityTest {

    @Test
    public void thePreviewShowsTheServersPictureOfTheDay() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The server's picture of the day: the user's newest picture.
            app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            ScreenRoute.forgetStarted();
            POTDPreviewActivity screen = ScreenRoute.<POTDPreviewActivity>open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID, null).get();

            SubsamplingScaleImageView picture = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> picture.getSWidth() > 0, "the picture shown");
            assertEquals(10, picture.getSWidth());

            // Its Go to date opens the main screen once, at the picture's date.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_pic_of_the_day_go_to_date));
            Intent main = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidMainScreen.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getLongExtra("navigatetoitem", 0) > 0);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
