/*
 * Drives a login screen by reading the server URL, username and password typed into the LoginView,
 * validating and trimming them, and comparing them with the stored custom sync URL and basic
 * credentials from the Configuration. When they differ, or a credential check is still pending, it
 * writes the new values into the configuration and the credentials handler and starts login
 * through a lazily created AuthenticationController. Subclasses also use it to show errors through
 * the DialogManager and to track one progress dialog. It also chooses the screen that follows
 * login or signup.
 */
package com.gallavio.client.controller;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.LoginView;
import app.screen.ScreenNavigator;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import auth.BasicCredentials;
import auth.Credentials;
import messages.MessageLookup;

/**
 * Superclass for activities that can change the user account information.
 */
public abstract class AbstractAccountScreenController implements Refreshable {
    
    /**
     * Static, so one progress dialog id is shared by every instance; -1 means no dialog is
     * tracked. showProgress sets it, and clearPendingNotification closes that dialog and resets it
     * to -1.
     */
    private static int pendingId = -1;

    protected AuthenticationController presenter;
    
    protected LoginView account = null;
    
    protected Controller controller = null;
    protected Configuration configuration = null;
    protected Customization customization = null;
    protected OnboardingCustomization onboardingCustomization = null;
    protected SkipWelcomeScreenCustomization skipWelcomeScreenCustomization = null;
    protected Credentials accountSettings;

    private final DialogManager notifier;
    private MessageLookup resources = null;

    protected ScreenNavigator progressNotifier = null;
    
    protected FeatureFlags connectivity = null;

    /**
     * The credentials handler is created once here. If no basic credentials are stored yet, the
     * configuration's auth type is set to the customization default, so a first login uses that
     * type.
     */
    public AbstractAccountScreenController(Controller controller, LoginView account,
            FeatureFlags connectivity, final DialogManager notifier) {
        this.controller = controller;
        this.account = account;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.onboardingCustomization = controller.getOnboardingCustomization();
        this.skipWelcomeScreenCustomization = controller.getSkipWelcomeScreenCustomization();
        this.resources = controller.getSourceManager();
        controller.getConnector();
        this.progressNotifier = controller.getSyncManager();
        this.connectivity = connectivity;
        this.accountSettings = configuration.createCredentialsHandler();

        BasicCredentials currentAccountSettings = accountSettings.getBasicCredentials();
        if (currentAccountSettings == null) {
            int authType = customization.getAuthTypeDefault();
            configuration.setAuthType(authType);
        }

        this.notifier = notifier;
    }

    /**
     * Returns the stored custom sync URL, or an empty string when none is set, so callers can
     * compare it with equals without a null check.
     */
    private String getServerUrl() {
        String serverUrl = "";
        if (configuration.getCustomSyncUrl() != null) {
            serverUrl = configuration.getCustomSyncUrl();
        }
        return serverUrl;
    }

    /**
     * Returns an empty string when either the basic credentials or their username is null.
     */
    private String getUsername() {
        String username = "";
        BasicCredentials accountCredentials = 
                accountSettings.getBasicCredentials();
        if (accountCredentials != null) {
            if (accountCredentials.getUsername() != null) {
                username = accountCredentials.getUsername();
            }
        }
        return username;
    }

    protected void clearPendingNotification() {
        if(pendingId!=-1) {
            progressNotifier.closeProgressDialog(account, pendingId);
            pendingId = -1;
        }
        
    }

    /**
     * The status changes only when the device is roaming on mobile and the roaming saver status is
     * 2; it is then set to 1 and the change is broadcast, and in every other state the
     * configuration is left as it is.
     */
    protected void resetServerMode() {
        if (connectivity.isRoamingOnMobile() &&
                configuration.getRoamingSaverStatus() == 2) {
            configuration.setRoamingSaverStatus(1);
            configuration.notifyConfigurationChanged();
        }
    }

    /**
     * Created on first use and kept afterwards, so repeated logins reuse the same
     * AuthenticationController, which receives this object as its Refreshable.
     */
    protected AuthenticationController getPresenter() {
        if (presenter == null) {
            presenter = ServiceLocator.createDefaultAppController(account, controller,
                    this, ServiceLocator.getDialogManager());
        }
        return presenter;
    }

    protected MessageLookup getResources() {
        return resources;
    }

    /**
     * Only a login or signup screen can lead to a defined next screen. Onboarding is chosen when
     * mobile signup is on, the welcome screen is not skipped and feature-oriented onboarding is
     * used; the welcome screen is chosen when the first two hold but the third does not. Any other
     * screen, or onboarding turned off, yields UNDEFINED_SCREEN_ID.
     */
    protected Controller.ScreenID getScreenId() {
        Controller.ScreenID leavingScreenId = account.getScreenId();
        Controller.ScreenID nextScreenId = Controller.ScreenID.UNDEFINED_SCREEN_ID;
        switch (leavingScreenId) {
            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:
                // Screen id depends whether the onboarding
                // workflow is enabled and / or has been run.
                boolean showOnboarding = customization.isMobileSignupEnabled() &&
                    !skipWelcomeScreenCustomization.getSkipWelcomeScreen();
                if (showOnboarding) {
                    if (onboardingCustomization.getUseOnboardingFeatureOriented()) {
                        nextScreenId = Controller.ScreenID.ONBOARDING_SCREEN_ID;
                    } else {
                        nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
                    }                    
                }
                break;
        }
        return nextScreenId;
    }

    @Override
    public void refresh() {
        // Only clears the credentials shown in the view; stored settings are untouched.
        account.clearCredentials();
    }
    
