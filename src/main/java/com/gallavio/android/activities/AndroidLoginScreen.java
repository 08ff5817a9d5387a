/*
 * Runs the sign-in form and passes the login itself to a ContactsResetController presenter, which
 * receives this activity as its LoginScreenView. The username is a plain field or an international
 * phone input, chosen by whether the system uses a single country code. The getters and setters
 * below read and fill whichever field is active, and a hidden server field appears after repeated
 * taps on the username field. onCreate closes the screen when an account already exists and no
 * credential check is pending. It then wires the views and builds the presenter, reacts to
 * last-session flags and adds optional recovery links. When the intent carries credentials, it
 * starts an auto-login. onResume and onPause register and unregister the activity with
 * dialogHelper, which also supplies dialogs.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;


import app.analytics.AnalyticsHolder;
import app.family.ContactsResetController;
import app.platform.ServiceLocator;
import app.screen.LoginScreenView;
import app.wiring.AppFactory;

import analytics.monitor.AnalyticsExtras;

import app.analytics.events.AuthenticationReporter;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.DialogManager;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import ui.ToolbarHelper;

import messages.MessageLookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Login screen used to authenticate the user.
 * The login button logic is handled by this activity.
 */
public class AndroidLoginScreen extends BaseActivity implements LoginScreenView {

    private static final String TAG_LOG = "AndroidLoginScreen";

    // Component of this screen
    private EditText passwordEntry;
    private EditText usernameEntry;
    private EditText serverEntry;
    private IntlPhoneInput phoneInput;

    private ContactsResetController loginPresenter;
    private Controller controller;
    private MessageLookup localizer;
    private AndroidDisplayManager dialogHelper;
    private SystemInformation systemInformation;
    private Customization customization;
    private Configuration configuration;

    /**
     * The analytics screen name is itself a localized message, so the tag comes from the message
     * lookup.
     */
    private void trackScreenView() {
        String tag = controller.getSourceManager().getMessage("monitor_tag_activity_loginscreen");
        AnalyticsHolder.monitor.trackScreenName(this, tag, null);
    }

    /**
     * These static suppliers feed the lazy log calls, so the message strings are built only when
     * the log is actually written.
     */
    private static String usernameSetErrorMessage() {
        return "Cannot set the username in the EditText";
    }

    private static String dialCodeErrorMessage(String dialCode) {
        return "Failed to set default dial code from: " + dialCode;
    }

