/*
 * Reacts to logout requests, both direct calls and LogoutTrigger messages from the global event
 * bus, by running a shared set of logout steps and then opening the screen that follows. The outer
 * class holds the alert callback and one LogoutActions instance, and each of its four public
 * methods hands off to one LogoutActions method; forceLogout also notifies the callback
 * afterwards. LogoutActions cancels refresh, stops sync and sets configuration flags. When no
 * tokens remain it also clears stored keys on a background thread, then picks the target screen
 * from the auth type and customizations. The listener, subscribed in the constructor, maps each
 * trigger cause to one of those methods and reads flags that the logout steps set.
 */
package account2;

import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.http2.ValidationKeyStore;
import app.sync.config.SyncComponentsProvider;
import app.sync.config.SyncRegistry;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Handle the logout events and the actions related to the logout.
 *
 */
public class LogoutHandler {

    /**
     * Notified after logoutForced returns, even when its navigation failed and was only logged.
     */
    private final AlertPresenter logoutCallback;
    /**
     * Created in the constructor; every public logout method, and through them the listener, runs
     * its work here.
     */
    protected LogoutActions handler = null;

    /**
     * Supplies the Configuration whose pending and forced-logout flags the listener checks.
     */
    private final Controller controller;

    /**
     * The same instance that the constructor subscribes to the bus.
     */
    private LogoutTriggerListener logoutListener = null;

    /**
     * Creates a handler using the controller's navigator and the sync registry.
     *
     * @param controller the common UI logic
     * @param callback notified when a forced logout happens
     * @return a new instance
     */
    public static LogoutHandler create(Controller controller,
                                       AlertPresenter callback) {
        // The controller's sync manager is passed as the ScreenNavigator, and the SyncRegistry
        // singleton supplies the sync scheduler that the logout stops.
        return new LogoutHandler(controller, controller.getSyncManager(),
                callback, SyncRegistry.getInstance());
    }

    LogoutHandler(Controller controller,
                  ScreenNavigator navigator,
                  AlertPresenter logoutCallback, SyncComponentsProvider view){

        this.controller = controller;
        handler = new LogoutActions(controller, view, navigator);
        logoutListener = new LogoutTriggerListener();
        this.logoutCallback = logoutCallback;

        // Subscribed last, after handler and callback are assigned, so any trigger the listener
        // handles can reach both.
        GlobalEventBus.subscribe(LogoutTrigger.class, logoutListener);
    }


    /**
     * Plain logout: the common steps, then navigation chosen by resolveScreen(false).
     */
    public void logout() {
        handler.logoutAndNavigate();
    }

    /**
     * The callback runs only after the session was cleared and navigation was tried.
     */
    public void forceLogout() {
        handler.logoutForced();
        logoutCallback.onForcedLogout();
    }

    /**
     * The listener sets the userDeleted flag before calling this.
     */
    public void logoutUserDeleted() {
        handler.logoutToLogin();
    }

    /**
     * With auth type 1 this stops after the common steps and opens no screen.
     */
    public void logoutUserDisabled() {
        handler.logoutDisabledToLogin();
    }

    /**
     * Performs the logout steps and navigates to the screen that follows the
     * logout.
     */
    public static class LogoutActions {

        /**
         * Set once in the constructor: controller gives configuration and customizations, view the
         * sync scheduler, and navigator the screen changes.
         */
        final Controller controller;
        final ScreenNavigator navigator;
        final SyncComponentsProvider view;

        public LogoutActions(Controller controller, SyncComponentsProvider view, ScreenNavigator navigator) {
            this.controller = controller;
            this.view = view;
            this.navigator = navigator;
        }

        /**
         * Only cancels the controller's refresh trigger if it is running; when it is idle nothing
         * happens.
         */
        private void triggerRefresh() {
            RefreshTrigger trigger = controller.getRefreshTrigger();
            if (trigger.isRunning()) {
                trigger.cancel();
            }
        }

