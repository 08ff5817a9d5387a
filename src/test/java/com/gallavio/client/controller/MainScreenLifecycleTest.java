package com.gallavio.client.controller;

import static org.junit.Assert.assertFalse;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's presenter keeps its tab screens while the screen is paused and resumed
 * (ViewLifecycleListener: the view on resume, pause, teardown only on destroy).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLifecycleTest {

    @Test
    public void resumingTheMainScreenKeepsItsTabs() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("maria")) {
            ScreenRoute.forgetStarted();
            ActivityController<AndroidMainScreen> main = ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);
            MainScreenController presenter = ReflectionHelpers.getField(main.get(), "mainScreenPresenter");
            assertFalse(presenter.getScreens().isEmpty());

            main.pause().resume();

            assertFalse(presenter.getScreens().isEmpty());
        }
    }
}
