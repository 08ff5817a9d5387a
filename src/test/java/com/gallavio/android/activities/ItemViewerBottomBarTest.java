/*
 * Checks the item viewer's bottom bar and top menu for an uploaded picture and an uploaded video
 * under Robolectric. For each item, the test opens the viewer and reads the visible titles of the
 * bottom bar and of the options menu through shown. It then opens the Cast chooser from the menu's
 * action provider and taps Info on the bar. The cast device is registered once, before the loop,
 * so both viewers see it. Each viewer is finished at the end of its pass before the next one
 * opens.
 */
package com.gallavio.android.activities;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.testsupport.CastDevices;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The item viewer's bottom bar on the user's own picture and video: the page fills it with its
 * actions, none of which the top menu offers again, and Info opens the item's details at once.
 * With a cast device about, the top menu offers Cast, which lists the device as the grid's does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app reads the server's version (folders) at its start
public class ItemViewerBottomBarTest {

    @Test
    public void anOwnPictureAndVideoOfferEachActionOnce() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("owner")) {
            // Registered before any viewer opens, so the device can be listed by both viewers in
            // the loop.
            CastDevices.add("Living room TV", CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            Long beach = CloudPictures.listed(app, "beach.jpg", CloudPictures.image("jpg", 20, 10));
            Long surf = CloudPictures.listed(app, "video", "surf.mp4", "video/mp4", new byte[] {1, 2, 3});
            for (Long item : List.of(beach, surf)) {
                AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, item);
                List<String> offered = shown(CloudPictures.bottomBar(viewer));
                assertTrue(offered.toString(), offered.containsAll(List.of("Share", "Add to favorites",
                        "Add to album", "Add to folder", "Save to device", "Delete", "Info")));
                // Comparing the list's size with that of a set made from it fails on any title
                // shown twice: seven distinct titles give 7 and 7, while a second "Share" would
                // give 8 against 7.
                assertEquals(offered.toString(), offered.size(), new HashSet<>(offered).size());
                List<String> top = shown(shadowOf(viewer).getOptionsMenu());
                // The top menu must hold Cast alone, so no bar action is offered there again; the
                // message prints both lists to show any overlap.
                assertEquals(top + " and " + offered, List.of("Cast"), top);
                MenuItem cast = shadowOf(viewer).getOptionsMenu().findItem(R.id.media_route_menu_item_chromecast);
                MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast);
                // The provider must use the app's own dialog factory, so that the chooser opened
                // next is the app's.
                assertTrue(provider.getDialogFactory() instanceof app.cast.ChromecastController.CastDialogFactory);
                provider.getMediaRouteButton().performClick();
                // idleFor advances the main looper's clock by five seconds and runs the delayed
                // tasks that fall due in that time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the list is refreshed after a short delay
                DialogFragment routes = (DialogFragment) viewer.getSupportFragmentManager()
                        .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
                assertNotNull(ShownText.withText(routes.getDialog().getWindow().getDecorView(), "Living room TV"));
                // Dismissed here so that the Info tap below acts on the viewer with no chooser
                // open.
                routes.dismiss();

                CloudPictures.tapBar(viewer, R.id.menuid_fragment_info);
                SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
                View details = pager.getCurrentSourceHolderFragment().getView().findViewById(R.id.openitem_layitemdetails);
                assertTrue("the item's details shown", details.isShown());
                // Ends this item's viewer before the loop opens the next item's.
                viewer.finish();
            }
        }
    }

    /**
     * Collects the titles of the visible items only, in menu order. A null menu yields an empty
     * list, because the loop tests for null before calling size. String.valueOf turns a null title
     * into "null".
     */
    private static List<String> shown(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }
}
