/*
 * Signs in, opens the main screen and switches its bottom navigation to the share tab. It checks
 * that the first card in the share list is titled Family. Tapping that card must start the family
 * activity. Earlier started activities are cleared first, so the activity awaited afterwards can
 * only come from the tap.
 */
package com.gallavio.ui.share;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The main screen's share tab (ShareFragment): tapping its family card opens the family screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTabTest {

    @Test
    public void tappingTheFamilyCardOpensTheFamilyScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("sharetab")) {
            // Grants the storage, contacts and media-location permissions before the main screen
            // opens, so the test does not depend on any permission request.
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_share);
            // Selecting the tab posts its fragment work, so the looper is idled to lay out the
            // share list before its children are read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Drops any activities the main screen started while opening, so awaitNextStarted
            // returns the one started by the card tap.
            Shadows.shadowOf(app).clearNextStartedActivities();

            RecyclerView cards = screen.findViewById(R.id.share_recyclerview);
            // Index 0 is the first bound card. The title assertion that follows confirms that this
            // card is the family card.
            View family = cards.getChildAt(0);
            assertEquals("Family",
                    ((TextView) family.findViewById(R.id.share_entry_title)).getText().toString());
            family.performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(FamilyActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
