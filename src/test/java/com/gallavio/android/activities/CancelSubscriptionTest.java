package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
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
 * the plans screen with a cancel link; cancelling puts the account back on the free plan.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelSubscriptionTest {

    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaidPlanIsCancelledFromTheScreenBackToTheFreePlan() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("payer")) {
            app.onPremiumPlan();
            AndroidChooseSubscriptionScreen screen = ScreenRoute.<AndroidChooseSubscriptionScreen>open(
                    Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, null).get();
            ListView list = screen.findViewById(R.id.subscriptions_list);
            SignedInApp.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, "the plans");
            android.view.View current = list.getAdapter().getView(0, null, list);
            assertEquals("Premium", ((TextView) current.findViewById(R.id.choosesubscription_lblcurrentplan_title)).getText().toString());
            TextView cancel = current.findViewById(R.id.choosesubscription_lblUnsubscribe);
            assertEquals(android.view.View.VISIBLE, cancel.getVisibility());
            assertEquals(screen.getString(R.string.choosesubscription_lblCancel_renewal), cancel.getText().toString());

            cancel.performClick();
            clickPositive();
            SignedInApp.await(() -> ServerInput.answers(app, "subscription?action=get", "\"plan\":\"standard\""), "the plan cancelled");
        }
    }
}
