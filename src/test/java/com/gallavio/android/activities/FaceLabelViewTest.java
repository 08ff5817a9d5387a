package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.android.work.label.LabelRenameWorker;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A face label opens (AndroidDisplayManager.openLabel, as the faces list does) in the face
 * label view, which lists the label's items only: its base AndroidSourceFilteredView shows the
 * source's own items view (GalleryChronologicalView) filtered by the label. Its Select starts the
 * selection mode, its bar prepared for no picture picked (Select all only); its Name this person
 * names the person, on the server, in the app and in the screen's title. Both pictures tapped, the
 * selection mode's Add to album puts them in the album picked, and in a new album named, which the
 * app lists at once, and the selection ends, as on an album's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLabelViewTest {

    @Test
    public void theFaceLabelViewListsOnlyTheFacesItems() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("facesview")) {
            String item = app.upload("picture", "grandma.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String other = app.upload("picture", "grandma2.jpg", "image/jpeg", new byte[] {7, 8, 9});
            String street = app.upload("picture", "street.jpg", "image/jpeg", new byte[] {4, 5, 6});
            String face = app.post("label?action=save", "{\"data\":{\"name\":\"Grandma\",\"origin\":\"face\",\"items\":[" + item + "," + other + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(face);

            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            Intent intent = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidFaceLabelView.class.getName(), intent.getComponent().getClassName());
            AndroidFaceLabelView screen = ScreenRoute.<AndroidFaceLabelView>start(intent).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            FullSourceViewController items = null;
            for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                if (page instanceof GalleryChronologicalView) {
                    items = ((GalleryChronologicalView) page).getPresenter();
                }
            }
            FullSourceViewController shown = items;
            SignedInApp.await(() -> shown.getItemCount() == 2, "the face's two items listed");
            assertEquals(label.getId(), shown.getLabelFilter().getId());
            SignedInApp.await(() -> "In Grandma".equals(String.valueOf(screen.getSupportActionBar().getTitle())), "the title");

            // Name this person, in the screen's menu, names the person on the server and in the app.
            assertEquals("Name this person", String.valueOf(ScreenMenu.shown(screen, R.id.menu_label_rename).getTitle()));
            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_rename));
            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.alert_dialog_edit_text)).setText("Nonna");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.awaitWork(LabelRenameWorker.class.getName());
            assertTrue(app.get("label?action=get").contains("\"name\":\"Nonna\""));
            assertEquals("Nonna", app.controller().getLabels().getLabel(label.getId()).getName());
            SignedInApp.await(() -> "In Nonna".equals(String.valueOf(screen.getSupportActionBar().getTitle())), "the new name's title");

            // Select, in the screen's menu, starts the selection mode with its bar, prepared for no
            // picture picked: Select all only.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_enter_multiselect));
            ActionMode bar = shown.getDataSource();
            assertNotNull(bar);
            assertEquals(List.of("Select all"), GalleryGrid.shownInBar(bar));

            // Both pictures tapped, Add to album puts them in the album picked; Select again, both tapped,
            // in a new album named: each time the selection ends, as on an album's screen.
            Albums.synced(app, "Best", street);
            GalleryChronologicalView grid = (GalleryChronologicalView) screen.getSupportFragmentManager().getFragments().stream()
                    .filter(GalleryChronologicalView.class::isInstance).findFirst().get();
            ShadowActivity.IntentForResult started = addToAlbum(screen, grid);
            AndroidLabelPickerScreen albums = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(albums).contains("Best"), "the album listed");
            ShownText.clickableAncestor(ShownText.withText(albums.getWindow().getDecorView(), "Best")).performClick();
            Shadows.shadowOf(screen).receiveResult(started.intent, Shadows.shadowOf(albums).getResultCode(),
                    Shadows.shadowOf(albums).getResultIntent());
            assertEquals("Adding 2 items to Best...", ShadowToast.getTextOfLatestToast());
            assertNull(shown.getDataSource()); // the selection ended
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_enter_multiselect));
            started = addToAlbum(screen, grid);
            AndroidLabelPickerScreen namer = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            LabelPickerRoute.nameNewAlbum(namer, "Family");
            Shadows.shadowOf(screen).receiveResult(started.intent, Shadows.shadowOf(namer).getResultCode(),
                    Shadows.shadowOf(namer).getResultIntent());
            assertNull(shown.getDataSource()); // the selection ended
            SignedInApp.await(() -> holds(app, "Best", item, other) && holds(app, "Family", item, other), "both albums hold both pictures");
            // The app lists the new album with both pictures, with no refresh: the next Add to album's picker offers it.
            SignedInApp.await(() -> java.util.stream.Stream.of(item, other).allMatch(i -> app.controller().getLabels()
                    .getLabelsForItem(i, null).stream().anyMatch(l -> "Family".equals(l.getName()))), "the app's Family with both pictures");
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_enter_multiselect));
            AndroidLabelPickerScreen again = ScreenRoute.<AndroidLabelPickerScreen>start(addToAlbum(screen, grid).intent).get();
            SignedInApp.await(() -> ShownText.of(again).contains("Family"), "the picker's Family");
        }
    }

    /** Taps both pictures in the grid, then Add to album in the selection bar shown; returns the album picker started. */
    private static ShadowActivity.IntentForResult addToAlbum(AndroidFaceLabelView screen, GalleryChronologicalView grid)
            throws InterruptedException {
        ActionMode mode = GalleryGrid.tapAt(grid, 0, 1);
        assertTrue(mode.getMenu().findItem(R.id.menuid_multiselect_addtolabel).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_addtolabel, 0);
        return ScreenRoute.awaitStartedForResult(screen, AndroidLabelPickerScreen.class);
    }

    /** Whether the server's album of the name holds the items. */
    private static boolean holds(SignedInApp app, String album, String... items) {
        try {
            String label = app.get("label?action=get").replaceAll("(?s).*(\"name\":\"" + album + "\".*?\"items\":\\[[^\\]]*\\]).*", "$1");
            return label.startsWith("\"name\"") && java.util.Arrays.stream(items).allMatch(i -> label.matches("(?s).*\\b" + i + "\\b.*"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
