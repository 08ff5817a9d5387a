/*
 * Drives a user login on a background thread and reacts to the outcome. startLogin clears the
 * stored validation key and starts a LoginThread. The thread checks connectivity, logs in through
 * a SapiSyncClient, fetches the profile and runs the server capability check. It then calls
 * handleLoginSuccess or handleLoginFailure, which share one progress dialog id and the
 * configuration's credential-check flag, cleared on success and set on failure. Subclasses can
 * replace the sync client, profile helper, account manager and thread through the protected
 * factory methods.
 */
package com.gallavio.client.controller;

import app.analytics.AnalyticsHolder;
import eventbus.EventBus;
import app.http2.ValidationKeyStore;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.PromoView;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.store.Store;
import app.sync.refresh.SourceRegistry;
import common.Optional;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.DialogManager;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import account.ItemDetails;

import messages.ErrorMessages;
import messages.MessageLookup;

/**
 * This controller manages the full authentication process required to
 * authenticate the user with the server.
 */
public abstract class AuthenticationController {

    private static final String TAG_LOG = "AuthenticationController";

    /**
     * The current screen where this controller operates
     */
    protected ScreenView screen;

    /**
     * The application controller
     */
    protected final Controller controller;
    protected final Configuration configuration;
    protected final MessageLookup resources;
    protected final Customization customization;
    protected final ScreenNavigator navigator;
    protected final SourceRegistry accountStore;
    protected final Store preferences;

    protected Optional<AcceptTermsAndConditionsTaskI> termsTask = Optional.empty();

    /**
     * Monitor to check for the network connection before the login attempt. If
     * it is null no check is performed.
     */
    protected FeatureFlags networkMonitor;

    /**
     * The task runner used by runPendingTasks.
     */
    protected UserDataDeleter taskRunner;

    /**
     * The object with the callbacks for actions to perform in the application
     */
    protected final Refreshable appCallbacks;
    
    /**
     * Id of the open progress dialog, or -1 when none is open. Because it is static, every
     * controller instance shares it, so clearProgress from any instance closes the last dialog
     * shown.
     */
    private static int progressId = -1;

    private final DialogManager messenger;
    
    /**
     * Runs doLogin off the caller's thread. Every result is reported through showError,
     * handleLoginSuccess or handleLoginFailure rather than returned.
     */
    protected class LoginThread extends Thread {
        @Override
        public void run() {
            doLogin();
        }

