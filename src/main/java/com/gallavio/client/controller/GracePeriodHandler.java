/*
 * Detects a canceled subscription in its grace period and tells the user how many days remain.
 * checkAsync runs checkSubscription on a new thread. When the user's roles include
 * UserRole.defaultRole, it fetches the current subscription, and if that is "canceled" with a
 * non-empty uri, the uri is stored as the grace delete date and parsed as the end date for a
 * one-time dialog. shouldShowNotification separately decides whether a native notification is due.
 * Both paths keep their once-only flags in Configuration.
 */
package com.gallavio.client.controller;

import account.ItemDetails;

import app.platform.ServiceLocator;
import app.screen.ScreenView;

import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.DateUtils;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.Optional;

public class GracePeriodHandler {
    protected Controller controller;
    protected Configuration configuration;
    protected MessageLookup strings;

    public GracePeriodHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.strings = controller.getSourceManager();
    }

    /**
     * The dialog is shown only while the popup flag is false, and the flag is set afterwards. The
     * change is notified even when nothing was shown, and a date DateUtils cannot parse ends in
     * the logged catch.
     */
    private void activateGracePeriod(String gracePeriodEnd, ScreenView screenView) {
        try {
            if (!configuration.isGracePeriodPopupShown()) {
                showGraceMessage(screenView,daysUntil(DateUtils.parse(gracePeriodEnd).getTimeInMillis()));
                configuration.setGracePeriodPopupShown(true);
            }
            configuration.notifyConfigurationChanged();
        } catch (Exception e) {
            LogUtils.error("GracePeriodHandler", "Failed to retrieve subscription plan", e);
        }
    }

    /**
     * Converts the gap to whole days, truncating toward zero: 36 hours ahead gives 1, 12 hours
     * past gives 0, and two days past gives -2.
     */
    private long daysUntil(long dateLong) {
        Calendar currentTime = Calendar.getInstance();
        Long diff = dateLong - currentTime.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Errors while reading roles are logged and treated as false, so the caller skips the
     * subscription check.
     */
    private boolean isInNoQuota() {
        boolean inGracePeriod = false;;
        try {
            RoleHandler roleHandler = createRoles();
            List<UserRole> roles = roleHandler.getUserRoles();
            inGracePeriod = roles.contains(UserRole.defaultRole);

        } catch (Exception e) {
            LogUtils.error("GracePeriodHandler", "unable to get user roles", e);
        }
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug("GracePeriodHandler", "checking if user is in noquota: " + inGracePeriod);
        }
        return inGracePeriod;
    }

    private void checkSubscription(final ScreenView screenView) {
            if (isInNoQuota()) {
                try {
                    ItemDetails currentPlan = getCurrentSubscription();
                    String deleteDate = currentPlan.getUri();
                    // Any plan that is not canceled with a date clears the stored delete date
                    // instead.
                    if (currentPlan.matchesType("canceled") && !StringUtils.isEmpty(deleteDate)) {
                        configuration.setGracePeriodDeleteDate(deleteDate);
                        configuration.notifyConfigurationChanged();
                        activateGracePeriod(deleteDate, screenView);
                    } else {
                        configuration.setGracePeriodDeleteDate(null);
                        configuration.notifyConfigurationChanged();
                    }
                } catch (Exception e) {
                    LogUtils.error("GracePeriodHandler", "error checking subscription info ", e);
                }
            }
    }

    private static void noop() {
    }

    private static void openPlans(ScreenView screenView) {
        SubscriptionHelper.getInstance().openSubscription(Optional.of(screenView));
    }

    /**
     * Fills ${N} with the day count and ${APP_NAME} with the app name string. When a subscription
     * link is available, the first button opens the plans and the second reads "not now".
     * Otherwise the first label stays null and only the OK label is set, and the second button's
     * action does nothing.
     */
    private void showGraceMessage(ScreenView screenView, long days) {
        LogUtils.info("GracePeriodHandler", "showing grace period message");
        String message = strings.getMessage("grace_period_message_upon_access");

        message = StringUtils.replace(message, "${N}", Long.toString(days));
        message = StringUtils.replace(message, "${APP_NAME}", strings.getMessage("app_name"));

        String okButtonLabel = strings.getMessage("dialog_ok");
        String upgradeButtonLabel = null;

        if (SubscriptionHelper.getInstance().isSubscriptionLinkAvailable()) {
            upgradeButtonLabel = strings.getMessage("grace_period_message_see_plans");
            okButtonLabel = strings.getMessage("grace_period_message_see_plans_not_now");
        }

        ServiceLocator.getDialogManager().showTwoButtonDialog(screenView
                ,
                null,
                message,
                upgradeButtonLabel,
                () -> openPlans(screenView),
                okButtonLabel,
                () -> noop());
    }

    /**
     * Returns at once, while the role and subscription lookups and any dialog request run on the
     * new thread.
     */
    public void checkAsync(ScreenView screenView) {
        new Thread(() -> checkSubscription(screenView)).start();
    }

    /**
     * Returns null when the lookup throws, after logging it.
     */
    protected ItemDetails getCurrentSubscription() {
        try {
        ItemDetails subscriptionItem = createSubscriptionInfo().getCurrentSubscription();
        LogUtils.info("GracePeriodHandler", "got current subscription: " + subscriptionItem);
        return subscriptionItem;
        } catch (Exception e) {
            LogUtils.error("GracePeriodHandler", "unable to get current subscription", e);
            return null;
        }
    }

    /**
     * Protected factories, so a subclass can supply other role and subscription handlers.
     */
    protected RoleHandler createRoles() {
        return new RoleHandler(configuration);
    }

    protected SubscriptionHandler createSubscriptionInfo() {
        return new SubscriptionHandler(configuration);
    }

    /**
     * Returns true on days when the days left are a multiple of 7, and only on the first call
     * while the flag is clear. With 14 days left the flag is checked and set, so a second call
     * that day returns false. With 10 days left the remainder is 3, so the flag is cleared and the
     * next 7-day mark can show again.
     */
    public boolean shouldShowNotification() {
        ItemDetails subscription = getCurrentSubscription();
        if (subscription == null) {
            return false;
        }
        if (isInNoQuota() && subscription.matchesType("canceled")) {
            Long gracePeriodUntill = DateUtils.parse(subscription.getUri()).getTimeInMillis();

            long daysUntill = daysUntil(gracePeriodUntill);
            long daysRemaining = daysUntill % 7;

            if (daysRemaining == 0 && !configuration.isGracePeriodNotificationShown()) {
                LogUtils.info("GracePeriodHandler", "we are in grace perdiod, we have not shown notification today but we should, returning true");
                configuration.setGracePeriodNotificationShown(true);
                return true;
            } else if (daysRemaining != 0) {
                LogUtils.info("GracePeriodHandler", "we are in grace period, but today we should not show the notification.");
                configuration.setGracePeriodNotificationShown(false);
            }
            LogUtils.info("GracePeriodHandler", "not showing the native notification");

        } else if (LogUtils.isLoggable(2)) {
            LogUtils.info("GracePeriodHandler", "not in grace perdiod, no need to show native notification");
        }
        return false;
    }

    public void showAccount() {
        // Shows the grace period screen only when the customization reports secure.
        if(Controller.getInstance().getCustomization().isSecure()){
            controller.getSourceState().showGracePeriod();
        }
    }
}
