package com.gallavio.android.activities.welcomescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
    public void loginButtonOpensTheLoginScreen() throws Exception {
        AndroidWelcomeScreen welcome = ScreenRoute.<AndroidWelcomeScreen>open(Controller.ScreenID.WELCOME_SCREEN_ID, null).get();

        welcome.findViewById(R.id.welcomescreen_main_action).performClick();

        Intent next = ScreenRoute.awaitNextStarted();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