        public void doLogin() {
            // A null monitor skips the connectivity check. When offline the method returns before
            // the log level is raised or any progress dialog is shown, so there is nothing to
            // restore or clear.
            if (networkMonitor != null && ! networkMonitor.isConnected()) {
                showError(resources.getString("login_signin_network_error"));
                return;
            }
            SapiSyncClient profileSync;
            try {
                // Raised for the whole attempt; the finally block restores it on every exit,
                // including failures.
                configuration.overrideLogLevel(3);
                // Read before the login call, so it holds the user id of the previously signed-in
                // account, which is used below to detect an account switch.
                String previousCredentialsHandlerUsername = configuration.getProfileModel().getUserId();

                showLoggingIn();

                profileSync = createProfileSync();
                profileSync.login();
                ProfileHelper profileHelper = createProfileHelper();
                ProfileData profileData = profileHelper.fetchProfile();

                // Falls back to the profile's user id when no username is configured. For example,
                // an empty configured username with a profile id of "u1" yields "u1".
                String newUserName = configuration.getUsername();
                if(StringUtils.isNullOrEmpty(configuration.getUsername())) {
                    newUserName = profileData.getUserId();
                }
                
                // Only OAuth logins with a previous user are checked. A previous id "a" and a
                // fetched id "b" mark the login account as changed and notify listeners; a null
                // fetched id leaves the flag alone.
                if(configuration.createCredentialsHandler().isOAuth() && previousCredentialsHandlerUsername != null) {
                    String retrievedUserName = profileData.getUserId();
                    if(retrievedUserName != null && !previousCredentialsHandlerUsername.equals(retrievedUserName)) {
                        configuration.setLoginAccountChanged(true);
                        configuration.notifyConfigurationChanged();
                    }
                }

                // Cleared only after the login and profile fetch have succeeded;
                // handleLoginFailure sets it back to true.
                configuration.setCredCheckPending(false);
                
                runAccountSetup();
                prepareSync();

                handleLoginSuccess(newUserName);
            } catch(SapiException sapiError) {

                // The failure handling, including the user-disabled handler for a 403, runs before
                // the logout trigger is posted.
                handleLoginFailure(sapiError);
                if("HTTP-403".equals(sapiError.getCode())) {
                    LogUtils.trace(TAG_LOG, () -> getForbiddenMessage());
                    // A forbidden response also forces a logout with the user-disabled cause
                    // through the event bus.
                    EventBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled));
                }
            } catch (Exception e) {
                handleLoginFailure(e);
            } finally {
                // Runs after both success and failure so listeners see the final credential-check
                // and account-change state.
                configuration.restoreLogLevel();
                configuration.notifyConfigurationChanged();
            }
        }

        protected void prepareSync() {
            // Stores a false language status once the login has succeeded; subclasses may override
            // this step.
            UserLanguageHandler m = new UserLanguageHandler(controller);
            m.saveLanguageStatus(false);
        }

        protected void runAccountSetup() {
            SubscriptionHandler accountManager = createAccountManager();
            ServerCapsHandler serverCapsHandler =
                    new ServerCapsHandler(controller, accountManager);
            // Runs the server capability check with the subscription handler from
            // createAccountManager, so an overridden factory changes the account used here.
            serverCapsHandler.startServerCapsCheck(false, false);
        }

        private void showLoggingIn() {
            LogUtils.debug(TAG_LOG, () -> getLoginStartedMessage());
            String progress = resources.getString("logging_in_message");
            showProgress(progress);
        }
    }

    /**
     * Checks whether the exception is a SAPI HTTP-402 error.
     */
    protected static boolean isPaymentRequiredError(Exception e) {
        // Only SapiException carries a code; any other exception type yields false.
        if (e instanceof SapiException) {
            SapiException pe = (SapiException)e;
            String code = pe.getCode();
            return code.equals("HTTP-402");
        }
        return false;
    }
    
    /**
     * Checks whether the exception is a SAPI HTTP-403 error.
     */
    protected static boolean isForbiddenError(Exception e) {
        if (e instanceof SapiException) {
            SapiException pe = (SapiException)e;
            String code = pe.getCode();
            return code.equals("HTTP-403");
        }
        return false;
    }

    public AuthenticationController(ScreenView screen, Controller controller, Refreshable appCallbacks, ActionCallback disabledHandler, DialogManager messenger) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.resources = controller.getSourceManager();
        this.customization = controller.getCustomization();
        this.navigator = controller.getSyncManager();
        this.accountStore = controller.getConnector();
        this.networkMonitor = ServiceLocator.getFeatureFlags();
        this.taskRunner = ServiceLocator.createUserDataDeleter(controller);
        this.appCallbacks = appCallbacks;
        // A null handler is replaced with the default, which shows the user-disabled message.
        this.disabledHandler = (disabledHandler != null) ? disabledHandler : defaultDisabledHandler();
        this.messenger = messenger;
        this.preferences = controller.getNotifier();
    }
    private ActionCallback defaultDisabledHandler() {
        return () -> showUserDisabledError();
    }

    /**
     * Returns the configured handler, recreating the default if the field is null.
     */
    private ActionCallback getDisabledHandler() {
        if (disabledHandler == null) {
            disabledHandler = defaultDisabledHandler();
        }
        return disabledHandler;
    }

    private void showProgress(String progress) {
        // Overwrites any previous id, so clearProgress can close only the most recent dialog.
        progressId = navigator.showProgressDialog(screen, progress);
    }

    private void clearProgress() {
        // The -1 check makes repeated calls harmless, and the id is reset after closing.
        if(progressId != -1) {
            navigator.closeProgressDialog(screen, progressId);
            progressId = -1;
        }
    }

    private void showUserDisabledError() {
        String notificationMessage;
        // OAuth and non-OAuth logins use different message keys. In both cases the ${APP_NAME}
        // placeholder is replaced with the localized app name.
        if(configuration.createCredentialsHandler().isOAuth()) {
            notificationMessage = StringUtils.replaceAll(resources.getString("status_user_disabled_on_login_oauth"), "${APP_NAME}", resources.getString("app_name"));
        } else {
            notificationMessage = StringUtils.replaceAll(resources.getString("status_user_disabled_on_login"), "${APP_NAME}", resources.getString("app_name"));
        }

        // On a promo screen the error is shown through showErrorAndExit instead of the dialog
        // manager.
        if (screen instanceof PromoView) {
            LogUtils.info(TAG_LOG, () -> getRecreateProcessMessage());
            ((PromoView)screen).showErrorAndExit(notificationMessage);
        } else {
            showError(notificationMessage);   
        }
    }
    
    private ActionCallback disabledHandler;

    /**
     * Resets the configuration settings.
     * 
     * @deprecated This method should no longer be used.
     */
    @Deprecated
    public void resetConfiguration() {
        configuration.resetSettings();
    }

    /**
     * Resets the user data held by the task runner.
     */
    public void runPendingTasks() {
        // Delegates through getTaskRunner so subclasses can supply another deleter.
        getTaskRunner().resetUserData();
    }

    /**
     * Clear list of discarded features
     */
    public void clearDiscardedFeatures() {
        DiscardedFeatureRepository.getInstance().reset();
    }

    public void setTermsTask(AcceptTermsAndConditionsTaskI termsTask) {
        this.termsTask = Optional.of(termsTask);
    }

    protected void showError(String message) {
        messenger.showMessage(screen, message);
    }

    protected void showSubscriptionScreen(String message) {
        navigator.closeScreen(screen);
        navigator.showScreenWithKeys(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, message, null);
    }

    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller);
    }

    protected SapiSyncClient createProfileSync() {
        return new SapiSyncClient(configuration);

    }

    protected LoginThread createLoginThread() {
        return new LoginThread();
    }

    protected SubscriptionHandler createAccountManager() {
        return new SubscriptionHandler(configuration);
    }

    protected UserDataDeleter getTaskRunner() {
        return this.taskRunner;
    }

    /**
     * Starts with the login procedure
     */
    public void startLogin() {

        // The validation key is cleared on the calling thread before the login thread starts.
        ValidationKeyStore.getInstance().clearValidationKey();

        LoginThread thread = createLoginThread();
        thread.start();
    }

    protected void handleLoginFailure(Exception e) {
        LogUtils.errorWithCause(TAG_LOG, () -> getLoginFailedMessage(), e);

        // Marks the credentials as needing another check and notifies listeners before any message
        // is shown.
        configuration.setCredCheckPending(true);
        configuration.notifyConfigurationChanged();

        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_FAILED);
        AnalyticsHolder.monitor.trackEvent(Event.LOGIN, extras);

        // For a 402 the current subscription decides the path. No subscription leads to the
        // subscription screen and an early return. An existing subscription, or any error from the
        // lookup, falls through to the normal error message.
        if (isPaymentRequiredError(e)) {
            try {
                SubscriptionHandler accountManager = createAccountManager();
                ItemDetails subscription = null;
                try {
                    subscription = accountManager.getCurrentSubscription();
                } catch(SapiException pe) {
                    // SUB-1002 counts as having no subscription; any other code is rethrown and
                    // only logged by the outer catch.
                    if (pe.getCode().equals("SUB-1002")) {
                        // a SUB-1002 error leaves the subscription empty
                    } else {
                        throw pe;
                    }
                }

                if (subscription == null) {
                    ServerCapsHandler serverCapsHandler =
                            new ServerCapsHandler(controller, accountManager);
                    serverCapsHandler.startServerCapsCheck(false, false);
                    showSubscriptionScreen("paymentRequired");
                    // Needed here because this branch returns before the clearProgress call below.
                    clearProgress();
                    return;
                } 
            } catch(Exception ave) {
                LogUtils.errorWithCause(TAG_LOG, () -> getPlanErrorMessage(), ave);
            }
        }

        clearProgress();

        // A 403 goes to the disabled handler. Every other failure is turned into a localized user
        // message by ErrorMessages.
        if(isForbiddenError(e)) {
            getDisabledHandler().perform();
        } else {
            String message = ErrorMessages.toUserMessage(e, resources);
            if (screen instanceof PromoView) {
                LogUtils.info(TAG_LOG, () -> getRecreateProcessFailureMessage());
                ((PromoView)screen).showErrorAndExit(message);
            } else {
                showError(message);
            }
        }
    }

    
    protected void handleLoginSuccess(String userName) {

        LogUtils.info(TAG_LOG, () -> getPostLoginMessage());

        try {
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_SUCCESSFUL);
            AnalyticsHolder.monitor.trackEvent(Event.LOGIN, extras);

            // Services are refreshed asynchronously before the terms step, so the refresh starts
            // even if the user turns out to be deleted.
            controller.getServices().refreshAsync(null);

            FamilyHubActionHandler familyFileManager = new FamilyHubActionHandler(controller);
            familyFileManager.refreshFamilyHubState();

            if (termsTask.isPresent()) {
                // Without a terms task the flow continues directly to the remaining steps.
                AcceptTermsAndConditionsTaskI.Result result = termsTask.get().run();
                // A deleted user stops the remaining steps: the forced-logout flag stays set, callbacks
                // are not refreshed and no auth time is stored.
                if (result == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
                    return;
                }
            }
            // Clears pending croutons on the screen's activity before the forced-logout flag is
            // reset.
            navigator.clearAllCroutons(screen.getScreenActivity());
            // At this point the initialization has finished
            controller.getConfiguration().setForcedLogout(false);

            // Notify the application callbacks
            appCallbacks.refresh();

            //Register LAST AUTH TIME
            long timeStamp = System.currentTimeMillis();
            // Stores the current time in milliseconds under this key in the notifier store as the
            // last successful authentication.
            preferences.put("STORE_KEY_LAST_AUTH_TIMESTAMP", timeStamp);
            
            ServiceLocator.getAutoImportScheduler().schedulePeriodicImports();

        } finally {
            // Closes the progress dialog on every exit, including the early return for a deleted
            // user and any exception.
            clearProgress();
        }
    }
    
     private static String getRecreateProcessMessage() {
        return "destroy and recreate the login process";
    }
    
    private static String getRecreateProcessFailureMessage() {
        return "destroy and recreate the login process";
    }


    private static String getLoginStartedMessage() {
        return "Login started";
    }
    
    private static String getForbiddenMessage() {
        return "Sending message after 403 error";
    }

    private static String getLoginFailedMessage() {
        return "Login failed: ";
    }

    private static String getPlanErrorMessage() {
        return "error trying to get the current plan";
    }

    private static String getPostLoginMessage() {
        return "performPostLoginTasks";
    }
}
