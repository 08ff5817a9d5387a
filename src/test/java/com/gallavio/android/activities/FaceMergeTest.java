/*
 * Builds two face labels, each holding one uploaded picture, syncs them and opens the People
 * screen with the face-origin arguments. A long press on Grandma starts selection and a plain tap
 * then adds Granny. The contextual menu must hold Merge alone, and choosing it and confirming the
 * dialog merges the two. The test waits until the server stops answering Granny and checks both
 * picture ids sit in an items array. It then waits for the list to show Grandma only and opens her
 * face view, whose grid must hold both pictures.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the People screen (FaceLabelsFragment, opened as the search suggestions' faces row opens it) a
 * long press starts the selection mode; with two people selected, its Merge, confirmed, makes them
 * one person on the server, who holds the pictures of both, and at once in People, under the kept name.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceMergeTest {

    @Test
    public void twoPeopleSelectedAreMerged() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("merge")) {
            String grandma = app.upload("picture", "grandma.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String granny = app.upload("picture", "granny.jpg", "image/jpeg", new byte[] {4, 5, 6});
            app.post("label?action=save", "{\"data\":{\"name\":\"Grandma\",\"origin\":\"face\",\"items\":[" + grandma + "]}}");
            app.post("label?action=save", "{\"data\":{\"name\":\"Granny\",\"origin\":\"face\",\"items\":[" + granny + "]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();

            Bundle args = new Bundle();
            args.putInt("EXTRA_REFRESHABLE_PLUGIN_ID", 2048);
            args.putString("EXTRA_ORIGIN", "face");
            args.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", true);
            HashMap<String, Boolean> orderBy = new HashMap<>();
            orderBy.put("name", true);
            args.putSerializable("EXTRA_ORDER_BY", orderBy);
            AndroidLabelsScreen screen = ScreenRoute.<AndroidLabelsScreen>open(Controller.ScreenID.LABELS_SCREEN, args).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Granny"), "both people listed");
            View decor = screen.getWindow().getDecorView();
            // The long press must come first: it starts selection mode, so the following tap
            // selects Granny instead of opening her.
            ShownText.clickableAncestor(ShownText.withText(decor, "Grandma")).performLongClick();
            ShownText.clickableAncestor(ShownText.withText(decor, "Granny")).performClick();
            // Idling the main looper lets the action mode and its menu be built before they are
            // read.
            shadowOf(Looper.getMainLooper()).idle();

            // The selection menu is reached by walking the decor view to the ActionBarContextView,
            // then to the ActionMenuView inside it.
            Menu selection = ShownText.find(ShownText.find(decor, ActionBarContextView.class), ActionMenuView.class).getMenu();
            assertEquals(1, selection.size()); // Merge alone
            assertTrue(selection.findItem(R.id.menu_merge_labels).isVisible());
            assertTrue(selection.performIdentifierAction(R.id.menu_merge_labels, 0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The second label is gone once the server's label list no longer contains the name
            // Granny.
            SignedInApp.await(() -> !ServerInput.answers(app, "label?action=get", "Granny"), "one person left");
            String onServer = app.get("label?action=get");
            // (?s) lets .* cross line breaks, [^\]]* keeps the search inside one items array, and
            // \b stops id 12 from matching in [123]; with grandma 12, "items":[12,13] matches.
            // Each id is matched on its own, so each must appear in some items array.
            assertTrue(onServer, onServer.matches("(?s).*\"items\":\\[[^\\]]*\\b" + grandma + "\\b[^\\]]*\\].*")
                    && onServer.matches("(?s).*\"items\":\\[[^\\]]*\\b" + granny + "\\b[^\\]]*\\].*"));
            // People shows one person at once, of the kept name, who holds both pictures.
            SignedInApp.await(() -> !ShownText.of(screen).contains("Granny") && ShownText.of(screen).contains("Grandma"), "one person in People");
            // Cleared so the intent awaited next is the one this tap starts.
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(decor, "Grandma")).performClick();
            AndroidFaceLabelView person = ScreenRoute.<AndroidFaceLabelView>start(ScreenRoute.awaitNextStarted()).get();
            // The grid is the first AbstractFullSourceView among the face view's fragments; get()
            // throws if there is none.
            AbstractFullSourceView grid = (AbstractFullSourceView) person.getSupportFragmentManager().getFragments().stream()
                    .filter(AbstractFullSourceView.class::isInstance).findFirst().get();
            // A count of 2 means the kept person holds the pictures of both.
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 2, "the person's two pictures");
        }
    }
}
