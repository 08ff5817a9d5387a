/*
 * Sets up the welcome screen's two actions based on isMobileSignupEnabled: either signup as the
 * main button with login as an inline link, or login as the only button. Login opens the login
 * screen and closes this one. Signup opens either a web view, whose result comes back through
 * onActivityResult, or the terms-of-service screen with signup_on_accept. A successful web view
 * result carries encoded credentials, which are decoded and passed to the login screen as
 * auto-login data.
 */
package welcome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.screen.ScreenNavigator;
import app.wiring.LinkSpans;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import codec.Base64Codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Welcome screen for username/password login, chosen by create() when getAuthTypeDefault() returns 0. In
 * multi-account mode it leads with signup and offers login as a link.
 */
public class BasicWelcomeScreenHandler extends WelcomeScreenHandler {

    private final ScreenNavigator controller;
    private final Customization customization;

    public BasicWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);

        // The display manager serves as the ScreenNavigator for every screen switch here. Both
        // fields come from the application context, so they do not keep the activity alive.
        controller = AndroidDisplayManager.getDisplayManager(activity.getApplicationContext());
        customization = new AndroidCustomization(activity.getApplicationContext());
    }

    private void onLoginClicked(View view) {
        login();
    }

    private void login() {
        Log.info("BasicWelcomeScreenHandler", BasicWelcomeScreenHandler::loginButtonSelectedMessage);
        controller.showScreenById(ScreenID.LOGIN_SCREEN_ID);
        // The login screen is requested first and this screen is closed second, so the flow moves
        // on before the welcome screen goes away.
        controller.closeScreen(getTypedActivity());
    }

    private void performAutoLogin(String username, String password) {
        Log.info("BasicWelcomeScreenHandler", BasicWelcomeScreenHandler::performAutoLoginMessage);

        Map<String, Object> params = new HashMap<>();
        params.put("AUTO_LOGIN_USERNAME", username);
        params.put("AUTO_LOGIN_PASSWORD", password);

        // The plain username and password are passed under the AUTO_LOGIN_* keys for the login
        // screen to use. As in login(), this screen is then closed.
        controller.showScreenWithData(ScreenID.LOGIN_SCREEN_ID, params);
        controller.closeScreen(getTypedActivity());
    }

    private void onSignupClicked(View view) {
        Log.info("BasicWelcomeScreenHandler", BasicWelcomeScreenHandler::signupButtonSelectedMessage);
        // The web view path leaves this screen open, since the result comes back to it.
        // onActivityResult matches that result by the WEB_VIEW_SCREEN_ID ordinal as the request
        // code.
        if (customization.hasSignupWebViewUrl()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("PARAM_URL", customization.getSignupWebViewUrl());
            params.put("PARAM_CALLBACK", customization.getSignupWebViewCallback());

            controller.showScreenWithArgs(ScreenID.WEB_VIEW_SCREEN_ID, getTypedActivity(), params);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("signup_on_accept", Boolean.TRUE);

            controller.showScreenWithData(
                    ScreenID.TERMS_OF_SERVICE_SCREEN_ID, params);
            controller.closeScreen(getTypedActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three checks must pass: the request code equals the web view ordinal, the result is
        // RESULT_OK, and there is a RESULT_TITLE extra. Any other result is ignored and the screen
        // stays as it is.
        if (requestCode == ScreenID.WEB_VIEW_SCREEN_ID.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {

                if (data.hasExtra("RESULT_TITLE")) {
                    String title = data.getStringExtra("RESULT_TITLE");

                    try {

                        // The title carries the encoded "username:password" pair
                        String[] credentials = Base64Codec.decode(title, "UTF-8")
                                .split(":", 2);

                        // With limit 2 only the first colon splits, so "user:pa:ss" gives "user"
                        // and "pa:ss". A title with no colon gives one element, and nothing
                        // happens.
                        if (credentials.length == 2) {
                            performAutoLogin(credentials[0], credentials[1]);
                        }

                    } catch (Exception ex){
                        // Decoding failures are only logged, and the user stays on the welcome
                        // screen.
                        Log.error("BasicWelcomeScreenHandler", BasicWelcomeScreenHandler::parseCredentialsFailedMessage, ex);
                    }

                }

            }
        }
    }

    @Override
    public void setupView(View view) {
        super.setupView(view);

        // This reads the customization from the Controller singleton, not from the customization
        // field used by onSignupClicked.
        if (Controller.getInstance().getCustomization().isMobileSignupEnabled()) {
            Button button = (Button) view.findViewById(R.id.welcomescreen_main_action);
            button.setText(R.string.welcome_screen_get_started_button);
            button.setOnClickListener(this::onSignupClicked);

            String loginLink = getActivity().getResources()
                    .getString(R.string.welcome_screen_login_link);

            String linkText = getActivity().getResources()
                    .getString(R.string.welcomescreen_btnLogin);

            // Fills the placeholder with the login label. For example, "Have an account?
            // ${LOGIN_TEXT}" with "Log in" becomes "Have an account? Log in", and linkText is then
            // passed to LinkSpans with login() as the click action.
            loginLink = loginLink.replace("${LOGIN_TEXT}", linkText);

            TextView linkTextView = (TextView) view.findViewById(R.id.welcomescreen_second_action);

            LinkSpans.setLinkText(linkTextView, LinkSpans.toClickableSpannable(loginLink, linkText,
                    this::login));
            linkTextView.setVisibility(View.VISIBLE);

        } else {
            Button button = (Button) view.findViewById(R.id.welcomescreen_main_action);
            button.setText(R.string.welcomescreen_btnLogin);
            button.setOnClickListener(this::onLoginClicked);

            TextView linkTextView = (TextView) view.findViewById(R.id.welcomescreen_second_action);
            // INVISIBLE rather than GONE, so the link keeps its space and the layout does not
            // shift.
            linkTextView.setVisibility(View.INVISIBLE);

        }
    }

    private static String parseCredentialsFailedMessage() {
        return "Failed to parse credentials";
    }

    private static String loginButtonSelectedMessage() {
        return "loginButtonSelected";
    }

    private static String performAutoLoginMessage() {
        return "performAutoLogin";
    }

    private static String signupButtonSelectedMessage() {
        return "signupButtonSelected";
    }
}
