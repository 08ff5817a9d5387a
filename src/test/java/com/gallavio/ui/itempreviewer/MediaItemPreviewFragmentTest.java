/*
 * Uploads a 10 by 6 PNG, creates a shared link holding it and opens the link's list screen through
 * its own intent factory. Once the list shows one row, tapping that row must start the previewer.
 * The test then starts the captured intent itself and waits for the image view to report the
 * picture's source width.
 */
package com.gallavio.ui.itempreviewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.media.ui.MediaListScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.LinkItemsLoader;

/**
 * An item of a shared link, tapped in the link's list (MediaListScreen), opens in the item
 * previewer (MediaItemPreviewActivity with MediaItemPreviewFragment), which shows the picture
 * loaded from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaItemPreviewFragmentTest {

    @Test
    public void aTappedLinkItemIsShownInThePreviewer() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("viewer")) {
            String picture = app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            // The regex accepts the id with or without quotes, so a reply of "id":42 or "id":"42"
            // both give 42, which is parsed as a long below.
            String link = app.post("media/set?action=create", "{\"data\":{\"set\":{\"items\":[" + picture + "]}}}")
                    .replaceAll("(?s).*\"id\":\"?(\\d+)\"?.*", "$1");
            Intent intent = MediaListScreen.IntentFactory.createIntent(RuntimeEnvironment.getApplication(),
                    MediaListScreen.MediaListScreenOptions.Companion.create("Trip"),
                    LinkItemsLoader.Factory.createLoaderInfo(Long.parseLong(link)));
            MediaListScreen list = Robolectric.buildActivity(MediaListScreen.class, intent).setup().get();
            RecyclerView items = list.findViewById(R.id.media_list_recyclerview);
            // The RecyclerView creates child views only in a layout pass, so each poll lays it out
            // again before counting rows.
            SignedInApp.await(() -> {
                items.measure(1080, 1920);
                items.layout(0, 0, 1080, 1920);
                return items.getChildCount() == 1;
            }, "the link's item listed");

            // Clears earlier started intents, so the intent awaited next is the one the tap
            // starts.
            ScreenRoute.forgetStarted();
            items.getChildAt(0).performClick();
            Intent opened = ScreenRoute.awaitNextStarted();
            assertEquals(MediaItemPreviewActivity.class.getName(), opened.getComponent().getClassName());
            // Robolectric records a started activity without launching it, so the test starts the
            // captured intent itself.
            MediaItemPreviewActivity preview = ScreenRoute.<MediaItemPreviewActivity>start(opened).get();
            GallavioSubsamplingScaleImageView image = preview.findViewById(R.id.item_image);
            // getSWidth is the source image's width, 10 as uploaded, so it matches only once the
            // picture has been loaded from the server.
            SignedInApp.await(() -> image.getSWidth() == 10, "the picture shown");
        }
    }
}
