/*
 * Finishes a login on Android by running device-side post-login work before handing off to the
 * base controller. The handleLoginSuccess override creates the Android account if none exists and
 * resets configuration and user data when the login account changed. It then broadcasts an
 * account-change intent, clears each media source's first-scan flag and runs auto import. Next it
 * starts the sync scheduler and subscribes to the notification worker's eligibility. Only then
 * does finishAuthentication call the superclass, so the base login handling always comes last. The
 * configuration, resources, accountStore and customization it uses are inherited from
 * AuthenticationController.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.family.AutoImporter;
import app.screen.ScreenView;
import app.sync.config.SyncRegistry;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.android.source.media.MediaSourceSettings;
import com.gallavio.android.work.zalleria.ZalleRiaNotificationWorker;
import com.gallavio.client.controller.ActionCallback;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;

import java.util.Enumeration;

public class AndroidAuthenticationController extends AuthenticationController {

    private static final String LOG = "AndroidAuthenticationController";

    /**
     * Taken from the screen. The constructor rejects a screen whose getScreenActivity() is not an
     * Activity with IllegalArgumentException.
     */
    private Activity activity;
    /**
     * Used to send the account-change broadcast and to observe and schedule the notification
     * worker.
     */
    private Context context;

    public AndroidAuthenticationController(ScreenView screen, Controller controller,
                                           Refreshable caller, Context context,
                                           ActionCallback logoutCallback, DialogManager dialogManager) {
        super(screen, controller, caller, logoutCallback, dialogManager);
        if (!(screen.getScreenActivity() instanceof Activity)) {
            throw new IllegalArgumentException("Screen must be an Activity");
        }
        activity = screen.getScreenActivity();
        this.context = context;
    }

    public AndroidAuthenticationController(ScreenView screen, Controller controller,
                                           Refreshable caller, Context context,
                                           DialogManager dialogManager) {
        // Delegates with a null logout callback.
        this(screen, controller, caller, context, null, dialogManager);
    }

    private static String getPostLoginMessage() {
        return "performPostLoginTasks";
    }

    /**
     * Calls super explicitly; calling handleLoginSuccess here would re-enter the override and
     * repeat every post-login step.
     */
    private void finishAuthentication(String newUsername) {
        // Finish authentication
        if(Log.isEnabled(3)) {
            Log.debug(LOG, AndroidAuthenticationController::logAuthenticationCompletion);
        }
        super.handleLoginSuccess(newUsername);
    }

    private static String logAuthenticationCompletion() {
        return "About to complete authentication";
    }

    /**
     * Adds an account only when AndroidAccountManager returns none for the activity, so an
     * existing account is left as it is. The ${USERNAME} placeholder in the account_name resource
     * is replaced by the username: a template "${USERNAME} backup" with user1 gives "user1
     * backup".
     */
    private void createAccountIfMissing(String newUsername) {
        if (AndroidAccountManager.getAccount(activity) == null) {
            String accountName = resources.getString("account_name");
            // Insert the username into the account name
            accountName = accountName.replace("${USERNAME}", newUsername);
            AndroidAccountManager.addAccount(activity, accountName, activity);
        }
    }

    private static String logAccountChanged() {
        return "Account changed -> reset user data, config and external account manager";
    }

    /**
     * Every value the eligibility stream emits schedules the worker; the Boolean itself is not
     * read here.
     */
    private void onZalleRiaResult(Boolean eligible) throws Exception {
        ZalleRiaNotificationWorker.scheduleWork(context);
    }

    private void scheduleZalleRia() {
        // Errors from the eligibility stream are only logged and do not interrupt the login.
        ZalleRiaNotificationWorker.observeEligibility(context)
                .subscribe(this::onZalleRiaResult, RxUtils.LOG_ERROR);
    }

    /**
     * Performs the post login tasks and then completes the authentication.
     */
    @Override
    public void handleLoginSuccess(String newUsername) {
        // The level check means the message supplier is passed only when debug logging is enabled.
        if(Log.isEnabled(3)) {
            Log.debug(LOG, AndroidAuthenticationController::getPostLoginMessage);
        }

        // create an account if needed
        createAccountIfMissing(newUsername);

        // Reset the configuration and user data when necessary
        if (configuration.isLoginAccountChanged()) {
            if(Log.isEnabled(1)) {
                Log.info(LOG, AndroidAuthenticationController::logAccountChanged);
            }
            // The finally block clears the account-changed flag and notifies listeners even if a
            // reset step throws. The reset is therefore not retried on the next login, while the
            // exception still propagates and skips everything after it.
            try {
                // Reset the configuration and user data
                resetConfiguration();
                // run pending tasks
                runPendingTasks();
                // clear discarded features
                clearDiscardedFeatures();
            } finally {
                // Mark as reset done
                configuration.setLoginAccountChanged(false);
                configuration.notifyConfigurationChanged();
            }
        }
        // Notify the account change listeners
        Intent intent = new Intent();
        // Sent on every login, whether or not the account changed; the intent carries only this
        // action string.
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        context.sendBroadcast(intent);
        // set first scan for all media sources to false
        Enumeration<AbstractSource> accounts = accountStore.getRegisteredSources();
        // Sources that are not AbstractMediaSource are skipped. For media sources the cast assumes
        // getConfig() returns MediaSourceSettings, and any other type throws ClassCastException.
        // After the loop, every registered media source has firstScanDone set to false before auto
        // import and sync start.
        while (accounts.hasMoreElements()) {
            AbstractSource sourceItem = accounts.nextElement();
            if (sourceItem instanceof AbstractMediaSource) {
                // get its config and set firstScanDone to false
                MediaSourceSettings settings =
                        (MediaSourceSettings) (((AbstractMediaSource)sourceItem).getConfig());
                settings.setFirstScanDone(false);
            }
        }
        // run auto import
        new AutoImporter(customization).runAutoImport();

        // Enable the sync components
        SyncRegistry.getInstance().getSyncScheduler().start(true);

        // invoke email invitation logic
        scheduleZalleRia();

        // Complete the authentication
        finishAuthentication(newUsername);
    }

}
