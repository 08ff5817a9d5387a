/*
 * Signs in a test account, uploads one picture and saves a face label holding it on the server,
 * then refreshes and syncs labels so the app has the label before the labels screen opens with
 * face-origin arguments. The test checks the label is listed by a FaceLabelsFragment and taps it
 * to open AndroidFaceLabelView. It then checks that the rename item carries the face wording and
 * uses Change cover so the server records the picture as the label's cover. Records of started
 * activities are cleared before the tap, so the intent awaited next is the one the tap caused.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.testsupport.ItemPicker;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import app.platform.ServiceLocator;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The faces screen (AndroidLabelsScreen with origin "face" -> FaceLabelsFragment), opened with the
 * arguments the search suggestions' faces row gives, lists the face labels of the library; a tap
 * on one opens it in the face label view (AndroidFaceLabelView) for that label, with the face
 * menu (naming the face, and Change cover, which makes the picture picked among the face's its
 * cover on the server).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLabelsScreenTest {

    @Test
    public void theFacesScreenListsTheFacesAndOpensOne() throws Exception {
        // The work manager is started first so the refresh and cover work awaited below have a
        // manager to run on.
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("faces")) {
            String item = app.upload("picture", "grandma.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // The id returned by upload is spliced unquoted into the items array, e.g. a returned
            // 17 gives "items":[17].
            app.post("label?action=save", "{\"data\":{\"name\":\"Grandma\",\"origin\":\"face\",\"items\":[" + item + "]}}");
            // The same 2048 goes here and into EXTRA_REFRESHABLE_PLUGIN_ID below; the refresh is
            // awaited before syncLabels so the sync sees the label just saved.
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
            SignedInApp.await(() -> ShownText.of(screen).contains("Grandma"), "the face listed");
            // get(0) relies on the list fragment being the screen's first fragment.
            assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof FaceLabelsFragment);

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Grandma")).performClick();
            Intent intent = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidFaceLabelView.class.getName(), intent.getComponent().getClassName());
            // Robolectric does not launch started activities itself, so the face view is built
            // from the captured intent.
            AndroidFaceLabelView face = ScreenRoute.<AndroidFaceLabelView>start(intent).get();
            assertEquals("Grandma", face.getCurrentLabel().getName());
            android.view.MenuItem rename = org.robolectric.Shadows.shadowOf(face).getOptionsMenu().findItem(com.gallavio.zefiro.R.id.menu_label_rename);
            assertEquals(face.getString(com.gallavio.zefiro.R.string.label_view_menu_name_face), rename.getTitle().toString());

            // choose returns whether the menu handled the item, so a missing or disabled Change
            // cover fails here.
            assertTrue(ScreenMenu.choose(face, com.gallavio.zefiro.R.id.menu_label_setcover));
            ItemPicker.pickAll(face);
            SignedInApp.awaitWork(LabelSetCoverWorker.class.getName());
            String onServer = app.get("label?action=get");
            // The server's body is the failure message; the check needs the cover id to equal the
            // uploaded item's id.
            assertTrue(onServer, onServer.contains("\"coverid\":" + item));
        }
    }
}
