package accountsettings;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.DateUtils;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage tab of the account screen shows the account's quota as the server reports it and the
 * plan the user is on ("Your plan", with its date); its Upgrade opens the promoted plan only when
 * there is one above the user's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsStorageTest {

    @Test
    public void storageTabShowsTheQuotaAndThePlanTheUserIsOnAndUpgradeOffersNoPlanTheUserIsOn() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.onPremiumPlan();
            new PlansRepository().refreshPlans().blockingAwait(); // the main screen keeps the plans up to date so
            Bundle extras = new Bundle();
            extras.putInt("TABID", 1);
            ScreenRoute.forgetStarted();
            AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, extras).get();
            SignedInApp.await(() -> {
                TextView size = screen.findViewById(R.id.account_settings_storage_size_title);
                return size != null && size.getText().length() > 0;
            }, "storage size shown");
            TextView size = screen.findViewById(R.id.account_settings_storage_size_title);
            assertEquals("5 GB", size.getText().toString());

            // "Your plan": the premium plan the user is on (not one to activate), with its renewal date.
            View plan = screen.findViewById(R.id.account_settings_active_subscription);
            SignedInApp.await(() -> plan.getVisibility() == View.VISIBLE, "the user's plan");
            assertEquals("Your plan", ((TextView) plan.findViewById(R.id.subscription_type)).getText().toString());
            assertEquals("Premium", ((TextView) plan.findViewById(R.id.subscription_title)).getText().toString());
            String renewal = app.get("subscription?action=get").replaceAll("(?s).*\"nextrenewal\":\"([^\"]+)\".*", "$1");
            assertEquals("Ends on " + Controller.getInstance().getSourceManager().formatShortDate(DateUtils.parseCalendar(renewal).getTimeInMillis()),
                    ((TextView) plan.findViewById(R.id.subscription_expiration)).getText().toString());

            // Upgrade opens the plans: the plan the user is on is not promoted.
            View upgrade = screen.findViewById(R.id.account_settings_upgrade);
            assertEquals(View.VISIBLE, upgrade.getVisibility());
            ScreenRoute.forgetStarted();
            upgrade.performClick();
            assertEquals(AndroidChooseSubscriptionScreen.class.getName(),
                    ScreenRoute.awaitNextStarted().getComponent().getClassName());
        }
    }
}
