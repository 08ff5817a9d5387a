/*
 * Signs in, refreshes the plans and opens the promoted plan screen, then waits for its container
 * to become visible. It reads the feature adapter's items, not their views, into a list of names
 * and compares them in order. It then taps activate and waits for a dialog whose message contains
 * payment required. Last, it checks that the current subscription id is still standard.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotedPlanScreenUpdate;
import com.gallavio.dal.PlansRepository;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The promoted plan page shows the plan worth most and its features; activating it without a payment changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPromotedPlanScreenTest {

    @Test
    public void showsThePromotedPlanAndAnUnpaidActivationIsRefused() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The main screen keeps the plans up to date so (AndroidMainScreen).
            new PlansRepository().refreshPlans().blockingAwait();
            AndroidPromotedPlanScreen screen = ScreenRoute.<AndroidPromotedPlanScreen>open(
                    Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID, null).get();
            // The texts below are read only after the container is visible.
            SignedInApp.await(() -> screen.findViewById(R.id.promoted_plan_container).getVisibility() == View.VISIBLE, "the promoted plan");
            assertEquals("Upgrade " + screen.getString(R.string.app_name) + " to Premium", ((TextView) screen.findViewById(R.id.txt_promoted_plan_upgrade_title)).getText().toString());
            // The plan's quota, the user's phone backup and the features of the premium plan's package.
            ListAdapter features = ((ListView) screen.findViewById(R.id.list_promoted_plan_features)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < features.getCount(); i++) {
                // Each item is a VisibleFeature, and getName gives its text, so no rows need to be
                // laid out.
                names.add(((PromotedPlanScreenUpdate.VisibleFeature) features.getItem(i)).getName());
            }
            // Order matters here: List.equals compares element by element.
            assertEquals(List.of("500 GB of space", "Phone backup", "Montages", "Secure links", "Collages"), names);

            screen.findViewById(R.id.btn_promoted_plan_activate).performClick();

            // Each step is null-checked because the dialog may not exist yet or may lack a message
            // view while the await is retrying.
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                            .contains("payment required"), "the refusal");
            // A new SubscriptionHandler reads the configuration as it stands after the refusal.
            assertEquals("standard", new SubscriptionHandler(Controller.getInstance().getConfiguration())
                    .getCurrentSubscription().getId());
        }
    }
}
