/*
 * The screen is opened through ScreenRoute, and the test waits for its two plans and clicks the
 * choose button on the second row. It accepts the terms and plan dialogs and captures the
 * confirmation intent. The confirmation activity is then built by hand, confirmed, and its result
 * is handed back to the screen. Finally the test waits for the payment-required dialog and asks
 * the server which plan the user still has.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.android.activities.SubscriptionPlanUpdateConfirmationActivity;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Choosing a paid plan: the user picks it, accepts the terms, confirms the plan and its price; the
 * plan is saved through the server, whose billing stand-in answers unpaid, so the user is told that
 * payment is required and the plan stays the free one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseSubscriptionScreenControllerTest {

    @Test
    public void confirmedPaidPlanIsRefusedUnpaidAndThePlanStays() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("planner")) {
            AndroidChooseSubscriptionScreen screen = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView list = screen.findViewById(R.id.subscriptions_list);
            // The plans load asynchronously, so the test waits for an adapter holding both before
            // picking row 1, the paid one.
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the plans");
            // Earlier recorded starts are dropped so that awaitNextStarted returns the intent
            // produced by this choice.
            ScreenRoute.forgetStarted();
            list.getAdapter().getView(1, null, list).findViewById(R.id.subscriptions_item_available_choose).performClick();
            clickPositive(); // terms
            clickPositive(); // plan
            Intent confirmation = ScreenRoute.awaitNextStarted();

            // Robolectric only records started activities, so the confirmation screen is built
            // from the captured intent.
            SubscriptionPlanUpdateConfirmationActivity confirm = Robolectric.buildActivity(
                    SubscriptionPlanUpdateConfirmationActivity.class, confirmation).setup().get();
            confirm.findViewById(R.id.activity_confirmation_primary_button).performClick();
            ShadowActivity confirmed = shadowOf(confirm);
            assertEquals(Activity.RESULT_OK, confirmed.getResultCode());
            // The result is passed back by hand, as the system would deliver it to the screen that
            // started the confirmation.
            shadowOf(screen).receiveResult(confirmation, confirmed.getResultCode(), confirmed.getResultIntent());

            SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && messageOf((AlertDialog) ShadowDialog.getLatestDialog()).contains(
                            app.controller().getSourceManager().getString("status_payment_required")),
                    "the payment-required message");
            // "standard" is the free plan, which the refused payment leaves in place.
            assertTrue(app.get("subscription?action=get").contains("\"plan\":\"standard\""));
        }
    }

    private static String messageOf(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // With no message view yet it returns an empty string, so the await above keeps polling
        // instead of failing.
        return message == null ? "" : message.getText().toString();
    }

    private static void clickPositive() {
        // Idling first lets the pending dialog show; idling after lets the click's follow-up, such
        // as the next dialog, run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
