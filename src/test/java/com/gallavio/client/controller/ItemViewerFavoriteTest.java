package com.gallavio.client.controller;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Marking a picture as a favourite from the item viewer's bottom bar (SourceHolderFragment's
 * favourite entries): the bar offers the other entry after each choice, and the server keeps the
 * picture a favourite, then no longer one.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerFavoriteTest {

    @Test
    public void theViewerMarksAndUnmarksAFavourite() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("fan")) {
            Long beach = CloudPictures.listed(app, "beach.jpg", CloudPictures.image("jpg", 20, 10));
            AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, beach);

            choose(viewer, R.id.menuid_fragment_mark_non_favorite, R.id.menuid_fragment_mark_favorite);
            SignedInApp.awaitWork(SaveMetadataWorker.class.getName());
            assertTrue(app.get("media/picture?action=get"), app.get("media/picture?action=get").contains("\"favorite\":true"));

            choose(viewer, R.id.menuid_fragment_mark_favorite, R.id.menuid_fragment_mark_non_favorite);
            SignedInApp.awaitWork(SaveMetadataWorker.class.getName(), 2);
            assertFalse(app.get("media/picture?action=get"), app.get("media/picture?action=get").contains("\"favorite\":true"));
        }
    }

    /**
     * Chooses the shown entry of the viewer's bottom bar, sees the other one shown in its place and
     * lets the 3 s pass after which the viewer saves the choice.
     */
    private static void choose(AndroidOpenItemScreen viewer, int shown, int next) throws InterruptedException {
        Menu menu = CloudPictures.bottomBar(viewer);
        assertNotNull(menu.findItem(shown));
        assertTrue(menu.findItem(shown).isVisible());
        assertTrue(menu.performIdentifierAction(shown, 0));
        MenuItem other = menu.findItem(next);
        SignedInApp.await(() -> other.isVisible() && !menu.findItem(shown).isVisible(), "the other favourite entry");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
