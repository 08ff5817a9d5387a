/*
 * Opens a one-picture shared album through SharedAlbumPreviewTest's helper and long-presses its
 * item. It then collects the ids of the visible items in the contextual action bar's menu.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A long press on a joined shared album's picture starts its selection mode, whose menu shows only the items its
 * handler takes (Select all, Select none, Download, Remove from album).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumSelectTest {

    @Test
    public void theSelectionModeShowsOnlyItsOwnItems() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("guest")) {
            String host = "host" + app.user;
            String picture = ServerInput.uploadAs(app, host, "picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            AndroidAlbumCollectionScreen screen = SharedAlbumPreviewTest.openSharedAlbum(app, host, picture);
            SharedAlbumPreviewTest.firstItem(screen).performLongClick();
            // Idling lets the action mode's bar be built and its menu filled before the view tree
            // is searched.
            shadowOf(Looper.getMainLooper()).idle();

            ActionBarContextView bar = ShownText.find(screen.getWindow().getDecorView(), ActionBarContextView.class);
            // The mode's items live in the ActionMenuView inside the context bar, so the menu is
            // read from there.
            Menu mode = ShownText.find(bar, ActionMenuView.class).getMenu();
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < mode.size(); i++) {
                if (mode.getItem(i).isVisible()) {
                    shown.add(mode.getItem(i).getItemId());
                }
            }
            // At least one item must show, and every visible id must be among the four allowed;
            // not all four have to show, and any other visible id fails with the id list as
            // message.
            assertTrue(shown.toString(), !shown.isEmpty() && List.of(R.id.menuid_multiselect_selectall, R.id.menuid_multiselect_selectnone,
                    R.id.menuid_multiselect_download, R.id.menuid_multiselect_sharedlabel_removefromlabel).containsAll(shown));
        }
    }
}
