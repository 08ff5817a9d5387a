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
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage tab of the account screen shows the account's quota as the server reports it; its
 * Upgrade opens the promoted plan only when there is one above the user's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsStorageTest {

    @Test
    public void storageTabShowsTheQuotaTheServerReportsAndUpgradeOffersNoPlanTheUserIsOn() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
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

            // On the premium plan, Upgrade opens the plans: the plan the user is on is not promoted.
            app.onPremiumPlan();
            new PlansRepository().refreshPlans().blockingAwait(); // the main screen keeps the plans up to date so
            View upgrade = screen.findViewById(R.id.account_settings_upgrade);
            assertEquals(View.VISIBLE, upgrade.getVisibility());
            ScreenRoute.forgetStarted();
            upgrade.performClick();
            assertEquals(AndroidChooseSubscriptionScreen.class.getName(),
                    ScreenRoute.awaitNextStarted().getComponent().getClassName());
        }
    }
}
