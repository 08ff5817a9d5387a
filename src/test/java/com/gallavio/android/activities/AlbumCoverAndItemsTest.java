package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.view.ActionMode;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ItemPicker;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * An own album's screen (AndroidAlbumView): Change cover makes the picture picked among the album's
 * the album's cover on the server, and Add items puts the pictures picked in the gallery in it; its
 * Select starts the selection mode, its bar prepared for no picture picked, and its pictures
 * tapped, the selection mode's Add to album puts them in the album picked, with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumCoverAndItemsTest {

    @Test
    public void changeCoverAndAddItemsFromTheAlbumsScreen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("cover")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String dune = app.upload("picture", "dune.jpg", "image/jpeg", new byte[] {4, 5, 6});
            Label label = Albums.synced(app, "Trip", beach);
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_setcover));
            ItemPicker.pickAll(screen);
            SignedInApp.awaitWork(LabelSetCoverWorker.class.getName());
            String onServer = app.get("label?action=get");
            assertTrue(onServer, onServer.contains("\"coverid\":" + beach));

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_addto));
            ItemPicker.pickAll(screen);
            SignedInApp.awaitWork(LabelAddItemsWorker.class.getName());
            String after = app.get("label?action=get");
            assertTrue(after, after.matches("(?s).*\"items\":\\[[^\\]]*\\b" + dune + "\\b.*"));

            // Select, in the screen's menu, starts the selection mode, its bar prepared for no picture
            // picked (Select all only); both pictures tapped, Add to album puts them in the album
            // picked, with the app's message.
            Albums.synced(app, "Best", app.upload("picture", "sea.jpg", "image/jpeg", new byte[] {7, 8, 9}));
            GalleryChronologicalView grid = (GalleryChronologicalView) screen.getSupportFragmentManager().getFragments().stream()
                    .filter(GalleryChronologicalView.class::isInstance).findFirst().get();
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 2, "the album's two pictures");
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_enter_multiselect));
            assertEquals(List.of("Select all"), GalleryGrid.shownInBar(grid.getPresenter().getDataSource()));
            ActionMode mode = GalleryGrid.tapAt(grid, 0, 1);
            assertTrue(mode.getMenu().findItem(R.id.menuid_multiselect_addtolabel).isVisible());
            mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_addtolabel, 0);
            ShadowActivity.IntentForResult started = ScreenRoute.awaitStartedForResult(screen, AndroidLabelPickerScreen.class);
            AndroidLabelPickerScreen albums = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(albums).contains("Best"), "the other album listed");
            ShownText.clickableAncestor(ShownText.withText(albums.getWindow().getDecorView(), "Best")).performClick();
            Shadows.shadowOf(screen).receiveResult(started.intent, Shadows.shadowOf(albums).getResultCode(),
                    Shadows.shadowOf(albums).getResultIntent());
            assertEquals("Adding 2 items to Best...", ShadowToast.getTextOfLatestToast());
            assertNull(grid.getPresenter().getDataSource()); // the selection ended
            SignedInApp.awaitWork(LabelAddItemsWorker.class.getName(), 2);
            String best = app.get("label?action=get").replaceAll("(?s).*(\"name\":\"Best\".*?\"items\":\\[[^\\]]*\\]).*", "$1");
            assertTrue(best, best.matches(".*\\b" + beach + "\\b.*") && best.matches(".*\\b" + dune + "\\b.*"));
        }
    }
}
