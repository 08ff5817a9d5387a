package welcome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

/**
 * Welcome screen for OAuth2 login, chosen for auth type 1 with any login screen type other than
 * RALVIREX.
 */
public class OAuth2WelcomeScreenHandler extends WelcomeScreenHandler {

    private Customization customization;

    public OAuth2WelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay,activity);
        // Customization is read once here from the Controller singleton.
        customization = Controller.getInstance().getCustomization();
    }

    private void onOAuth2LoginClicked(View view) {
        AndroidDisplayManager.getDisplayManager(getActivity().getApplicationContext())
                .showScreenById(ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);
    }

    private void openSignupLink(View view) {
        // The getSignupBrowserUrlForOAuth() value is opened as the signup URI. setupView only wires this up when
        // that value is non-empty.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getSignupBrowserUrlForOAuth()));
        this.getActivity().startActivity(i);
    }

    @Override
    public void setupView(View view) {
        super.setupView(view);
        Button button = (Button) view.findViewById(R.id.welcomescreen_main_action);
        button.setText(R.string.welcomescreen_btnLogin);
        button.setOnClickListener(this::onOAuth2LoginClicked);

        // The signup link is shown only when multi-account is on and getSignupBrowserUrlForOAuth() is non-empty.
        // Otherwise the second action keeps its layout state.
        if (customization.isMobileSignupEnabled()) {
            if (StringUtils.isNotEmpty(customization.getSignupBrowserUrlForOAuth())) {
                TextView signupButton =
                        (TextView)view.findViewById(R.id.welcomescreen_second_action);

                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                signupButton.setMovementMethod(LinkMovementMethod.getInstance());
                signupButton.setVisibility(View.VISIBLE);

                String signupText = view.getResources()
                        .getString(R.string.welcomescreen_oauth2_signup_button);

                SpannableString spannableString = new SpannableString(signupText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        openSignupLink(textView);
                    }
                };

                // The span covers the whole text, from 0 to its length, so a tap anywhere on it
                // opens the link.
                spannableString.setSpan(clickableSpan, 0, signupText.length(), 33);
                signupButton.setText(spannableString);
            }
        }

    }
}
