/*
 * Validates an entered email, saves it on a worker thread and, on success, stores it in the local
 * profile and opens the next screen. The save goes through EmailClient, or straight through
 * ProfileHelper when ServerCaps reports no email validation support; when the server version is
 * unknown, ProfileHelper is used as a fallback. The progress dialog id is static and guarded by
 * the class lock, so at most one progress dialog is tracked across all instances.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.sapi.SAPIException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;

import app.screen.AccountPrefsView;
import app.screen.ScreenNavigator;

import email.EmailClient;

import messages.MessageLookup;

public class EmailRequestScreenController {

    private static final String TAG_LOG = "EmailRequestScreenController";

    /**
     * -1 means no dialog is open; showProgress and dismissProgress read and reset it under the
     * class lock.
     */
    private static int progressDialogId = -1;

    private AccountPrefsView emailService;
    private Controller controller;
    private Configuration configuration;
    private MessageLookup strings;
    private ScreenNavigator navigator;
    private final EmailClient validationService;
    private ProfileHelper profileHelper;

    public EmailRequestScreenController(
            AccountPrefsView screen,
            Controller controller,
            EmailClient validationService,
            ProfileHelper profileHelper) {

        emailService = screen;

        this.controller = controller;

        this.configuration = controller.getConfiguration();
        this.strings = controller.getSourceManager();
        this.navigator = controller.getSyncManager();

        this.validationService = validationService;
        this.profileHelper = profileHelper;
    }

    /**
     * True when StringUtils.isValidEmail accepts the value, and a true result is what lets
     * onContinuePressed start the save.
     */
    private boolean isEmptyString(String a) {
        return StringUtils.isValidEmail(a);
    }

    public void onContinuePressed() {
        LogUtils.trace(TAG_LOG, () -> "continuePressed");

        // When offline, nothing is recorded or saved.
        if (!navigator.isConnectedOrToast()) {
            // if there is nothing left in the back stack, do nothing
            return;
        }

        // Record analytic event
        AnalyticsHolder.monitor.logEvent(Event.EMAIL_REQUEST_CONTINUE);

        String email = emailService.getEmail();
        if (isEmptyString(email)) {
            new EmailUpdateTask(email).start();
        } else {
            // A blank entry such as "  " trims to empty and gets the empty-address text; null or
            // any other rejected value gets the invalid-address text.
            showError(
                email != null && email.trim().isEmpty() ?
                    strings.getString("common_empty_email_address") :
                    strings.getString("common_invalid_email_address")
            );

            // Record analytic event (invalid email)
            AnalyticsHolder.monitor.logEvent(Event.EMAIL_REQUEST_FAILED_INVALID_EMAIL);
        }
    }

    private class EmailUpdateTask extends Thread {
        private String email;

        public EmailUpdateTask(String email) {
            this.email = email;
        }

        @Override
        public void run() {
            try {
                // Errors thrown before subscribing, such as from setServerEmail, reach the catch
                // below and are handled the same way as asynchronous failures.
                showSavingProgress();

                performEmailUpdate(email);
            } catch(Exception e) {
                handleSaveError(e);
            }
        }

        private void performEmailUpdate(String email) throws SapiException {
            // The Completable is subscribed only at the end, so the early-return path below never
            // subscribes it.
            io.reactivex.Completable saveEmail = validationService.saveEmail(email).ignoreElement();

            try {
                // For servers without EMAIL_VALIDATION, the email is set on the profile and the
                // update finishes synchronously.
                if (!ServerCaps.fromController(controller).isSupported(ServerCaps.Feature.EMAIL_VALIDATION)) {
                    setServerEmail(email);
                    finishEmailUpdate(email);
                    return;
                }
            } catch (UnknownSapiVersionException e) {
                // Unknown server version: if the save fails, set the email on the profile instead
                io.reactivex.Completable saveOnSub8 = io.reactivex.Completable.fromAction(() -> attemptServerSave(email));
                // Any error from the validation save is replaced by a profile update; onSaveFailed
                // runs only if that also throws.
                saveEmail = saveEmail.onErrorResumeNext(th -> saveOnSub8);
            }

            // Success finishes the update; failure goes to handleSaveError, which also closes the
            // progress dialog.
            saveEmail.subscribe(() -> onEmailAccepted(email), this::onSaveFailed);
        }

        private void attemptServerSave(String email) throws Exception {
            setServerEmail(email);
        }

        private void onEmailAccepted(String email) throws Exception {
            finishEmailUpdate(email);
        }

        private void onSaveFailed(Throwable throwable) throws Exception {
            handleSaveError((Exception) throwable);
        }

        private void setServerEmail(String email) throws SapiException {
            profileHelper.updateUserEmail(email);
        }

        /**
         * Progress is closed before the email is stored locally and the view moves on.
         */
        private void finishEmailUpdate(String email) {
            LogUtils.debug(TAG_LOG, () -> "Email update succeeded");
            dismissProgress();
            saveEmail(email);
            emailService.openNextScreen();
        }

        private void showSavingProgress() {
            LogUtils.debug(TAG_LOG, () -> "Email update started");
            String message = strings.getString("message_please_wait");
            showProgress(message);
        }

        private void handleSaveError(Exception e) {
            LogUtils.error(TAG_LOG, () -> "Email update failed", e);
            dismissProgress();
            AnalyticsExtras extras = new AnalyticsExtras();
            // Both exception types map their code to text under the "emailvalidation" group and
            // add the code to the analytics extras; other errors use the "generic" key without a
            // code.
            if (e instanceof SAPIException) {
                String code = ((SAPIException)e).getCode();
                extras.putString(ExtraKey.CODE, code);
                showError(strings.getErrorMessage(code, "emailvalidation"));
            } else if (e instanceof SapiException) {
                String code = ((SapiException) e).getCode();
                extras.putString(ExtraKey.CODE, code);
                showError(strings.getErrorMessage(code, "emailvalidation"));
            } else {
                showError(strings.getErrorMessage("generic", "emailvalidation"));
            }
            // Record analytic event (save failed)
            AnalyticsHolder.monitor.trackEvent(Event.EMAIL_REQUEST_FAILED_SERVER_ERROR, extras);
        }
    }

    /**
     * The pending flag is cleared before notifyConfigurationChanged, so listeners see the final
     * state.
     */
    protected void saveEmail(String email) {
        LogUtils.trace(TAG_LOG, () -> "emailUpdated");
        ProfileData profile =  configuration.getProfileModel();
        profile.setEmail(email);
        profileHelper.saveProfile(profile);
        configuration.setEmailRequestPending(false);
        configuration.notifyConfigurationChanged();
    }

    protected void dismissProgress() {
        synchronized (EmailRequestScreenController.class) {
            if (progressDialogId != -1) {
                navigator.closeProgressDialog(emailService, progressDialogId);
                progressDialogId = -1;
            }
        }
    }

    protected void showError(String message) {
        navigator.showToast(emailService, message);
    }

    protected void showProgress(String message) {
        synchronized (EmailRequestScreenController.class) {
            // A second call while a dialog is open keeps the first id instead of opening another
            // dialog.
            if (progressDialogId == -1) {
                progressDialogId = navigator.showProgressDialog(emailService,message);
            }
        }
    }

    /**
     * A flag that states if the screen is dismissible, that is, whether or
     * not the screen can be closed with the back/cancel button.
     *
     * @return
     *      true, if the screen can be dismissed; false otherwise.
     */
    public boolean isDismissible() {
        return true;
    }

    /**
     * Prefills the email field with the default email address,
     * if one exists.
     *
     */
    public void prefillDefaultEmail() {
        String defaultEmail = configuration.getProfileEmail();
        // Nothing is set for a null or empty email, but the start event is logged either way.
        if(StringUtils.isNotEmpty(defaultEmail)) {
            LogUtils.debug(TAG_LOG, () -> "Found default email address: " + defaultEmail);
            emailService.setEmail(defaultEmail);
        }
        // Record analytic event
        AnalyticsHolder.monitor.logEvent(Event.EMAIL_REQUEST_START);
    }


}
