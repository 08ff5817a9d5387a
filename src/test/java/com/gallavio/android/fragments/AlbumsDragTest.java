package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.Finger;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen's albums tab with 24 albums, on a phone's screen, shows the first few; a finger's
 * drags up over the list bring the last album into view, and the list reaches down to the bottom
 * navigation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AlbumsDragTest {

    @Test
    public void dragsReachTheLastAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumsdrag")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            for (int i = 1; i < 24; i++) {
                app.post("label?action=save", "{\"data\":{\"name\":\"Album " + i + "\",\"origin\":\"omh\",\"items\":[" + beach + "]}}");
            }
            Albums.synced(app, "Album 24", beach); // syncs all 24
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            RecyclerView list = screen.findViewById(R.id.actlabel_list);
            SignedInApp.await(() -> list.getAdapter().getItemCount() == 24 && list.getChildCount() > 0, "the albums' cards");
            int last = 23;
            assertFalse(shown(list, last)); // not all fit on the screen

            for (int i = 0; i < 10 && !shown(list, last); i++) {
                Finger.dragUp(screen, list);
            }
            assertTrue(shown(list, last));
            // the list reaches down to the bottom navigation: no blank band under the last card
            Rect card = new Rect();
            list.findViewHolderForAdapterPosition(last).itemView.getGlobalVisibleRect(card);
            Rect navigation = new Rect();
            screen.findViewById(R.id.bottom_navigation).getGlobalVisibleRect(navigation);
            assertEquals(navigation.top, card.bottom);
        }
    }

    /** Whether the card at the position is laid out and wholly in the window's view. */
    private static boolean shown(RecyclerView list, int position) {
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(position);
        Rect seen = new Rect();
        return card != null && card.itemView.getGlobalVisibleRect(seen) && seen.height() == card.itemView.getHeight();
    }
}
