/*
 * Decides which subscription path the app offers and opens it: the in-app choose-subscription
 * screen, an external web link or SsoUpgradeController upgrade, or the storage tab of the account
 * screen. The availability checks combine configuration and customization flags.
 * isSubscriptionLinkAvailable also blocks while it fetches the current plan and the system
 * information's list of plans that cannot be upgraded. openSubscription tries the app screen
 * first, then the link, then the storage tab; openSubscriptionFromActivity has no storage-tab
 * fallback. Opening the app screen or the link logs failures instead of throwing them.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.PlansRepository;
import com.gallavio.subscription.model.Plan;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.LogUtils;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import messages.MessageLookup;
import common.Optional;
import systeminformation.SystemInformationSource;

import java.util.List;

public class SubscriptionHelper {

    protected Configuration configuration;
    protected Customization customization;
    protected ScreenNavigator appNavigator;
    protected SystemInformationSource systemInfoProvider;
    protected PlansRepository plansRepository;
    protected MessageLookup stringProvider;
    protected Controller controller;

    public static SubscriptionHelper getInstance() {
        // Returns a new instance on each call, built from the Controller singleton; nothing is
        // cached.
        return new SubscriptionHelper();
    }

    public SubscriptionHelper() {
        this(Controller.getInstance().getConfiguration(), Controller.getInstance().getCustomization(),
             Controller.getInstance().getSyncManager(),  Controller.getInstance().getSourceManager(),
             Controller.getInstance(), Controller.getInstance().getDataProvider(), new PlansRepository());
    }

    /**
     * All collaborators can be injected here, but some checks still read the customization from
     * Controller.getInstance() instead of the customization field.
     */
    public SubscriptionHelper(Configuration configuration,
                              Customization customization,
                              ScreenNavigator appNavigator,
                              MessageLookup provider,
                              Controller controller,
                              SystemInformationSource systemInfoProvider,
                              PlansRepository plansRepository) {
        this.configuration = configuration;
        this.customization = customization;
        this.appNavigator = appNavigator;
        this.stringProvider = provider;
        this.controller = controller;
        this.systemInfoProvider = systemInfoProvider;
        this.plansRepository = plansRepository;
    }

    public boolean isSubscriptionEligible() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean multipartUpload = Controller.getInstance().getCustomization().isMultipartUpload();
        boolean fullscreen = customization.isFullscreen();
        // Eligibility requires that neither kind of link is available. Because || stops early, the
        // blocking plan lookup in isSubscriptionLinkAvailable runs only when
        // isExternalLinkAvailable is false.
        boolean linkAvailable = isExternalLinkAvailable() || isSubscriptionLinkAvailable();
        // Example: subscriptions on, multipart upload on and not fullscreen, but with quota on,
        // isExternalLinkAvailable becomes true, so the result is false.
        boolean isSubscriptionEnable = subscriptionsEnabled &&
                                       !linkAvailable &&
                                       multipartUpload &&
                                       !fullscreen;
        return isSubscriptionEnable;
    }

    public boolean isSubscriptionAppAvailable() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean secure = customization.isSecure();
        boolean fullscreen = customization.isFullscreen();
        // Needs a secure customization, subscriptions enabled and not fullscreen; openSubscription
        // tries this path first.
        boolean status = secure &&
                                 subscriptionsEnabled &&
                                 !fullscreen;
        return status;
    }

    public boolean isExternalLinkAvailable() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean quotaEnabled = Controller.getInstance().getCustomization().isQuotaEnabled();
        boolean fullscreen = customization.isFullscreen();
        // The quota flag comes from the Controller singleton's customization, while the fullscreen
        // flag comes from the injected one.
        boolean status = subscriptionsEnabled &&
                                 quotaEnabled &&
                                 !fullscreen;
        return status;
    }

    private static String externalLinkLogMessage() {
        return "Opening subscription external link";
    }

    private static String chooseScreenErrorMessage() {
        return "Cannot show choose subscription screen";
    }

    /**
     * With notifications disabled, only the web URL is opened. Otherwise an SSO
     * upgrade starts from the screen's activity. Any exception is logged, not thrown.
     */
    private void startSubscriptionLink(Optional<ScreenView> optionalScreen) {
        LogUtils.infoLazy("SubscriptionHelper", () -> externalLinkLogMessage());
        try {
            if (!customization.isNotificationEnabled()) {
                controller.getSyncManager().openUrl(customization.getWebUrl());
            } else {
                // The screen's activity is wrapped as an Optional for the upgrade controller.
                new SsoUpgradeController(controller, Optional.of(optionalScreen.get().getScreenActivity())).startUpgrade();
            }
        } catch (Exception e) {
            LogUtils.error("SubscriptionHelper", () -> chooseScreenLinkErrorMessage(), e);
        }
    }

    // True when the user's current plan is listed as not upgradable
    private boolean isPlanUpgradeDisabled() {
        // Both blockingGet calls wait on the calling thread for the plan and the system
        // information, so callers of isSubscriptionLinkAvailable block as well.
        Plan plan = (Plan) plansRepository.getNaPlan().blockingGet();
        List<String> disabledUpgradePlans =
                ((SystemInformation) systemInfoProvider.getSystemInformation().blockingGet()).getDisabledUpgradePlans();
        // With no current plan, no upgrade is disabled; otherwise the plan name is matched exactly
        // against the disabled list.
        if (plan != null) {
            return disabledUpgradePlans.contains(plan.getName());
        }
        return false;
    }

    public boolean isSubscriptionLinkAvailable() {
        // The plan check runs first on every call, even when the app screen alone would make the
        // link available.
        return !isPlanUpgradeDisabled() && (isSubscriptionAppAvailable() || isAccountUpgradable());
    }

    public boolean isAccountUpgradable() {
        boolean subscriptionsEnabled = configuration.isSubscriptionsEnabled();
        boolean fullscreen = customization.isFullscreen();
        // Unlike the other checks, this one requires fullscreen. Example: fullscreen with JSON
        // enabled counts even when subscriptions are disabled.
        boolean status = (customization.isJsonEnabled() || subscriptionsEnabled) &&
                                fullscreen;
        return status;
    }

    private static String subscriptionAppLogMessage() {
        return "Opening subscription app screen";
    }

    protected void openSubscriptionApp() {
        LogUtils.infoLazy("SubscriptionHelper", () -> subscriptionAppLogMessage());
        try {
            // The choose-subscription screen opens with the "updatePlan" key only when
            // isConnectedOrToast returns true.
            if (appNavigator.isConnectedOrToast()) {
                appNavigator.showScreenWithKeys(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID,
                                            "updatePlan", null);
            }
        } catch (Exception e) {
            LogUtils.error("SubscriptionHelper", () -> chooseScreenErrorMessage(), e);
        }
    }

    public void openSubscription(Optional<ScreenView> optionalScreen) {
        if (isSubscriptionAppAvailable()) {
            openSubscriptionApp();
        } else if (isSubscriptionLinkAvailable()) {
            startSubscriptionLink(optionalScreen);
        } else {
            // Reached when neither the app screen nor a link is available.
            openAccountStorageTab();
        }
    }

    private void startSubscriptionLinkFromActivity(Optional<Activity> activity) {
        LogUtils.infoLazy("SubscriptionHelper", () -> linkLogMessage());
        try {
            if (!customization.isNotificationEnabled()) {
                controller.getSyncManager().openUrl(customization.getWebUrl());
            } else {
                // The activity Optional is passed to SsoUpgradeController as it was received.
                new SsoUpgradeController(controller, activity).startUpgrade();
            }
        } catch (Exception e) {
            LogUtils.error("SubscriptionHelper", () -> linkErrorMessage(), e);
        }
    }

    public void openSubscriptionFromActivity(Optional<Activity> activity) {
        // Same order as openSubscription, but with no account-tab fallback: when neither path is
        // available, nothing happens.
        if (isSubscriptionAppAvailable()) {
            openSubscriptionApp();
        } else if (isSubscriptionLinkAvailable()) {
            startSubscriptionLinkFromActivity(activity);
        }
    }

    private static String accountStorageLogMessage() {
        return "Opening account screen on storage tab";
    }

    private void openAccountStorageTab() {
        LogUtils.infoLazy("SubscriptionHelper", () -> accountStorageLogMessage());
        Bundle optNavigationBundle = new Bundle();
        // Opens the account settings screen with tab id 1 in the "TABID" extra. This call is
        // outside any try, so its exceptions reach the caller.
        optNavigationBundle.putInt("TABID", 1);
        controller.getSyncManager().showScreenBundle(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, optNavigationBundle);
    }

    private static String linkLogMessage() {
        return "Opening subscription external link";
    }

    private static String linkErrorMessage() {
        return "Cannot show choose subscription screen (via link)";
    }

    private static String chooseScreenLinkErrorMessage() {
        return "Cannot show choose subscription screen (via link)";
    }
}
