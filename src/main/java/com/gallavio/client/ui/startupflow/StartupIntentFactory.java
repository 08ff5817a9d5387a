/*
 * Builds the Intent for a startup screen. It asks its AppFlowNavigator which StartupPhase applies
 * to a given screen id, maps that phase to a ScreenID through a static table, and resolves the
 * ScreenID to an Activity class through the ScreenNavigator. The PURCHASE_SINGLE_PLAN phase has no
 * table entry, so it is handled first and its Intent comes from PurchaseSinglePlan's own factory.
 * The mutable clearTaskFlag is shared by all later calls and only affects Intents for the home
 * screen. As a Converter, apply always starts from the splash screen id.
 */
package com.gallavio.client.ui.startupflow;

import android.content.Context;
import android.content.Intent;

import app.screen.IntentFlags;
import app.screen.ScreenNavigator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BackupModeSelection;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EnabledCheck;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.startupflow.AppFlowNavigator.StartupPhase;
import com.gallavio.ui.purchaseuponsignup.PurchaseSinglePlan;

import io.reactivex.Single;

import terms.TermsAcceptance;

import functional.Converter;
import functional.Supplier;

import java.util.HashMap;
import java.util.Map;

/**
 * an {@link Intent} builder that creates startup-related {@link Intent}s to navigate between the different views.
 */
public class StartupIntentFactory implements Converter<Context, Intent> {

    /**
     * Fixed phase-to-screen table shared by all instances. A phase not listed here
     * (PURCHASE_SINGLE_PLAN, or any new phase) gets null from get(), so new phases must be added
     * here or branched on in createIntentForScreen.
     */
    private static final Map<StartupPhase, Controller.ScreenID> SCREEN_BY_PHASE = buildScreenMap();


    private final AppFlowNavigator navigator;
    private final ScreenNavigator screenResolver;
    /**
     * Defaults to true, so home Intents get the clear flags unless setClearTaskFlag(false) is
     * called first.
     */
    private boolean clearTaskFlag = true;


    /**
     * The navigator is built here from the decision inputs, so phase logic lives in
     * AppFlowNavigator and this class only turns phases into Intents.
     */
    public StartupIntentFactory(Configuration configuration, Customization customization, OnboardingCustomization onboardingCustomization, SkipWelcomeScreenCustomization skipWelcomeScreenCustomization, BackupModeSelection backupModeSelection, EnabledCheck inAppPurchaseCheck, ScreenNavigator screenNavigator, Supplier<Single<Boolean>> isActivitiesTabEnabledSupplier, TermsAcceptance termsAcceptance) {
        navigator = new AppFlowNavigator(configuration, customization, onboardingCustomization, skipWelcomeScreenCustomization, backupModeSelection, inAppPurchaseCheck, isActivitiesTabEnabledSupplier, termsAcceptance);
        this.screenResolver = screenNavigator;
    }


    /**
     * Builds the eleven phase-to-screen pairs once, when the class is initialised.
     */
    private static Map<StartupPhase, Controller.ScreenID> buildScreenMap() {
        Map<StartupPhase, Controller.ScreenID> map = new HashMap<>();
        map.put(StartupPhase.HOME, Controller.ScreenID.HOME_SCREEN_ID);
        map.put(StartupPhase.LOGIN, Controller.ScreenID.LOGIN_SCREEN_ID);
        map.put(StartupPhase.OAUTH_LOGIN, Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);
        map.put(StartupPhase.MOBILE_CONNECT_LOGIN, Controller.ScreenID.RALVIREX_LOGIN_SCREEN);
        map.put(StartupPhase.SPLASH, Controller.ScreenID.SPLASH_SCREEN_ID);
        map.put(StartupPhase.WELCOME, Controller.ScreenID.WELCOME_SCREEN_ID);
        map.put(StartupPhase.ONBOARDING, Controller.ScreenID.ONBOARDING_SCREEN_ID);
        map.put(StartupPhase.EMAIL_REQUEST, Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID);
        map.put(StartupPhase.TERMS_OF_SERVICE, Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID);
        map.put(StartupPhase.SELECT_DEVICE_BACKUP, Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
        map.put(StartupPhase.UNDEFINED, Controller.ScreenID.UNDEFINED_SCREEN_ID);
        return map;
    }

    /**
     * Looks up the screen for the phase, resolves its class and builds an explicit Intent for it.
     * For example, HOME maps to HOME_SCREEN_ID, and with clearTaskFlag true that Intent also gets
     * the clear flags.
     */
    private Intent createPhaseIntent(StartupPhase phase, Context context) {
        final Controller.ScreenID screen = SCREEN_BY_PHASE.get(phase);
        final Class<?> screenClass = screenResolver.getScreenClass(screen);
        final Intent intent = new Intent(context, screenClass);
        // The test is on the resolved screen id, not on the phase, so only the HOME to
        // HOME_SCREEN_ID mapping triggers it.
        if (screen == Controller.ScreenID.HOME_SCREEN_ID && clearTaskFlag) {
            IntentFlags.applyClearFlags(intent);
        }
        return intent;
    }

    @Override
    public Intent apply(Context context) {
        return this.createIntentForScreen(Controller.ScreenID.SPLASH_SCREEN_ID, context);
    }

    /**
     * Resolves the phase for the given current screen, then builds the matching Intent.
     */
    public Intent createIntentForScreen(Controller.ScreenID screen, Context context) {

        StartupPhase phase = navigator.getPhase(screen);
        try {
            // Checked before the table lookup because this phase has no ScreenID entry. This
            // Intent never receives the clear-task flags.
            if (phase == StartupPhase.PURCHASE_SINGLE_PLAN) {
                return PurchaseSinglePlan.factory().createIntent(context);
            } else {
                return createPhaseIntent(phase, context);
            }
        } catch (RuntimeException ex) {
            throw new RuntimeException("error trying to generate intent for phase " + phase + " current screen id is " + screen, ex);
        }
    }

    /**
     * Returns this so it can be chained. The value stays set for every later Intent built by this
     * instance.
     */
    public StartupIntentFactory setClearTaskFlag(boolean clearTaskFlag) {
        this.clearTaskFlag = clearTaskFlag;
        return this;
    }
}
