/*
 * Signs in, opens the sign-up plan screen and waits until the server's plans arrive. It then
 * checks that the first plan's name and the service-name header are shown. The test taps purchase,
 * confirms in the dialog that opens and waits for the screen to finish. Finally it checks that the
 * screen started the next activity and that the server now records the standard plan for the
 * account.
 */
package com.gallavio.ui.purchaseuponsignup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The plan offered on sign-up: shown from the server's plans, bought after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSinglePlanTest {

    @Test
    public void offersTheServersFirstPlanAndBuysItOnConfirmation() throws Exception {
        SignedInApp.startWorkManager();
        // The try-with-resources block closes the signed-in session when the test ends, whether
        // the test passes or fails.
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PurchaseSinglePlan screen = Robolectric.buildActivity(PurchaseSinglePlan.class,
                    PurchaseSinglePlan.factory().createIntent(RuntimeEnvironment.getApplication())).setup().get();
            View button = screen.findViewById(R.id.btn_purchase_single_plan);
            // The purchase button stays hidden until the plans have loaded, so its visibility is
            // the sign that the offer is ready.
            SignedInApp.await(() -> button.getVisibility() == View.VISIBLE, "plan offered");
            assertEquals("Standard", ((TextView) screen.findViewById(R.id.laycalltoaction_secondary_text)).getText().toString());
            assertEquals("Get the most out of " + screen.getString(R.string.service_name),
                    ((TextView) screen.findViewById(R.id.laycalltoaction_header_text)).getText().toString());
            button.performClick();
            // The tap posts the dialog instead of showing it at once, so the main looper is idled
            // before the shown dialogs are searched.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog confirm = null;
            // Keeps the last AlertDialog that is still showing. If none is showing, confirm stays
            // null and the next line fails the test.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()) {
                    confirm = (AlertDialog) d;
                }
            }
            assertEquals("Subscribe", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The purchase completes asynchronously, and finishing the screen is its visible end.
            SignedInApp.await(screen::isFinishing, "purchase done");
            // Bought: the screen hands over to the app's startup flow.
            assertTrue(org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity() != null);
            // Asks the server directly, so the check covers the stored subscription and not only
            // what the screen shows.
            assertTrue(app.get("subscription?action=get").contains("\"plan\":\"standard\""));
        }
    }
}
