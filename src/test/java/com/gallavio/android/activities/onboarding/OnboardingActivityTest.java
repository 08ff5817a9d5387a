/*
 * Opens the onboarding screen without signing in, checks that the pager has four pages and that
 * the first page shows the intro title, then reads the two action buttons' labels. Clicking the
 * secondary button must start the login screen and finish the onboarding screen. The labels are
 * compared as literal English text, so they depend on the default string resources.
 */
package com.gallavio.android.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The onboarding carousel shows its four highlights; with mobile sign-up the main button signs up
 * and the sign-in button under it leads to the login.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void showsTheHighlightsAndSignInOpensTheLogin() throws Exception {
        OnboardingActivity screen = ScreenRoute.<OnboardingActivity>open(Controller.ScreenID.ONBOARDING_SCREEN_ID, null).get();
        ViewPager pager = screen.findViewById(R.id.onboarding_carousel_view);
        assertEquals(4, pager.getAdapter().getCount());
        // Reads the first child of the pager as the first page, which holds while the pager sits
        // at position 0 as it does just after opening.
        TextView firstTitle = pager.getChildAt(0).findViewById(R.id.onboarding_carousel_title);
        assertEquals(screen.getString(R.string.onboarding_intro_slide_title), firstTitle.getText().toString());

        assertEquals("Sign up", ((TextView) screen.findViewById(R.id.onboarding_signin_primary_action_button)).getText().toString());
        assertEquals("Sign in", ((TextView) screen.findViewById(R.id.onboarding_signin_secondary_action_button)).getText().toString());
        // Both the login screen being started and the onboarding screen finishing are checked
        // after this single click.
        screen.findViewById(R.id.onboarding_signin_secondary_action_button).performClick();

        Intent next = ScreenRoute.awaitNextStarted();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
