/*
 * Maps the screen the user has just left to the next start phase. getPhase first branches on
 * whether the credential check is still pending. If it is pending, only the splash screen leads to
 * the welcome or onboarding screen, and every other screen leads to the login screen chosen by the
 * auth type. After sign-in, the later steps are checked in a fixed order and the first one that is
 * due wins. The terms check waits on an Rx Single, so getPhase blocks the calling thread until
 * that answer arrives.
 */
package com.gallavio.client.ui.startupflow;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelection;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EnabledCheck;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.customization.Customization;

import functional.Supplier;
import io.reactivex.Single;
import terms.TermsAcceptance;

/**
 * Decides which phase of the start flow follows the screen the user is on: before sign-in the
 * welcome (or onboarding) screen and the login screen of the configured kind; after sign-in the
 * email request, the terms of service, the single plan purchase and the backup selection while
 * each is due; then the home screen.
 */
public class AppFlowNavigator {

    public enum StartupPhase {
        SPLASH,
        WELCOME,
        ONBOARDING,
        LOGIN,
        OAUTH_LOGIN,
        MOBILE_CONNECT_LOGIN,
        EMAIL_REQUEST,
        TERMS_OF_SERVICE,
        PURCHASE_SINGLE_PLAN,
        SELECT_DEVICE_BACKUP,
        HOME,
        UNDEFINED
    }

    private final Configuration configuration;
    private final Customization customization;
    private final OnboardingCustomization onboardingCustomization;
    private final SkipWelcomeScreenCustomization skipWelcomeScreenCustomization;
    private final BackupModeSelection backupModeSelection;
    private final EnabledCheck inAppPurchaseCheck;
    private final Supplier<Single<Boolean>> isActivitiesTabEnabledSupplier;
    private final TermsAcceptance termsAcceptance;

    public AppFlowNavigator(Configuration configuration, Customization customization,
                            OnboardingCustomization onboardingCustomization,
                            SkipWelcomeScreenCustomization skipWelcomeScreenCustomization,
                            BackupModeSelection backupModeSelection, EnabledCheck inAppPurchaseCheck,
                            Supplier<Single<Boolean>> isActivitiesTabEnabledSupplier,
                            TermsAcceptance termsAcceptance) {
        this.configuration = configuration;
        this.customization = customization;
        this.onboardingCustomization = onboardingCustomization;
        this.skipWelcomeScreenCustomization = skipWelcomeScreenCustomization;
        this.backupModeSelection = backupModeSelection;
        this.inAppPurchaseCheck = inAppPurchaseCheck;
        this.isActivitiesTabEnabledSupplier = isActivitiesTabEnabledSupplier;
        this.termsAcceptance = termsAcceptance;
    }

    /** The phase that follows the given screen. */
    public StartupPhase getPhase(Controller.ScreenID current) {
        if (configuration.isCredCheckPending()) {
            return beforeSignIn(current);
        }
        return afterSignIn(current);
    }

    private StartupPhase beforeSignIn(Controller.ScreenID current) {
        // Leaving the splash screen shows welcome or onboarding unless the customization skips it.
        // From any other screen, or when skipped, the login phase follows.
        if (current == Controller.ScreenID.SPLASH_SCREEN_ID && !skipWelcomeScreenCustomization.getSkipWelcomeScreen()) {
            return onboardingCustomization.getUseOnboardingFeatureOriented() ? StartupPhase.ONBOARDING
                    : StartupPhase.WELCOME;
        }
        return loginPhase();
    }

    private StartupPhase loginPhase() {
        // Only auth type 1 leads to an OAuth-style phase. Within that case, only the RALVIREX
        // screen type gives MOBILE_CONNECT_LOGIN; any other auth type gives LOGIN.
        if (configuration.getAuthType() == 1) {
            return customization.getOAuthLoginScreenType() == Customization.OAuthLoginScreenType.RALVIREX
                    ? StartupPhase.MOBILE_CONNECT_LOGIN : StartupPhase.OAUTH_LOGIN;
        }
        return StartupPhase.LOGIN;
    }

    private StartupPhase afterSignIn(Controller.ScreenID current) {
        // Each check excludes the screen it would return, so finishing that screen moves the flow
        // on instead of reopening the same phase.
        if (configuration.isEmailRequestPending() && current != Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID) {
            return StartupPhase.EMAIL_REQUEST;
        }
        if (current != Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID
                && !termsAcceptance.isTermsAccepted().onErrorReturnItem(true).blockingGet()) {
            return StartupPhase.TERMS_OF_SERVICE;
        }
        // The purchase offer follows only directly after the terms screen. Arriving from any other
        // screen skips it.
        if (current == Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID && inAppPurchaseCheck.isEnabled()) {
            return StartupPhase.PURCHASE_SINGLE_PLAN;
        }
        // Both backup conditions must hold. For example, if selection is enabled but backup is not
        // required, the flow goes straight to HOME.
        if (current != Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID && backupModeSelection.isSelectionEnabled()
                && backupModeSelection.shouldShowBackupRequired()) {
            return StartupPhase.SELECT_DEVICE_BACKUP;
        }
        return StartupPhase.HOME;
    }
}
