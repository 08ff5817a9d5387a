package com.gallavio.ui.ralvirex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Mobile Connect sign-in the server refuses: this build signs in with basic credentials, of which a
 * signed-out app has none, so the sign-in that follows the validated redirect is refused. The
 * screen tells the user, and no "Please wait…" or "Signing in…" is left open.
 */
@RunWith(RobolectricTestRunner.class)
public class RalviRexRefusedSignInTest {

    @Test
    public void aRefusedSignInAfterTheRedirectEndsWithItsMessage() throws Exception {
        SignedInApp.startServer();
        Controller.getInstance().getConfiguration().setAccessToken(null);
        ActivityController<RalviRexLoginScreen> screen = ScreenRoute.open(Controller.ScreenID.RALVIREX_LOGIN_SCREEN, null);

        shadowOf(screen.get().webView).getWebViewClient().onPageStarted(screen.get().webView,
                Controller.getInstance().getCustomization().getMobileConnectRedirectUrl() + "?code=operator-code&state=operator-state", null);

        String wrong = screen.get().getString(R.string.status_invalid_credentials);
        SignedInApp.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && wrong.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())), "the wrong credentials message");
        assertFalse("a progress dialog left open", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
