/*
 * Drives the plan-selection screen: a background thread fetches the current subscription and the
 * available plans, drops the current plan from the list and hands both to the PlansView. User
 * choices arrive as integer action ids in runActionForPlan, and the dialogs it opens call back
 * into further actions, so terms acceptance, subscribe confirmation and renewal changes all chain
 * through that one switch. Plan purchases go to a SubscriptionUpdateView kept in pendingRequest so
 * that later activity results reach it. Renewal cancellation runs on its own thread behind a
 * progress dialog.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import app.platform.ServiceLocator;
import app.screen.PlansView;
import app.screen.ScreenNavigator;
import app.subscription.update.PlanUpdateProvider;
import app.subscription.update.SubscriptionUpdateView;

import account.ItemDetails;

import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.DialogManager;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.DateUtils;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import messages.MessageLookup;

import terms.TermsAcceptance;

import common.Optional;

public class ChooseSubscriptionScreenController {

    private static final String TAG_LOG = "ChooseSubscriptionScreenController";

    private final PlansView screen;

    /**
     * Filled by the load task with every available plan except the current one; searched by
     * findPlanByName and passed to each plan update view.
     */
    private final Vector<Plan> plans = new Vector<Plan>();

    /**
     * Set only through setCurrentPlan; the renewal dialogs, the renewal branch of
     * processPlanSelection and fillCurrentPlanPlaceholders dereference it without a null check, so
     * it must be set before they run.
     */
    protected Plan currentPlan = null;

    /**
     * Stays null until loading sets it, and after a SUB-1002 answer; isNotCurrentPlan and
     * processPlanSelection treat null as having no subscription.
     */
    protected ItemDetails currentSubscription = null;

    private final Configuration configuration;
    private final MessageLookup strings;
    private final ScreenNavigator navigator;
    private final DialogManager dialogs;
    private final String action;
    private final SubscriptionHandler accountManager;
    private final RoleHandler userRolesProvider;
    private final TermsAcceptance session;
    private final PlanUpdateProvider taskFactory;

    /**
     * Holds the most recently started update view; each new plan change replaces it, so only that
     * view receives forwarded activity results.
     */
    private Optional<SubscriptionUpdateView> pendingRequest = Optional.empty();

    public ChooseSubscriptionScreenController(Controller controller,
                                              PlansView screen,
                                              String action,
                                              SubscriptionHandler accountManager,
                                              RoleHandler userRolesProvider,
                                              TermsAcceptance session,
                                              PlanUpdateProvider taskFactory) {
        configuration = controller.getConfiguration();
        strings = controller.getSourceManager();
        navigator = controller.getSyncManager();
        dialogs = ServiceLocator.getDialogManager();
        this.screen = screen;
        this.action = action;
        this.accountManager = accountManager;
        this.userRolesProvider = userRolesProvider;
        this.session = session;
        this.taskFactory = taskFactory;
    }

    /**
     * The task runs on a new thread, so callers such as dialog buttons return at once.
     */
    private void startSubscriptionUpdate() {

        new SubscriptionUpdateTask().start();
    }

    /**
     * A null or empty code yields the generic error; otherwise ${DETAILS} in the not-activatable
     * text is filled with the lookup for that code.
     */
    private String activationErrorMessage(String code) {
        String message = strings.getString("choosesubscription_msgNotActivatable");
        if (StringUtils.isNullOrEmpty(code)) {
            message = strings.getString("choosesubscription_generic_error");
        } else {
            message = StringUtils.replaceAll(message, "${DETAILS}", strings.getDefaultErrorMessage(code));
        }
        return message;
    }

    /**
     * Returns an error message to be displayed.
     *
     * @param throwable the occured exception
     * @return the error message for the UI alert
     */
    public static String getErrorMessage(Throwable throwable) {
        MessageLookup strings = Controller.getInstance().getSourceManager();
        String message;
        // Payment and network failures share the update-failed template and differ only in the
        // text put into ${MESSAGE}.
        if (throwable instanceof PaymentRequiredException) {
            message = strings.getString("choosesubscription_msgUpdateFailed");
            message = StringUtils.replaceAll(message, "${MESSAGE}", strings.getString("status_payment_required"));
        } else if (throwable instanceof IOException) {
             message = strings.getString("choosesubscription_msgUpdateFailed");
             message = StringUtils.replaceAll(message, "${MESSAGE}", strings.getString("status_network_error"));
        } else if (throwable instanceof SapiException.Unknown) {
            message = strings.getString("choosesubscription_generic_error");
        } else if (throwable instanceof SapiException) {
            LogUtils.debug(TAG_LOG, () -> "trying to get string for code " + ((SapiException) throwable).getCode());
            message = strings.getDefaultErrorMessage(((SapiException) throwable).getCode());
            String codeMessage = message;
            LogUtils.debug(TAG_LOG, () -> "got " + codeMessage);
            // A code without its own text comes back empty and falls back to the generic message.
            if (message.isEmpty()) {
                message = strings.getString("choosesubscription_generic_error");
            }
        } else {
            message = strings.getString("choosesubscription_generic_error");
        }

        return message;
    }

    /** Closes the progress dialog that runWithProgress opened; -1 means none is open. */
    private void dismissProgress(int dialogId) {
        if (dialogId != -1) {
            navigator.closeProgressDialog(screen, dialogId);
        }
    }

    protected class SubscriptionUpdateTask extends Thread {

        @Override
        public void run() {
            // Starts at -1 so the finally block skips closing a dialog when runWithProgress itself
            // failed.
            int dialogId = -1;
            try {
                dialogId = runWithProgress(null);
                // Both the confirm button of the renewal warning and the continue button of the
                // cancel-renewal dialog start this task.
                accountManager.cancelSubscription();
                notifySucceeded();
            } catch (Exception e) {
                LogUtils.error(TAG_LOG, () -> "Failed to change subscription", e);
                // Any failure, including one from notifySucceeded, is turned into text by
                // getErrorMessage and shown to the user.
                onUpdateFailed(e);
            } finally {
                dismissProgress(dialogId);
            }
        }

        /**
         * The alert's button closes the screen through exitScreen.
         */
        protected void notifySucceeded() {
            LogUtils.info(TAG_LOG, () -> "Subscription update succeeded");
            ServiceLocator.getDialogManager().showAlert(
                    screen, null,
                    strings.getString("choosesubscription_msgUpdateSucceeded"),
                    strings.getString("dialog_ok"),
                    ChooseSubscriptionScreenController.this::exitScreen);
        }
    }

    /**
     * Retrieves the subscriptions and shows them on the screen.
     */
    private class SubscriptionLoadTask extends Thread {
        /**
         * The exception is not inspected, so every load failure shows the same toast.
         */
        private void onLoadFailed(Exception e) {
            LogUtils.info(TAG_LOG, () -> "Subscriptions init failed");
            String message;
            message = strings.getString("choosesubscription_msgGetSubscriptionFailed");
            navigator.showToast(screen, message);

            // When the screen was opened with action "updatePlan" it is closed after the toast;
            // otherwise it stays open without plans.
            if (action != null && action.equals("updatePlan")) {
                navigator.closeScreen(screen);
            }
        }

        @Override
        public void run() {
            boolean isDefaultUser = false;
            try {
                try {
                    currentSubscription = accountManager.getCurrentSubscription();
                } catch(SapiException se) {
                    // Only a SapiException with code SUB-1002 is swallowed, which leaves
                    // currentSubscription null so every plan is listed; any other code aborts the
                    // load.
                    if(!se.getCode().equals("SUB-1002")) {
                        throw se;
                    }
                }
                List<Plan> availablePlans = accountManager.getAvailablePlans(true);
                // Filters synchronously on this thread through blockingGet. For example, with
                // plans A, B and C and a subscription whose id is B, the screen gets A and C.
                List<Plan> plans = io.reactivex.Observable
                        .fromIterable(availablePlans)
                        .filter(plan -> isNotCurrentPlan(plan)).toList().blockingGet();
                // Cleared before adding so that repeated loads do not duplicate entries.
                ChooseSubscriptionScreenController.this.plans.clear();
                ChooseSubscriptionScreenController.this.plans.addAll(plans);

                AccountQuotaHandler accountQuotas = new AccountQuotaHandler(configuration);

                // Failures of the quota refresh and the role lookup are only logged so the plans
                // still appear; isDefaultUser then stays false.
                try {
                    accountQuotas.refreshQuota();
                } catch (Exception e) {
                    LogUtils.error(TAG_LOG, () -> "unable to refresh account quota", e);
                }

                try {
                    List<UserRole> roles = userRolesProvider.getUserRoles();
                    isDefaultUser = roles.contains(UserRole.defaultRole);
                } catch (Exception e) {
                    LogUtils.error(TAG_LOG, () -> "unable to get user roles", e);
                }

                // With no subscription the plans are shown without a current item.
                if(currentSubscription == null) {
                    screen.showPlans(ChooseSubscriptionScreenController.this.plans, null, isDefaultUser);
                    return;
                }

                String currSubPlanName = currentSubscription.getId();
                // Searches availablePlans rather than the filtered field, because the current plan
                // was removed from the latter; the cast requires the matched Plan to be a
                // SubscriptionPlan.
                for(Plan plan : availablePlans) {
                    if (currSubPlanName.equals(plan.getName())) {
                        currentSubscription.setPlan((SubscriptionPlan) plan);
                        break;
                    }
                }
                // If no listed plan matched, the plan is fetched by name; a null result leaves the
                // subscription without a plan.
                if (currentSubscription.getPlan() == null) {
                    SubscriptionPlan plan = accountManager.getPlanByName(currSubPlanName);
                    if (plan != null) {
                        currentSubscription.setPlan(plan);
                    }
                }
                screen.showPlans(ChooseSubscriptionScreenController.this.plans,
                        currentSubscription, isDefaultUser);
            } catch (Exception e) {
                LogUtils.error(TAG_LOG, () -> "Failed to retrieve subscriptions", e);
                onLoadFailed(e);
            }
        }

        private boolean isNotCurrentPlan(Plan plan) throws Exception {
            // Compares the plan name with the subscription id; with no subscription every plan
            // passes.
            return (currentSubscription == null || !plan.getName().equals(currentSubscription.getId()));
        }
    }

    private void onUpdateFailed(Exception e) {
        LogUtils.info(TAG_LOG, () -> "Subscription update failed");
        // Uses the same exception-to-text mapping as the other callers of getErrorMessage.
        String message = getErrorMessage(e);
        ServiceLocator.getDialogManager().showMessage(screen, message);
    }

    public void executePlanChange(Plan plan) {
        // Uses the default update view, unlike processPlanSelection, which picks one by payment
        // type; the enable-renewal dialog reaches this with currentPlan.
        SubscriptionUpdateView newRequest = taskFactory.getDefaultUpdateView();
        pendingRequest = Optional.of(newRequest);
        newRequest.startPlanUpdate(plan, plans);
    }

    public void exitScreen() {
        LogUtils.trace(TAG_LOG, () -> "exit");
        screen.close();
    }

    //  search for the plan in the plans collection with the given name
    protected Plan findPlanByName(String planName) {
        // Returns the first match or null, and a null flows into runActionForPlan as the plan
        // argument.
        for (int i=0; i<plans.size(); i++) {
            if (plans.get(i).getName().equals(planName)) {
                return plans.get(i);
            }
        }
        return null;
    }

    public void loadSubscriptions() {
        new SubscriptionLoadTask().start();
    }

    /**
     * Fills ${CURRENT_PLAN}, ${PRICE} and ${CURRENCY} from currentPlan, which must already be set.
     */
    public String fillCurrentPlanPlaceholders(String arg) {
        String result = StringUtils.replaceAll(arg, "${CURRENT_PLAN}",
                currentPlan.getDisplayname());
        String price = String.valueOf(currentPlan.getPrice());
        // Pads a single decimal digit: 9.9 becomes "9.90" because the part from the dot, ".9", has
        // length 2, while "9.99" and strings without a dot are left alone.
        if (price.contains(".")) {
            String stubStr = price.substring(price.indexOf("."));
            if (stubStr.length() == 2) {
                price += "0";
            }
        }
        result = StringUtils.replaceAll(result, "${PRICE}", price);
        result = StringUtils.replaceAll(result, "${CURRENCY}",
                currentPlan.getCurrency());
        return result;
    }

    /**
     * Forwards an activity result to the pending plan update view, if any.
     */
    public void  onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing when no plan change has been started yet.
        pendingRequest.ifPresent(view -> {
            dispatchActivityResult(requestCode, resultCode, data, view);
        });
    }

    private static void dispatchActivityResult(int requestCode, int resultCode, Intent data,
                                               SubscriptionUpdateView screen) {
        screen.onActivityResult(requestCode, resultCode, data);
    }

    public void processPlanSelection(Plan plan) {
        LogUtils.trace(TAG_LOG, () -> "updateSubscription: " + plan.getName());

        // Plans carrying either renewal code take the renewal path even when they are activatable;
        // the constant is the receiver, so a null message code gives false.
        boolean cancelledRenewal = errorRenewalCancelled.equals(plan.getMessagecode()) ||
                                   errorCannotEnableRenewal.equals(plan.getMessagecode());
        if (cancelledRenewal) {
            // A null subscription counts as neither cancelled nor auto-renewing, so it gets the
            // informational warning.
            boolean isCurrSubCancelled = (currentSubscription != null)
                                             && currentSubscription.matchesType("canceled");
            boolean isCurrSubAutoRenewing = (currentSubscription != null)
                                            && currentSubscription.isShareable();
            //if the current subscription is canceled or not auto-renewing
            if (isCurrSubCancelled || !isCurrSubAutoRenewing) {
                // Only an informational message with an OK button is shown; no update starts on
                // this path.
                String message = strings.getString("choosesubscription_auto_renewal_cancelled_warning_title")
                        .replace("${NEW_PLAN}", plan.getDisplayname())
                        .replace("${CURRENT_PLAN}", currentPlan.getDisplayname());
                dialogs.showTitledMessage(screen, null, message, strings.getString("common_ok"));
            } else {
                String message = strings.getString("choosesubscription_auto_renewal_warning_title")
                        .replace("${NEW_PLAN}", plan.getDisplayname())
                        .replace("${CURRENT_PLAN}", currentPlan.getDisplayname());
                // Confirming starts SubscriptionUpdateTask; the cancel button has no action.
                dialogs.showTwoButtonDialog(screen, null, message,
                        strings.getString("choosesubscription_auto_renewal_warning_action_yes"),
                        () -> startSubscriptionUpdate(),
                        strings.getString("choosesubscription_auto_renewal_warning_action_cancel"),
                        null);
            }
        } else if (!plan.getActivateable()) {
            LogUtils.debug(TAG_LOG, () -> "The selected subscription is not activatable: "
                    + plan.getDisplayname());
            // Shows why the plan cannot be activated, based on its message code.
            String message = activationErrorMessage(plan.getMessagecode());
            dialogs.showMessage(screen, message);
        } else {
            // The view is chosen by the plan's payment type and stored before it starts, so
            // activity results from its flow are forwarded to it.
            SubscriptionUpdateView newRequest = taskFactory.getUpdateView(plan.getPaymentType());
            pendingRequest = Optional.of(newRequest);
            newRequest.startPlanUpdate(plan, plans);
        }
    }

    public void setCurrentPlan(SubscriptionPlan plan) {
        currentPlan = plan;
    }

    /** Execute an action by id. **/
    public void runAction(int actionId) {
        runActionForPlan(actionId, null);
    }

    /** Execute an action, passing it an associated Plan object. **/
    public void runActionForPlan(int actionId, Plan arg) {
        // Ids map as follows: 0 checks the terms, 1 shows the subscribe confirmation, 2 selects
        // the plan, 3 opens the terms screen, 4 checks the terms and then exits, 5 exits, 6 shows
        // the cancel-renewal dialog and 7 shows the enable-renewal dialog. Dialog callbacks pass
        // -1, which reaches default and does nothing.
        switch(actionId) {
            case 0:
                // if the terms and conditions are not yet accepted, pop up the acceptance dialog
                if ((Boolean) session.isTermsAccepted().blockingGet() == false) {
                    // The terms check above blocks the calling thread until the session answers.
                    showTermsDialog(arg);
                    break;
                }
                // terms already accepted: fall through to the subscribe confirmation
            case 1:
                showSubscribeConfirmation(arg);
                break;

            case 2:
                processPlanSelection(arg);
                break;

            case 3:
                // Hashtable rejects null values, so a missing plan is stored as
                // "notSpecifiedPlan".
                Hashtable<String, String> data = new Hashtable<>();
                data.put("plan", arg == null ? "notSpecifiedPlan": arg.getName());
                // This screen is closed before the terms screen opens.
                navigator.closeScreen(screen);
                navigator.showScreenWithTable(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, data);
                break;

            case 4:
                // Re-enters through runAction rather than falling through: 0 when the terms are
                // not accepted, otherwise 5 to exit.
                if ((Boolean) session.isTermsAccepted().blockingGet() == false) {
                    runAction(0);
                    break;
                }
                runAction(5);
                break;

            case 5:
                exitScreen();
                break;

            case 6:
                showCancelRenewalDialog();
                break;
            case 7:
                showEnableRenewalDialog();
                break;

            default:
                // the action provided is not known
        }
    }

    /** Execute an action, passing it the plan with the given name. **/
    public void runActionForPlanName(int actionId, String planName) {
        runActionForPlan(actionId, findPlanByName(planName));
    }

    /**
     * This and the other decline callbacks pass -1, so they take no further action.
     */
    private void onUnsubscribeCancelled() {
        runAction(-1);
    }

    /**
     * Confirming the subscribe dialog continues as action 2, which is processPlanSelection.
     */
    private void onUnsubscribeConfirmed(Plan arg) {
        runActionForPlan(2, arg);
    }

    private void onCancelRenewalDeclined() {
        runAction(-1);
    }

    /**
     * Re-requests the current plan through the default update view.
     */
    private void onEnableRenewalConfirmed() {
        executePlanChange(currentPlan);
    }

    private void onEnableRenewalDeclined() {
        runAction(-1);
    }

    private void onTermsAccepted(Plan arg) {
        // Acceptance is sent to the session and awaited on the calling thread; a USER_DELETED
        // result closes the screen instead of continuing.
        if (AcceptTermsResultMapper.toAcceptTermsResult(session.acceptTermsAndConditions().blockingGet())
                == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
            runAction(5);
            return;
        }
        if (arg == null) {
            // no plan selected: close the screen
            runAction(5);
        } else {
            // With a plan, the flow continues to the subscribe confirmation.
            runActionForPlan(1, arg);
        }
    }

    private void onTermsDeclined() {
        runAction(-1);
    }

    private void showTermsOfService(Plan arg) {
        runActionForPlan(3, arg);
    }

    /**
     * Returns the dialog id, which the caller keeps and hands to dismissProgress, so each task
     * closes its own dialog.
     */
    private int runWithProgress(Runnable runnable) {
        String message = strings.getString("message_please_wait");
        return navigator.showDialogWithAction(screen, message, runnable);
    }

    private void showTermsDialog(Plan arg) {
        String messageAcceptTheTerms = strings.getString("accept_terms");
        String linkToTermsAndConditions = strings.getString("common_lblTermsAndConditions");
        String message = StringUtils.replaceAll(messageAcceptTheTerms,
                "${TERMS_AND_CONDITIONS}", linkToTermsAndConditions);
        // The terms label opens the terms screen through action 3, accept calls onTermsAccepted,
        // and cancel maps to no action; all three capture the same plan.
        navigator.showMultiButtonDialog(
                screen,
                message,
                () -> showTermsOfService(arg),
                linkToTermsAndConditions,
                () -> onTermsAccepted(arg),
                strings.getString("accept_button"),
                () -> onTermsDeclined(),
                strings.getString("cancel_button"),
                0);
    }

    /**
     * Shows the confirmation dialog for subscribing to the given plan.
     */
    protected void showSubscribeConfirmation(Plan arg) {
        String message;
        // The template mentions the current plan only when one is set.
        if (currentPlan != null) {
            String currentSubscriptionName = currentPlan.getDisplayname();
            message = strings.getString("dialog_subscribe_with_current_plan");
            message = StringUtils.replaceAll(message, "${CURRENT_SUBSCRIPTION}",
                    currentSubscriptionName);
        } else {
            message = strings.getString("dialog_subscribe");
        }
        // With a null plan the message is built but no dialog is shown.
        if (arg != null) {
            message = StringUtils.replaceAll(message, "${SUBSCRIPTION}", arg.getDisplayname());
            navigator.showDialogWithTimeout(screen, message,
                                () -> onUnsubscribeConfirmed(arg),
                                () -> onUnsubscribeCancelled(),
                                strings.getString("choosesubscription_unsubscription_confirmation_alert_message_2"),
                                0);
        }
    }

    protected void showCancelRenewalDialog() {
        // Continue runs SubscriptionUpdateTask, which calls cancelSubscription; declining maps to
        // no action.
        Runnable onContinueAction = () -> startSubscriptionUpdate();
        Runnable onCancelAction = () -> onCancelRenewalDeclined();

        String message = strings.getString("dialog_cancel_renewal");
        message = StringUtils.replaceAll(message, "${CURRENT_PLAN}",
                currentPlan.getDisplayname());

        // The subscription's name is parsed as the date, and the same formatted date fills both
        // ${EXPIRATION_DATE} and ${NEXT_RENEWAL}; currentSubscription must be set.
        Calendar expDate = DateUtils.toCalendar(currentSubscription.getName());
        // formatShortDate is given the date as epoch milliseconds.
        String dateString = strings.formatShortDate(expDate.getTime().getTime());
        message = StringUtils.replaceAll(message, "${EXPIRATION_DATE}",
                dateString);
        message = StringUtils.replaceAll(message, "${NEXT_RENEWAL}",
                dateString);

        String actionButtonLabel1 = strings.getString("dialog_continue");
        String actionButtonLabel2 = strings.getString("dialog_cancel");
        navigator.showThreeButtonDialog(screen, message,
                                        onContinueAction, actionButtonLabel1,
                                        onCancelAction, actionButtonLabel2,
                                        0);
    }

    protected void showEnableRenewalDialog() {
        // Continue requests currentPlan again through executePlanChange.
        Runnable onContinueAction = () -> onEnableRenewalConfirmed();
        Runnable onCancelAction = () -> onEnableRenewalDeclined();

        String message = strings.getString("dialog_enable_renewal");
        message = StringUtils.replaceAll(message, "${CURRENT_PLAN}",
                currentPlan.getDisplayname());
        String actionButtonLabel1 = strings.getString("dialog_continue");
        String actionButtonLabel2 = strings.getString("dialog_cancel");
        // Same one-digit padding as in fillCurrentPlanPlaceholders, so 4.5 is shown as 4.50.
        String price = String.valueOf(currentPlan.getPrice());
        if (price.contains(".")) {
            String stubStr = price.substring(price.indexOf("."));
            if (stubStr.length() == 2) {
                price += "0";
            }
        }
        message = StringUtils.replaceAll(message, "${PRICE}", price);
        message = StringUtils.replaceAll(message, "${CURRENCY}",
                currentPlan.getCurrency());

        // Both currentPlan and currentSubscription must be set, since both are dereferenced.
        Calendar renewalDate = DateUtils.toCalendar(currentSubscription.getName());
        String renewalDateStr = strings.formatShortDate(renewalDate.getTime().getTime());
        message = StringUtils.replaceAll(message, "${RENEWAL_DATE}",
                renewalDateStr);

        navigator.showThreeButtonDialog(screen, message,
                                        onContinueAction, actionButtonLabel1,
                                        onCancelAction, actionButtonLabel2,
                                        0);
    }


    public void onPlanChosen(Plan item) {

        // && binds tighter than ||, so the test is: action equals "updatePlan", or the terms are
        // accepted. The blocking terms query runs only when the action check fails.
        if(action != null && action.equals("updatePlan") ||  (Boolean) session.isTermsAccepted().blockingGet()) {
            runActionForPlan(1, item);
        }else{
            // When the terms are not accepted, action 0 shows the terms dialog first.
            runActionForPlan(0, item);
        }
    }

    /**
     * processPlanSelection compares this constant, and the one below, with each selected plan's
     * message code.
     */
    public static final String errorRenewalCancelled =
            "NA-005";

    public static final String errorCannotEnableRenewal =
            "NA-006";
}
