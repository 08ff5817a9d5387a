/*
 * Signs a user in, picks the second of two listed plans on the plans screen, and keeps the intent
 * that choice starts so the confirmation activity can be built directly from it. Once the
 * confirmation screen finishes with RESULT_OK, the same intent and result are handed back to the
 * plans screen by hand, and that is what drives the save. The test then waits for a dialog whose
 * message mentions "payment required" and checks that the stored subscription is still "standard".
 * Each dialog click is wrapped in main-looper idling so that posted dialogs and their handlers run
 * in order.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plan chosen on the plans screen is confirmed on its own screen; confirming makes the app save
 * the plan, and the server (a billing stand-in that takes no payment) refuses the paid plan.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPlanUpdateConfirmationActivityTest {

    /**
     * Idles first so a dialog posted to the main looper is showing before the latest one is read,
     * then idles after the click so its handlers have run before the caller's next step.
     */
    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmsTheChosenPlanAndAnUnpaidPlanIsNotApplied() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidChooseSubscriptionScreen plans = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView list = plans.findViewById(R.id.subscriptions_list);
            // The adapter is filled asynchronously, so this waits until it holds exactly two
            // plans, which makes position 1 below the second plan.
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the plans");
            // Clears the intents started so far, so awaitNextStarted returns the one produced by
            // the plan choice rather than one left over from opening the plans screen.
            ScreenRoute.forgetStarted();
            // Builds the row view for position 1 straight from the adapter and clicks its choose
            // button; the two dialogs handled next follow from this click.
            list.getAdapter().getView(1, null, list).findViewById(R.id.subscriptions_item_available_choose).performClick();
            clickPositive(); // accept the terms
            clickPositive(); // subscribe to Premium
            Intent confirmation = ScreenRoute.awaitNextStarted();

            // setup() runs the activity through create, start and resume with the captured intent
            // as its launch intent.
            SubscriptionPlanUpdateConfirmationActivity screen =
                    Robolectric.buildActivity(SubscriptionPlanUpdateConfirmationActivity.class, confirmation).setup().get();
            // The expected title and price come from the second plan chosen above.
            assertEquals("Change to Premium", ((TextView) screen.findViewById(R.id.activity_confirmation_card_title)).getText().toString());
            assertEquals("2.99 EUR a month", ((TextView) screen.findViewById(R.id.activity_confirmation_card_price)).getText().toString());
            screen.findViewById(R.id.activity_confirmation_primary_button).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

            // Robolectric does not pass an activity result back by itself, so the confirmation's
            // RESULT_OK is delivered to the plans screen here with the same intent.
            shadowOf(plans).receiveResult(confirmation, Activity.RESULT_OK, null);
            // Each part of the condition is checked for null first, because the latest dialog and
            // its message view may not exist yet while polling.
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                            .contains("payment required"), "the refusal");
            // Reads the current subscription from a new handler over the shared configuration, so
            // "standard" shows that the refused plan was not stored.
            assertEquals("standard", new SubscriptionHandler(Controller.getInstance().getConfiguration())
                    .getCurrentSubscription().getId());
        }
    }
}
