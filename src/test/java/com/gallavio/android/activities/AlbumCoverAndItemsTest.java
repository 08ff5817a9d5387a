package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;

import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ItemPicker;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An own album's screen (AndroidAlbumView): Change cover makes the picture picked among the album's
 * the album's cover on the server, and Add items puts the pictures picked in the gallery in it.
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
            app.controller().getSyncManager().setLabelVisible(label, false);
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
        }
    }
}
