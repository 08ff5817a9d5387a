/*
 * Handles the terms screen's buttons. Accepting checks the stored acceptance state and either
 * opens the next screen or shows an error and logs out. Continuing checks connectivity and either
 * moves to the signup screen or asks the screen to accept the terms. The screen comes from
 * setScreen and must be set before either button handler runs, since both call methods on it.
 */
package com.gallavio.client.controller;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.ScreenClosable;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import com.gallavio.util.LogUtils;

import terms.TermsAcceptance;

public class TermsScreenController implements ViewLifecycleListener {

    private ScreenNavigator navigator;
    private ScreenClosable screen;
    /**
     * Feature flags supply the connectivity check; a null value is treated as connected in
     * onContinue.
     */
    private FeatureFlags network;
    private final TermsAcceptance termsState;
    private final Controller controller;


    public TermsScreenController(Controller controller, TermsAcceptance termsState) {
        this.controller = controller;
        this.navigator = controller.getSyncManager();
        this.network = ServiceLocator.getFeatureFlags();
        this.termsState = termsState;
    }

    @Override
    public void onDestroy() {

    }

    public void exitApplication() {
        LogUtils.debug("TermsScreenController", TermsScreenController::exitMessage);
        try {
            // Logout failures are logged, not rethrown, so callers such as onAcceptClicked carry
            // on normally.
            controller.getMonitor().logout();
        } catch (Exception e) {
            LogUtils.error("TermsScreenController", TermsScreenController::nextScreenErrorMessage, e);
        }
    }


    @Override
    public void onViewCreated(ScreenView view) {
    }

    @Override
    public void onPause() {

    }

    /**
     * screenName is not stored; only the screen reference is kept.
     */
    public void setScreen(ScreenClosable screen, String screenName) {
        this.screen = screen;
    }

    public void onAcceptClicked() {

        // blockingGet blocks the calling thread until the acceptance state is available.
        if (!termsState.isTermsAccepted().blockingGet()) {
            LogUtils.info("TermsScreenController", TermsScreenController::termsNotAcceptedMessage);
            String errorMessage = controller.getSourceManager().getString("share_error_generic_error");
            navigator.showToast(screen, errorMessage);
            // After the toast, a rejected state leads straight to logout.
            exitApplication();
        }else{
            screen.openNextScreen();
        }

    }

    public void onContinue(boolean isBasicSignup) {


        // Without a network connection only an error is shown
        boolean configAndNetworkOk = network == null || network.isConnected();

        if (!configAndNetworkOk) {
            String message = controller.getSourceManager().getString("terms_and_conditions_network_error");
            navigator.showToast(screen, message);

        }else{

            // Basic signup replaces this screen with the signup screen. Otherwise the screen
            // accepts the terms through acceptTerms.
            if (isBasicSignup) {
                //Go directly to the signup screen
                navigator.showScreenById(Controller.ScreenID.SIGNUP_SCREEN_ID);
                //Finish this activity
                screen.finish();
            }else{
                // Non-basic signup leaves this screen open and hands acceptance to it.
                screen.acceptTerms();

            }
        }


    }

    private static String exitMessage() {
        return "Exiting application";
    }

    private static String nextScreenErrorMessage() {
        return "Cannot instantiate next screen";
    }

    private static String termsNotAcceptedMessage() {
        return "Terms not accepted";
    }
}