    /**
     * Checks whether the account is changed or not 
     * 
     * @return true if the account has been changed, false otherwise
     */
    public boolean hasAccountChanged() {
        // Get the contents of the UI elements
    	String username = account.getUsername();
        String serverUrl = account.getServerUrlText();
        
        // Server URLs are compared after StringUtils.normalize, while usernames are compared with
        // plain equals and no trimming, so " bob" differs from a stored "bob".
        return (!StringUtils.normalize(getServerUrl()).equals(StringUtils.normalize(serverUrl)) ||
                !getUsername().equals(username));
    }
    
    /**
     * Fills the account screen with the stored account values
     */
    public void saveCurrentAccount() {
    	BasicCredentials settings = accountSettings.getBasicCredentials();    	
        String password = settings != null && settings.getUsername() != null ? settings.getUsername() : customization.getDefaultUsername();
        storeAccount(configuration.getCustomSyncUrl(), password, customization.getDefaultPassword());
    }

    /**
     * Does nothing when no login view is attached.
     */
    protected void storeAccount(String serverUrl, String password, String username) {
        // Set the account details
        LoginView accountScreen = account;
        if ( accountScreen != null ) {
            accountScreen.setServerUrl(serverUrl);
            accountScreen.setPasswordText(password);
            accountScreen.setUsername(username);
        }
    }

    /**
     * Field values are passed on untrimmed; trimming and validation happen in authenticate.
     */
    public void save() {
        LoginView accountScreen = account;
        if (accountScreen != null) {
            String username = accountScreen.getUsername();
            String serverUrl = accountScreen.getServerUrlText();
            String password = accountScreen.getPassword();
            authenticate(serverUrl, username, password);
        } else {
            // Nothing to save
            LogUtils.error("AccountScreenController", "Cannot save, account screen is null");
        }
    }

    protected void authenticate(String serverUrl, String username, String password) {
        // Reset the roaming saver status every time a user tries to log in.
        resetServerMode();

        LogUtils.infoLazy("AccountScreenController", AbstractAccountScreenController::getLoggingInMessage);

        // Trimmed values for string params:
        String serverUrlTrim = null;
        String usernameTrim = null;
        String passwordTrim = null;
        
        if(null != serverUrl) {
            serverUrlTrim = serverUrl.trim(); 
        }
        
        if(null != username) {
            usernameTrim = username.trim();
        }
        
        if(null != password) {
            passwordTrim = password.trim();
        }

        // Checks run in order: any empty trimmed field shows the empty-params error, then an
        // invalid URL shows the invalid-URL error, and no login starts in either case. Example: a
        // password of "  " trims to "" and fails the first check.
        if (StringUtils.isNullOrEmpty(usernameTrim) ||
           (StringUtils.isNullOrEmpty(passwordTrim)) || 
           (StringUtils.isNullOrEmpty(serverUrlTrim))) {

            showError(resources.getString("login_failed_empty_params"));
        } else if(!StringUtils.isValidUrl(serverUrlTrim) ) {
            showError(resources.getString("status_invalid_url"));  
        } else {
            // The stored values are compared with the trimmed input. For example, a stored "alice"
            // and a typed " alice " count as unchanged, so unless a credential check is pending,
            // nothing is stored and only a debug line is logged.
            String serverUrlStored = getServerUrl();
            String usernameStored = getUsername();

            // Only log in if server or username changed, or we have not
            // yet tried to log in.
            boolean accountHasChanged =  configuration.isCredCheckPending() ||
                    !serverUrlStored.equals(serverUrlTrim) ||
                    !usernameStored.equals(usernameTrim);

            if (accountHasChanged) {
                // Set login account changed
                if (StringUtils.isNotEmpty(usernameStored.trim())) {
                    // With a stored username, the account is flagged as changed only when the
                    // username or the server differs; a pending credential check alone does not
                    // set the flag.
                    if (!usernameStored.equals(usernameTrim) || !serverUrlStored.equals(serverUrlTrim)) {
                        configuration.setLoginAccountChanged(true);
                    }
                } else {
                    // With no stored username, the profile's user id serves as the previous
                    // account. The flag is set only when that id is non-empty and differs from the
                    // typed username.
                    ProfileData profileModel = configuration.getProfileModel();
                    if (profileModel != null) {
                        String userId = profileModel.getUserId();
                        if (StringUtils.isNotEmpty(userId)) {
                            if (!userId.equals(usernameTrim)) {
                                configuration.setLoginAccountChanged(true);
                            }
                        }
                    }
                }

                // The new URL is saved and the server device information cleared before the single
                // change notification, so listeners see both updates together.
                configuration.setCustomSyncUrl(serverUrlTrim);

                // Erase any device information previously set
                configuration.setServerDevInf(null);
                configuration.notifyConfigurationChanged();
                
                // Relies on getBasicCredentials returning a non-null object at this point.
                BasicCredentials credentials = accountSettings.getBasicCredentials();
                // The trimmed values are stored back through setBasicCredentials before startLogin
                // is called.
                credentials.setUsername(usernameTrim);
                credentials.setPassword(passwordTrim);
                accountSettings.setBasicCredentials(credentials);
                getPresenter().startLogin();
            } else {
                if (LogUtils.isLoggable(2)) {
                    LogUtils.debug("AccountScreenController", "No need to authenticate");
                }
            }
        }
    }

    protected void showError(String message) {
        notifier.showMessage(account, message);
    }
    
    /**
     * Overwrites pendingId without closing any dialog already tracked, so clearPendingNotification
     * closes only the most recent one.
     */
    protected void showProgress(String message) {
        pendingId = progressNotifier.showProgressDialog(account, message);
    }

    private static String getLoggingInMessage() {
        return "Logging in...";
    }
}
