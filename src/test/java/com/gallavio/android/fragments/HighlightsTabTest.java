package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The main screen's highlights tab (HighlightsFragment): a highlight card's "Add to album" opens the
 * album picker for the tab's own result, and the highlight becomes an album of the user's library
 * under the new album's name chosen there.
 */
@RunWith(RobolectricTestRunner.class)
// Legacy graphics: the highlights' album thumbnails decode on the adapter's own threads.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HighlightsTabTest {

    @Test
    public void addToAlbumMakesTheHighlightAnAlbumOfTheNameChosen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("highlights")) {
            Albums.synced(app, "Summer flashback", app.upload("picture", "trip.jpg", "image/jpeg", new byte[] {1, 2, 3}), "flashback");
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> ShownText.of(screen).contains("Summer flashback"), "the highlight's card");

            assertTrue(RowMenu.choose(screen, "Summer flashback", R.id.menuid_highlights_add_to_album));

            ShadowActivity.IntentForResult started = ScreenRoute.awaitStartedForResult(screen, AndroidLabelPickerScreen.class);
            AndroidLabelPickerScreen picker = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            assertEquals("Summer flashback", LabelPickerRoute.nameNewAlbum(picker, "Beach days"));
            Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            SignedInApp.await(() -> {
                try {
                    return app.post("label?action=get", "{}").contains("\"name\":\"Beach days\"");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }, "the album on the server");
            assertFalse(app.post("label?action=get", "{}").contains("Summer flashback"));
        }
    }
}
