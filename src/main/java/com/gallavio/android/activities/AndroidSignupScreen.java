package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.platform.ServiceLocator;
import app.screen.AccountView;
import app.wiring.AppFactory;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Signup screen, started for SIGNUP_SCREEN_ID: phone number and password, the CAPTCHA image and the
 * code field the SignupScreenController shows, and the signup button.
 */
public class AndroidSignupScreen extends ScreenBasicFragmentActivity implements AccountView {

    private IntlPhoneInput usernameEntry;
    private EditText passwordEntry;
    private EditText codeEntry;
    private ImageView captchaImage;
    private String serverUrl;
    private SignupScreenController signupPresenter;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsignup);
        usernameEntry = findViewById(R.id.signupscreen_username);
        usernameEntry.getPhoneEditText().setHint(R.string.signupscreen_phone_hint);
        usernameEntry.setDefaultByDialCode(Integer.parseInt(getString(R.string.default_country_code)));
        passwordEntry = findViewById(R.id.signupscreen_password);
        codeEntry = findViewById(R.id.signupscreen_code);
        captchaImage = findViewById(R.id.signupscreen_captcha);
        findViewById(R.id.signupscreen_btnsignup).setOnClickListener(this::onSignupClicked);

        signupPresenter = new SignupScreenController(AppInitializer.getInstanceCompat(this).getController(), this,
                ServiceLocator.getFeatureFlags(), AppFactory.createCaptchaManager(), AppFactory.getDialogManager(),
                getApplicationContext(), AppFactory.createSignupStateTracker(getApplicationContext()));
        signupPresenter.saveCurrentAccount();
    }

    /** Once the code field shows (SMS verification), the button sends the code. */
    private void onSignupClicked(View view) {
        if (codeEntry.getVisibility() == View.VISIBLE) {
            signupPresenter.onCodeEntered(codeEntry.getText().toString());
        } else {
            signupPresenter.onSignupButtonPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (!signupPresenter.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setUsername(String username) {
        runOnUiThread(() -> usernameEntry.getPhoneEditText().setText(username));
    }

    @Override
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /** As the login screen sends it: as typed where the server has one country code, else as its phone field's. */
    @Override
    public String getUsername() {
        if (AppInitializer.getInstanceCompat(this).getController().getSystemInformation().isSingleCountryCode()) {
            return usernameEntry.getPhoneEditText().getText().toString();
        }
        return AndroidLoginScreen.getUsername(usernameEntry);
    }

    @Override
    public void setPasswordText(String password) {
        runOnUiThread(() -> passwordEntry.setText(password));
    }

    @Override
    public void clearCredentials() {
        setUsername("");
        setPasswordText("");
    }

    @Override
    public String getServerUrlText() {
        return serverUrl;
    }

    @Override
    public String getPassword() {
        return passwordEntry.getText().toString();
    }

    /** This screen has no token field. */
    @Override
    public String getToken() {
        return null;
    }

    /** The CAPTCHA is shown: the code field takes its text. */
    @Override
    public void showCaptcha() {
        runOnUiThread(() -> {
            captchaImage.setVisibility(View.VISIBLE);
            codeEntry.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void setCode(String name) {
        runOnUiThread(() -> codeEntry.setText(name));
    }

    /** Back to the first step: phone number and password only. */
    @Override
    public void hideCaptcha() {
        runOnUiThread(() -> {
            captchaImage.setVisibility(View.GONE);
            codeEntry.setVisibility(View.GONE);
        });
    }

    /** SMS verification: the code field waits for the code sent to the phone. */
    @Override
    public void showCodeEntry() {
        runOnUiThread(() -> codeEntry.setVisibility(View.VISIBLE));
    }

    @Override
    public String getCode() {
        return codeEntry.getText().toString();
    }

    @Override
    public void setCaptchaImage(byte[] avatar) {
        runOnUiThread(() -> captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length)));
    }

    /** As the login screen: finishing keeps the signup screen off the back stack. */
    @Override
    public void openNextScreen() {
        Intent intent = AppFactory.createStartupFlow(false, getApplicationContext())
                .createIntentForScreen(getScreenId(), this);
        AppFactory.createDefaultSettings().startActivity(this, intent);
        finish();
    }
}
