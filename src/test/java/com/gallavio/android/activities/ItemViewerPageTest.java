/*
 * Opens a device picture in the item viewer and checks the page its pager shows. PictureEditRoute
 * creates the picture file and opens the viewer on it. The test then takes the pager's current
 * fragment and checks its class, that it is resumed, that its view sits under the pager, that it
 * is keyed on the route's item, and that its saved state names the file.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A device picture opened in the item viewer (AndroidOpenItemScreen): its pager
 * (SourceHolderViewPager + SourceHolderPagerAdapter) shows the picture's page,
 * PictureSourceHolderFragment, on the picture's file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemViewerPageTest {

    @Test
    public void theViewerShowsThePicturesPage() throws Exception {
        File picture = PictureEditRoute.devicePicture("harbour.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("pages")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);

            SourceHolderViewPager pager = route.viewer.findViewById(R.id.openitem_pager);
            SourceHolderFragment page = pager.getCurrentSourceHolderFragment();
            assertEquals(PictureSourceHolderFragment.class, page.getClass());
            assertTrue(page.isResumed());
            // assertSame requires the page's view to be a direct child of the pager, not nested
            // deeper.
            assertSame(pager, page.getView().getParent());
            assertEquals(route.item.getKey(), page.getItemId2());
            Bundle shown = new Bundle();
            // Saving into a fresh Bundle exposes the "resource" the page keeps. endsWith accepts
            // any prefix before the file's path, so only the path itself has to match.
            page.onSaveInstanceState(shown);
            assertTrue(shown.getString("resource"), shown.getString("resource").endsWith(picture.getPath()));
        }
    }
}