    /**
     * The LOGIN event is recorded with the started phase before the presenter begins the login;
     * the clicked view is not used.
     */
    private void onLoginClicked(View v) {
        final AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_STARTED);
        AnalyticsHolder.monitor.trackEvent(Event.LOGIN, extras);
        loginPresenter.login();
    }

    /**
     * Inside the class, "+-/" is a range covering + , - . and /, so digits, those marks,
     * parentheses and whitespace match. "+1 (555) 010-0" matches and "user1" does not.
     */
    private static boolean isPhoneNumber(String value) {
        return value.matches("[\\d+-/(/)\\s]+");
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }

    @Override
    public void setPassword(String password) {
        passwordEntry.setText(password);
    }

    @Override
    public void setServer(String server) {
        serverEntry.setText(server);
    }

    @Override
    public String getServer() {
        return this.serverEntry.getText().toString();
    }

    @Override
    public void setUsername(String username) {
        // Any exception while filling the active field is logged lazily rather than thrown to the
        // caller.
        try {
            if(systemInformation.isSingleCountryCode()) {
                usernameEntry.setText(username);
            } else {
                phoneInput.getPhoneEditText().setText(username);
            }
        } catch (Exception e) {
            Log.errorLazy(TAG_LOG, AndroidLoginScreen::usernameSetErrorMessage);
        }
    }

    @Override
    public void openNextScreen() {
        // Asks the startup flow for the intent that follows this screen's id, starts it and
        // finishes, so the login screen is not left on the back stack.
        Intent intent = AppFactory.createStartupFlow(false, getApplicationContext())
                .createIntentForScreen(getScreenId(), this);
        AppFactory.createDefaultSettings().startActivity(this, intent);
        finish();
    }

    @Override
    public String getUsername() {
        if (systemInformation.isSingleCountryCode()) {
            return usernameEntry.getText().toString();
        } else {
            return getUsername(phoneInput);
        }
    }

    /**
     * The phone mode's username (the signup screen sends it too): text made only of phone
     * characters is returned as the widget's parsed number. Text with letters is returned as typed,
     * and empty text gives "".
     */
    static String getUsername(IntlPhoneInput phoneInput) {
        // Empty text gives "". "+1 555 0100" is all phone characters, so the widget's getNumber()
        // is returned. "user1" has letters and is returned unchanged.
        String text = phoneInput.getPhoneEditText().getText().toString();
        if (StringUtils.isEmpty(text)) {
            return "";
        } else {
            // Contains alphabetical data?
            if (isPhoneNumber(text)) {
                // Only digits - assuming a phone number has been set
                return phoneInput.getNumber();
            } else {
                // Username contains alphabetical data
                return text;
            }
        }
    }

    @Override
    public String getPassword() {
        return passwordEntry.getText().toString();
    }

    @Override
    public void clearCredentials() {
        // Going through the setters clears whichever username field is active in the current mode.
        setUsername("");
        setPassword("");
    }

    /** This screen has no token field. */
    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The presenter returns true when it has handled back itself; only on false does the
        // default back behaviour run.
        if(!loginPresenter.showPreviousScreen()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final AppInitializer application = AppInitializer.getInstanceCompat(this);

        controller = application.getController();
        customization = application.getCustomization();
        configuration = controller.getConfiguration();

        this.localizer = controller.getSourceManager();
        // The sync manager must also be an AndroidDisplayManager, or this cast throws.
        this.dialogHelper = (AndroidDisplayManager) controller.getSyncManager();

        // Only one account is supported
        if (null != AndroidAccountManager.getAccount(this) && !configuration.isCredCheckPending()) {
            // The toast joins three localized strings with spaces. closeScreen is then asked to
            // close this screen.
            Toast toast = Toast.makeText(this, this
                            .getString(R.string.alert_one_account_supported_1)
                            + " "
                            + this.getString(R.string.account_label)
                            + " "
                            + this
                            .getString(R.string.alert_one_account_supported_2),
                    Toast.LENGTH_LONG);
            toast.show();

            dialogHelper.closeScreen(this);
        }

        setContentView(R.layout.actlogin);

        passwordEntry = (EditText) this
                .findViewById(R.id.account_password_entry);
        serverEntry = (EditText) this
                .findViewById(R.id.account_server_entry);

        View textField;

        // systemInformation must be set here, before the getters and setters run, because they all
        // branch on isSingleCountryCode.
        systemInformation = controller.getSystemInformation();

        if(systemInformation.isSingleCountryCode()) {
            usernameEntry = (EditText) findViewById(R.id.normal_loginscreen_lblusername);
            textField = findViewById(R.id.normal_loginscreen_lblusername_container);
        } else {

            phoneInput = (IntlPhoneInput) findViewById(R.id.loginscreen_lblusername);
            // The phone field accepts free text, because a username may contain letters, and it
            // keeps the keyboard out of fullscreen mode.
            phoneInput.getPhoneEditText().setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE);
            phoneInput.getPhoneEditText().setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            String defaultCC = this.getResources().getString(R.string.default_country_code);

            // Only a numeric default country code is used. If it still fails, for example by being
            // too long for an int, the error is logged and the widget keeps its own default.
            if(StringUtils.isNumeric(defaultCC)) {
                try {
                    int defaultDialCode = Integer.parseInt(defaultCC);
                    phoneInput.setDefaultByDialCode(defaultDialCode);
                } catch (Exception e) {
                    Log.errorLazy(TAG_LOG, () -> dialCodeErrorMessage(defaultCC));
                }
            }

            textField = phoneInput;
        }

        // textField is whichever username control is active, and it takes focus and the tap
        // counter.
        textField.setVisibility(View.VISIBLE);
        textField.setClickable(true);
        textField.requestFocus();
        textField.setOnTouchListener(
                new View.OnTouchListener() {
                    // Counts finger lifts on the username field. The tenth lift brings the count
                    // to 0 and shows the server entry, which then stays visible. Returning false
                    // leaves the field's normal touch handling (focus, cursor) intact.
                    private int tapCountdown = 10;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            tapCountdown--;
                            if (tapCountdown <= 0) {
                                findViewById(R.id.account_server_entry_container)
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                        return false;
                    }
                } );

        Button loginButton = (Button) findViewById(R.id.loginscreen_btnlogin);
        loginButton.setOnClickListener(v -> onLoginClicked(v));

        DialogManager dialogManager = AppFactory.getDialogManager();

        // The presenter gets this activity as its view and the shared dialog manager. It is
        // created before the session flags below because they call into it.
        loginPresenter = new ContactsResetController(application.getController(), this,
                ServiceLocator.getFeatureFlags(), dialogManager);

        // Help user by showing message for last session failure, if happened
        if (configuration.isForcedLogout()) {
            // The three session checks are independent, so more than one presenter call can happen
            // in the same onCreate.
            Log.warnLazy(TAG_LOG, AndroidLoginScreen::http401Message);
            // HTTP 401, bad credentials
            loginPresenter.openFamilyHub();
        }

        if (configuration.isUserDisabled()) {
            Log.warnLazy(TAG_LOG,AndroidLoginScreen::http403Message);
            // HTTP 403, user disabled
            loginPresenter.openFamilyShare();
        }

        if (configuration.isUserDeleted()) {
            Log.warnLazy(TAG_LOG,AndroidLoginScreen::userDeletedMessage);
            // User deleted
            loginPresenter.openFamilyMembers();
        }

        // Show the credentials recovery link according to the customization
        if (customization.isCredentialsRecoveryFromUrl() && customization.getCredentialsRecoveryUrl() != null) {
            localizer = controller.getSourceManager();
            TextView lblPwRecovery = (TextView) findViewById(R.id.loginscreen_lblpasswordrecovery);
            lblPwRecovery.setText(localizer
                    .getMessage("loginscreen_lblCredentialsRecovery"));

            // The pattern ".+" turns the whole label text into one link. The transform filter
            // replaces that text with the customization URL, and the empty scheme leaves the URL
            // unprefixed.
            Linkify.addLinks(lblPwRecovery,
                    Pattern.compile(".+"), "", null,
                    (Linkify.TransformFilter) (matcher, s) -> getRecoveryUrl(matcher, s));
        }

        // Show the password change link according to the customization
        if (customization.isChangePasswordFromUrl() && customization.getChangePasswordUrl() != null) {

            localizer = controller.getSourceManager();
            TextView lblPwChanging = (TextView) findViewById(R.id.loginscreen_lblpasswordchange);
            lblPwChanging.setText(localizer
                    .getMessage("loginscreen_lblPasswordChange"));

            Linkify.addLinks(lblPwChanging,
                    Pattern.compile(".+"), "", null,
                    (Linkify.TransformFilter) (matcher, s) -> getPasswordChangeUrl(matcher, s));
        }

        this.loginPresenter.saveCurrentAccount();

        // Auto-login credentials passed with the intent
        Bundle extras = this.getIntent().getExtras();
        // Auto-login needs both extras. The username goes into the active field and the password
        // into its field before login starts at once, with no button press.
        if(extras != null &&
                extras.containsKey("AUTO_LOGIN_USERNAME") &&
                extras.containsKey("AUTO_LOGIN_PASSWORD")) {
                if(systemInformation.isSingleCountryCode()) {
                    usernameEntry.setText(extras.getString("AUTO_LOGIN_USERNAME"));
                } else {
                    phoneInput.getPhoneEditText().setText(extras.getString("AUTO_LOGIN_USERNAME"));
                }
                passwordEntry.setText(extras.getString("AUTO_LOGIN_PASSWORD"));
                loginPresenter.login();
        }

        AuthenticationReporter.create(AnalyticsHolder.monitor).reportAuthenticationStarted();
    }

    /**
     * Returns the credentials recovery URL
     */
    private String getRecoveryUrl(Matcher m, String url) {
        // The matcher and matched text are ignored; the parameters only satisfy the
        // TransformFilter signature.
        return this.customization.getCredentialsRecoveryUrl();
    }

    private String getPasswordChangeUrl(Matcher m, String url) {
        return this.customization.getChangePasswordUrl();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog that dialogHelper holds for this id takes priority. If dialogHelper is still
        // unset or has none, the default applies.
        if (dialogHelper != null) {
            Dialog progressDialog = dialogHelper.getDialog(id);
            if (progressDialog != null) {
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity is deregistered on pause and registered again in onResume, so dialogHelper
        // treats it as visible only between those two calls.
        dialogHelper.removeVisibleActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ToolbarHelper.attach((Toolbar) findViewById(R.id.toolbar), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is tracked on every resume, not only on the first creation.
        dialogHelper.addVisibleActivity(this);

        trackScreenView();
    }

    private static String http401Message() {
        return "Last session encounter an HTTP 401 ERROR, invalid credentials. Forced logout and warning message shown to user.";
    }

    private static String http403Message() {
        return "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.";
    }

    private static String userDeletedMessage() {
        return "Last session encounter user deleted ERROR. Forced logout and dialog hown to user.";
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }
}