        /**
         * Onboarding screen when feature-oriented onboarding is enabled in the customization,
         * otherwise the welcome screen.
         */
        private Controller.ScreenID getOnboardingOrWelcomeScreen() {
            boolean onboardingIsActive = controller.getOnboardingCustomization().getUseOnboardingFeatureOriented();
            return onboardingIsActive ?
                    Controller.ScreenID.ONBOARDING_SCREEN_ID :
                    Controller.ScreenID.WELCOME_SCREEN_ID;
        }

        /**
         * Empties the configuration's session store; only logoutForced calls it.
         */
        private void resetSession() {
            if (controller == null) {
                return;
            }
            controller.getConfiguration().getSessionStore().clear();
        }

        /**
         * True when the configuration's auth type is 1; resolveScreen and logoutDisabledToLogin
         * both branch on it.
         */
        private boolean isLegacyMode() {
            return controller.getConfiguration().getAuthType() == 1;
        }

        /**
         * With auth type 1, the result is welcome or onboarding unless skip-welcome is set; if it
         * is set, the login screen type decides: RALVIREX gives its own login screen and any other
         * type the OAuth2 web view. forceOverride is ignored in that branch. Otherwise a default
         * auth type of 1 with forceOverride false gives the login screen when skip-welcome is set,
         * else onboarding or welcome. Every other case ends at the login screen; for example auth
         * type 0, default 1, forceOverride true gives LOGIN_SCREEN_ID.
         */
        protected Controller.ScreenID resolveScreen(boolean forceOverride) {
            if (isLegacyMode()) {
                if (!controller.getSkipWelcomeScreenCustomization().getSkipWelcomeScreen()) {
                    return getOnboardingOrWelcomeScreen();
                }
                switch (controller.getCustomization().getOAuthLoginScreenType()) {
                    case RALVIREX:
                        return Controller.ScreenID.RALVIREX_LOGIN_SCREEN;
                    default:
                        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                }
            }

            boolean isOauthMode = controller.getCustomization().getAuthTypeDefault() == 1;
            if (isOauthMode && !forceOverride) {
                return controller.getSkipWelcomeScreenCustomization().getSkipWelcomeScreen() ?
                        Controller.ScreenID.LOGIN_SCREEN_ID :
                        getOnboardingOrWelcomeScreen();
            }

            return Controller.ScreenID.LOGIN_SCREEN_ID;
        }

        /**
         * False if either token is null or empty; both must be present.
         */
        public boolean hasCredentials() {
            Configuration configuration = controller.getConfiguration();
            return configuration.getAccessToken() != null && !configuration.getAccessToken().isEmpty() && configuration.getRefreshToken() != null && !configuration.getRefreshToken().isEmpty();
        }

        /**
         * Runs first on every logout path: cancel a running refresh, stop the sync scheduler, set
         * the flags, then publish one configuration change.
         */
        protected void performLogoutCommon() {
            Log.info("LogoutHandler", () -> getLogoutFiredMessage());

            Configuration configuration = controller.getConfiguration();

            triggerRefresh();

            view.getSyncScheduler().stop();

            configuration.setEmailRequestPending(true);
            // While credCheckPending stays true, the listener drops every further LogoutTrigger.
            configuration.setCredCheckPending(true);
            controller.getSourceState().clearListenerNotifications();
            configuration.setMediaFirstSync(true);
            // One notification covers all the flag changes above.
            configuration.notifyConfigurationChanged();

            // Runs on a new thread, so the caller goes on to navigate without waiting; the space
            // saver and validation key are cleared only if hasCredentials is false when the thread
            // runs.
            new Thread() {
                @Override
                public void run(){
                    if (!hasCredentials()) {
                        ServiceLocator.getSpaceSaverController().clear();
                        ValidationKeyStore.getInstance().clearValidationKey();
                    }
                }
            }.start();
        }

        /**
         * Navigation errors are caught and logged, so the steps already done stay in effect and
         * nothing is thrown to the caller.
         */
        public void logoutAndNavigate() {
            performLogoutCommon();

            try {
                Controller.ScreenID target = resolveScreen(false);
                navigator.showScreenWithFlag(target, true);
            } catch (Exception e) {
                Log.error("LogoutHandler", () -> getLogoutFailedMessage(), e);
            }
        }

