package com.gallavio.alvelin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The picture of the day: its preview screen (POTDPreviewActivity / LocalPOTDPreviewFragment, opened
 * as the home screen's card opens it) takes the server's picture of the day and shows it, with only
 * the items it takes; its Go to date brings the main screen (one) to the gallery at the picture, and
 * once the picture is no longer in the gallery, says the gallery is still loading.
 */
@RunWith(RobolectricTestRunner.class)
public class POTDPreviewActivityTest {

    @Test
    public void thePreviewShowsTheServersPictureOfTheDay() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The server's picture of the day: the user's newest picture.
            String guid = app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            ActivityController<AndroidMainScreen> main = ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);
            ScreenRoute.forgetStarted();
            POTDPreviewActivity screen = ScreenRoute.<POTDPreviewActivity>open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID, null).get();

            SubsamplingScaleImageView picture = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> picture.getSWidth() > 0, "the picture shown");
            assertEquals(10, picture.getSWidth());
            for (int item : new int[] {R.id.menuid_get_link, R.id.menuid_pic_of_the_day_import, R.id.menuid_post_to_blog,
                    R.id.menuid_post_to_family, R.id.menuid_share_via}) {
                assertNull(ScreenMenu.shown(screen, item));
            }

            // Meanwhile 59 newer pictures come before it in the gallery.
            for (int i = 1; i < 59; i++) {
                app.upload("picture", "later" + i + ".png", "image/png", CloudPictures.image("png", 10, 6));
            }
            CloudPictures.listed(app, "picture", "later59.png", "image/png", CloudPictures.image("png", 10, 6));
            SignedInApp.await(() -> GalleryGrid.of(main.get()).getPresenter().getItemCount() == 60, "60 pictures");
            Long pick = MediaMetadataUtils.findIdByGuid(guid, CloudPictures.gallery(app).getActiveTable());
            assertFalse(GalleryGrid.onScreen(GalleryGrid.of(main.get())).contains(pick));

            // Its Go to date brings the main screen, its gallery at the picture.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_pic_of_the_day_go_to_date));
            Intent intent = ScreenRoute.awaitNextStarted();
            assertSame(main.get(), ScreenRoute.deliver(main, intent));
            GalleryChronologicalView gallery = GalleryGrid.of(main.get());
            SignedInApp.await(() -> GalleryGrid.onScreen(gallery).contains(pick), "the picture on screen");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // The picture deleted on another device and gone from the gallery, Go to date says the gallery is still loading.
            app.post("media/picture?action=delete", "{\"data\":{\"ids\":[" + guid + "]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.await(() -> MediaMetadataUtils.findItemByGuid(guid, CloudPictures.gallery(app).getActiveTable()) == null, "the picture gone");
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_pic_of_the_day_go_to_date));
            String loading = RuntimeEnvironment.getApplication().getString(R.string.error_still_loading_gallery);
            SignedInApp.await(() -> loading.equals(ShadowToast.getTextOfLatestToast()), "the still loading message");
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
