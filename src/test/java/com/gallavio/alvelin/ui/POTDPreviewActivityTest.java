package com.gallavio.alvelin.ui;

import static org.junit.Assert.assertEquals;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The picture of the day: its preview screen (POTDPreviewActivity / LocalPOTDPreviewFragment, opened
 * as the home screen's card opens it) takes the server's picture of the day and shows it.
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
        }
    }
}