        /**
         * Clears the session after the common steps. With no activity visible it posts a notification instead of a
         * screen change.
         */
        public void logoutForced() {
            performLogoutCommon();
            // The session store is cleared only after refresh and sync have been stopped by the
            // common steps.
            resetSession();

            try {
                // With no visible activity the changed-credentials notice is shown instead of a
                // screen. Otherwise resolveScreen(true) skips the default-auth-type welcome
                // branch.
                if (navigator.hasNoVisibleActivity()) {
                    Log.trace("LogoutHandler", () -> getForceLogoutMessage());
                    controller.getSourceState().showChangedCredentials();
                } else {
                    Controller.ScreenID target = resolveScreen(true);
                    navigator.showScreenWithFlag(target, true);
                }
            } catch (Exception e) {
                Log.error("LogoutHandler", () -> getLogoutFailedUserMessage(), e);
            }
        }

        /**
         * Same steps and screen choice as logoutAndNavigate.
         */
        public void logoutToLogin() {
            performLogoutCommon();

            try {
                Controller.ScreenID target = resolveScreen(false);
                navigator.showScreenWithFlag(target, true);
            } catch (Exception e) {
                Log.error("LogoutHandler", () -> getLogoutFailedAfterResetMessage(), e);
            }
        }

        public void logoutDisabledToLogin() {
            performLogoutCommon();

            // With auth type 1 no screen is opened after the common steps.
            if (isLegacyMode()) {
                return;
            }

            try {
                Controller.ScreenID target = resolveScreen(false);
                navigator.showScreenWithFlag(target, true);
            } catch (Exception e) {
                Log.error("LogoutHandler", () -> getLogoutFailedRetryMessage(), e);
            }
        }

        /**
         * Each message helper returns a fixed string; the four failure helpers all return the same
         * text.
         */
        private static String getLogoutFiredMessage() {
            return "logout fired";
        }

        private static String getLogoutFailedMessage() {
            return "Unable to logout";
        }

        private static String getForceLogoutMessage() {
            return "Show notification force logout because credentials incorrect";
        }

        private static String getLogoutFailedUserMessage() {
            return "Unable to logout";
        }

        private static String getLogoutFailedAfterResetMessage() {
            return "Unable to logout";
        }

        private static String getLogoutFailedRetryMessage() {
            return "Unable to logout";
        }
    }



    /**
     * Listens to LogoutTrigger events and starts the logout that matches the
     * cause of the trigger.
     */
    private class LogoutTriggerListener implements BusListener {

        @Override
        public boolean isPersistent() {
            return false;
        }


        @Override
        public void onMessage(BusMessage message) {
            // The type check guards the cast below.
            if (!(message instanceof LogoutTrigger)) {
                return;
            }

            final LogoutTrigger trigger = (LogoutTrigger)message;
            Log.info("LogoutHandler", () -> describeTrigger(trigger));

            Configuration configuration = controller.getConfiguration();
            // performLogoutCommon sets this flag, so once any logout has run, later triggers stop
            // here.
            if (configuration.isCredCheckPending()) {
                return;
            }

            // Disabled and deleted causes log out on every trigger that reaches here. Any other
            // cause forces a logout only while the forced-logout flag is clear.
            if(trigger.getCause() == AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDisabled){
                // The flag is stored before the disabled-user logout runs.
                configuration.setUserDisabled(true);
                logoutUserDisabled();
            } else if (trigger.getCause() == AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.UserDeleted){
                configuration.setUserDeleted(true);
                logoutUserDeleted();
            }else if (!configuration.isForcedLogout()) {

                // Same test as isLegacyMode: auth type 1 also pauses sync before the forced
                // logout.
                if (controller.getConfiguration().getAuthType() == 1) {
                    configuration.setSyncPaused(true);
                }

                // The forced-logout flag is set before forceLogout, so a repeat trigger during the
                // logout is skipped.
                configuration.setForcedLogout(true);
                forceLogout();
            }

        }

        private static String describeTrigger(LogoutTrigger trigger) {
            return "Received LogoutTrigger, Cause: " + trigger.getCause();
        }
    }
}
