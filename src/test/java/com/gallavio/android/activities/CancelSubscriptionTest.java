/*
 * Puts the signed-in account on the premium plan and opens the plans screen, whose current-plan
 * row must read Renews on with a cancel link. Cancelling through the confirm dialog must make the
 * server report the status canceled while the plan stays premium. The account screen must then
 * show a canceled message and the plan with Ends on and the date read earlier. The plans screen
 * must show Expires on that date with an enable-renewal link. The date is read once and reused, so
 * the three views are compared with each other rather than with a fixed value.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A paid plan (put on by the test's own call: the stand-in takes no payment) shows its renewal on
 * the plans screen with a cancel link; cancelling ends the renewal: the plan stays until its end
 * date, the account screen still shows it with its date and tells it was cancelled, and the plans
 * screen tells when it expires.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelSubscriptionTest {

    /**
     * Idles so the dialog the click posted is shown, presses the latest dialog's positive button,
     * then idles again so the work that button posts runs before the test continues.
     */
    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaidPlansRenewalIsCancelledFromTheScreenAndThePlanStaysUntilItsEnd() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("payer")) {
            app.onPremiumPlan();
            AndroidChooseSubscriptionScreen screen = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView list = screen.findViewById(R.id.subscriptions_list);
            // Waits for both plan rows; row 0 is then read as the current plan.
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the plans");
            // getView with no view to recycle builds a new row, so the checks read the adapter's
            // own binding.
            android.view.View current = list.getAdapter().getView(0, null, list);
            assertEquals("Premium", ((TextView) current.findViewById(R.id.choosesubscription_lblcurrentplan_title)).getText().toString());
            assertEquals("Renews on", ((TextView) current.findViewById(R.id.choosesubscription_lblexpirationText)).getText().toString());
            // The renewal date is kept as shown text, to compare with the account screen and the
            // later plans screen.
            String date = ((TextView) current.findViewById(R.id.choosesubscription_lblexpiration)).getText().toString();
            TextView cancel = current.findViewById(R.id.choosesubscription_lblUnsubscribe);
            assertEquals(android.view.View.VISIBLE, cancel.getVisibility());
            assertEquals(screen.getString(R.string.choosesubscription_lblCancel_renewal), cancel.getText().toString());

            cancel.performClick();
            clickPositive();
            // Polls the subscription endpoint until its answer holds the canceled status, since
            // the cancel reaches the server asynchronously.
            SignedInApp.await(() -> ServerInput.answers(app, "subscription?action=get", "\"status\":\"canceled\""), "the renewal cancelled");
            // Cancelling ends only the renewal; the plan field still reads premium.
            assertTrue(app.get("subscription?action=get").contains("\"plan\":\"premium\""));

            Bundle extras = new Bundle();
            extras.putInt("TABID", 1);
            ScreenRoute.forgetStarted();
            AndroidAccountSettingsScreen account = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, extras).get();
            // The status view may not exist yet, so the check is null-safe and waits until the
            // view is visible.
            SignedInApp.await(() -> {
                View status = account.findViewById(R.id.account_settings_terminate_status_text);
                return status != null && status.getVisibility() == View.VISIBLE;
            }, "the plan's status");
            assertEquals("Your plan was canceled today.",
                    ((TextView) account.findViewById(R.id.account_settings_terminate_status_text)).getText().toString());
            View plan = account.findViewById(R.id.account_settings_active_subscription);
            assertEquals(View.VISIBLE, plan.getVisibility());
            assertEquals("Premium", ((TextView) plan.findViewById(R.id.subscription_title)).getText().toString());
            // The same date the plans screen showed, now prefixed with Ends on.
            assertEquals("Ends on " + date, ((TextView) plan.findViewById(R.id.subscription_expiration)).getText().toString());

            // The plans screen: the plan expires on its date, with a link to renew it.
            AndroidChooseSubscriptionScreen plans = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView again = plans.findViewById(R.id.subscriptions_list);
            // A new plans screen has its own list, so its two rows are awaited again before row 0
            // is read.
            SignedInApp.await(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2, "the plans again");
            android.view.View cancelled = again.getAdapter().getView(0, null, again);
            assertEquals("Expires on", ((TextView) cancelled.findViewById(R.id.choosesubscription_lblexpirationText)).getText().toString());
            assertEquals(date, ((TextView) cancelled.findViewById(R.id.choosesubscription_lblexpiration)).getText().toString());
            // The link that read cancel renewal before now offers to enable renewal.
            assertEquals(plans.getString(R.string.choosesubscription_lblEnable_renewal),
                    ((TextView) cancelled.findViewById(R.id.choosesubscription_lblUnsubscribe)).getText().toString());
        }
    }
}
