/*
 * Opens the welcome screen without signing in, clicks the link in its second-action label, and
 * expects the login screen to be started next while the welcome screen finishes.
 */
package com.gallavio.android.activities.welcomescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWelcomeScreenTest {

    @Test
    public void loginLinkOpensTheLoginScreen() throws Exception {
        AndroidWelcomeScreen welcome = ScreenRoute.<AndroidWelcomeScreen>open(Controller.ScreenID.WELCOME_SCREEN_ID, null).get();

        // With mobile sign-up the main button signs up; signing in is the link under it.
        TextView link = welcome.findViewById(R.id.welcomescreen_second_action);
        Spanned text = (Spanned) link.getText();
        // The first ClickableSpan is clicked directly with the label as its view, in place of a
        // touch; a label with no span fails here with an index error.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);

        // Takes the Intent of the next activity started after the click.
        Intent next = ScreenRoute.awaitNextStarted();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        // Besides starting the login screen, the click must also finish the welcome screen.
        assertTrue(welcome.isFinishing());
    }
}
