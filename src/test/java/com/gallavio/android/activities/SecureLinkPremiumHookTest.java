package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * Secure links are the premium plan's: on the free plan a folder's row offers "Share link securely"
 * with the premium label, the link's permissions screen shows its premium hooks, and a tap on one
 * opens the promoted plan, whose activation the billing refuses (payment required).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the screen asks the server's capabilities, fetched at app start
public class SecureLinkPremiumHookTest {

    @Test
    public void onTheFreePlanASecureLinkLeadsToThePromotedPlanWhichAsksForAPayment() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("free")) {
            new PlansRepository().refreshPlans().blockingAwait(); // the main screen keeps the plans up to date so
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            FoldersScreen folders = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(folders).contains("Trips"), "Trips listed");

            // The row offers the secure share with the premium label; it opens the link's permissions.
            assertEquals("Share link securely  Premium",
                    RowMenu.item(folders, "Trips", R.id.menuid_share_link_folder_with_permissions).getTitle().toString());
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(folders, "Trips", R.id.menuid_share_link_folder_with_permissions));
            LinkPermissionsScreen screen = ScreenRoute.<LinkPermissionsScreen>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> screen.findViewById(R.id.pro_hook_password).getVisibility() == View.VISIBLE, "the password's premium hook");

            ScreenRoute.forgetStarted();
            screen.findViewById(R.id.passwordlayout).performClick();
            AndroidPromotedPlanScreen plan = ScreenRoute.<AndroidPromotedPlanScreen>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> plan.findViewById(R.id.promoted_plan_container).getVisibility() == View.VISIBLE, "the promoted plan");
            plan.findViewById(R.id.btn_promoted_plan_activate).performClick();
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                            .contains("payment required"), "the refusal");
            assertFalse(app.post("link?action=get", "{\"data\":{}}").contains("\"password\":true"));
        }
    }
}
