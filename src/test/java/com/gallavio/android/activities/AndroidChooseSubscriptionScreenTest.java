/*
 * Signs in, opens the plan chooser and waits for its two-row adapter, then builds rows straight
 * from the adapter rather than laying the list out. Row 0 is the current Standard plan and row 1
 * the Premium offer. Tapping Premium's Choose button leads to two dialogs in turn, and
 * clickPositive confirms each one. The test then checks that the confirmation activity started
 * with the premium plan.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.subscription.model.Plan;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The plans screen lists the current and the other plans and asks to confirm the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class AndroidChooseSubscriptionScreenTest {

    /**
     * Idles the main looper before the click so the dialog posted by the previous action is shown
     * and is the latest one. It idles again after, so work posted by the positive button runs
     * before the next step.
     */
    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsThePlansAndOpensTheConfirmationForTheChosenOne() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidChooseSubscriptionScreen screen = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView list = screen.findViewById(R.id.subscriptions_list);
            // The await ends only once the adapter exists and holds exactly two rows, the current
            // plan and one other.
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the plans");

            // getView with a null convertView inflates a fresh row on each call, so a row can be
            // checked without a layout pass.
            TextView current = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.choosesubscription_lblcurrentplan_title);
            assertEquals("Standard", current.getText().toString());
            assertEquals("Your current plan", ((TextView) list.getAdapter().getView(0, null, list)
                    .findViewById(R.id.choosesubscription_lblcurrentLabel)).getText().toString());
            // Only a user whose plan needs a payment is told of it.
            assertEquals(android.view.View.GONE, screen.findViewById(R.id.choosesubscription_paymentRequired).getVisibility());
            android.view.View premium = list.getAdapter().getView(1, null, list);
            assertEquals("Premium", ((TextView) premium.findViewById(R.id.subscriptions_item_available_display_name)).getText().toString());
            assertEquals("Choose", ((TextView) premium.findViewById(R.id.subscriptions_item_available_choose)).getText().toString());
            // Drops earlier started intents, so the awaited one is the activity the two
            // confirmations lead to.
            ScreenRoute.forgetStarted();
            premium.findViewById(R.id.subscriptions_item_available_choose).performClick();
            // A new user accepts the terms first, then confirms the plan.
            clickPositive();
            // The second confirmation; with only one clickPositive the plan dialog would stay
            // open.
            clickPositive();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(SubscriptionPlanUpdateConfirmationActivity.class.getName(), next.getComponent().getClassName());
            // The extra carries the Plan itself; its name is lowercase, while the row showed the
            // display name Premium.
            assertEquals("premium", ((Plan) next.getSerializableExtra("EXTRA_PLAN")).getName());
        }
    }
}
