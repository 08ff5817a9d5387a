package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.source.Label;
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
 * The main screen's highlights tab (HighlightsFragment): the newest highlight first; a highlight card's "Add to album" opens the
 * album picker for the tab's own result; an album picked there gets the highlight's pictures, and a
 * new album's name makes the highlight an album of the user's library under that name (no other
 * album renamed).
 */
@RunWith(RobolectricTestRunner.class)
// Legacy graphics: the highlights' album thumbnails decode on the adapter's own threads.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HighlightsTabTest {

    @Test
    public void addToAlbumMakesTheHighlightAnAlbumOfTheNameChosen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("highlights")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {4, 5, 6});
            String trip = app.upload("picture", "trip.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String snow = app.upload("picture", "snow.jpg", "image/jpeg", new byte[] {7, 8, 9});
            // An album of two pictures first: the albums' item rows then have other ids than their albums.
            Albums.synced(app, "Viaggio misto", beach + "," + trip);
            Label summer = Albums.synced(app, "Summer flashback", trip, "flashback");
            Label dolomiti = Albums.synced(app, "Dolomiti", beach);
            Albums.synced(app, "Winter flashback", snow, "flashback");
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> ShownText.of(screen).contains("Winter flashback")
                    && ShownText.of(screen).contains("Summer flashback"), "the highlights' cards");
            // The newest highlight first: the tab orders them by the time the server created them.
            String cards = ShownText.of(screen);
            assertTrue(cards, cards.indexOf("Winter flashback") < cards.indexOf("Summer flashback"));

            // The album picked gets the highlight's picture.
            ShadowActivity.IntentForResult started = addToAlbum(screen, "Winter flashback");
            AndroidLabelPickerScreen picker = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(picker).contains("Dolomiti"), "the album listed");
            ShownText.clickableAncestor(ShownText.withText(picker.getWindow().getDecorView(), "Dolomiti")).performClick();
            Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
            SignedInApp.await(() -> labelOnServer(app, dolomiti).contains("\"items\":[" + beach + "," + snow + "]"),
                    "the picture added to the album");

            started = addToAlbum(screen, "Summer flashback");
            AndroidLabelPickerScreen namer = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            assertEquals("Summer flashback", LabelPickerRoute.nameNewAlbum(namer, "Beach days"));
            Shadows.shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(namer).getResultIntent());
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            SignedInApp.await(() -> {
                try {
                    return app.post("label?action=get", "{}").contains("\"name\":\"Beach days\"");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }, "the album on the server");
            assertFalse(app.post("label?action=get", "{}").contains("Summer flashback"));
            SignedInApp.await(() -> "Beach days".equals(app.controller().getLabels().getLabelByGuid(summer.getGuid()).getName()),
                    "the highlight renamed on the device");
            assertEquals("Dolomiti", app.controller().getLabels().getLabel(dolomiti.getId()).getName());
        }
    }

    private static String labelOnServer(SignedInApp app, Label label) {
        try {
            return app.post("label?action=get", "{\"data\":{\"labelids\":[" + label.getGuid() + "]}}");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The highlight card's "Add to album": the album picker it starts for its result. */
    private static ShadowActivity.IntentForResult addToAlbum(AndroidMainScreen screen, String highlight)
            throws InterruptedException {
        assertTrue(RowMenu.choose(screen, highlight, R.id.menuid_highlights_add_to_album));
        return ScreenRoute.awaitStartedForResult(screen, AndroidLabelPickerScreen.class);
    }
}
