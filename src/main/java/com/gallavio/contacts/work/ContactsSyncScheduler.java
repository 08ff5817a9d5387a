/*
 * Schedules contacts syncs through WorkManager; each request runs ContactsSyncWorker and needs a
 * connected network. start checks login, the plugin setting and contacts permission, then sets up
 * a periodic sync and a trigger on changes to the device contacts, and when asked also a one-time
 * sync; stop removes them again. Single and reset requests use unique work names with KEEP, so a
 * request made while one of the same name is pending or running is dropped. Below Android 7.0,
 * contact changes are watched by a UriObserver whose subscription this instance holds; from 7.0
 * on, a WorkManager request with a content URI trigger watches them.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.sync.config.SyncRegistry;

import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import schedulers.AppSchedulers;

import java.util.concurrent.TimeUnit;

import eventbus.GlobalEventBus;

/**
 * Scheduling logic implementation.
 */
public class ContactsSyncScheduler implements SyncScheduler {

    /**
     * Tags group each kind of request so cancelAll can cancel them; the unique names below let the
     * KEEP policy drop repeated requests.
     */
    private static final String SINGLE_CONTACTS_SYNC_WORK_TAG = "SingleContactsSyncWork";
    private static final String PERIODIC_CONTACTS_SYNC_WORK_TAG = "PeriodicContactsSyncWork";
    private static final String RESET_CONTACTS_SYNC_WORK_TAG = "ResetContactsSyncWork";
    private static final String CONTENT_URI_CONTACTS_SYNC_WORK_TAG = "ContentUriContactsSyncWork";

    private static final String SINGLE_CONTACTS_SYNC_UNIQUE_WORK_NAME = "ContactsSyncUniqueWorkNameSingle";
    private static final String RESET_CONTACTS_SYNC_UNIQUE_WORK_NAME = "ContactsSyncUniqueWorkNameReset";
    private static final String PERIODIC_CONTACTS_SYNC_UNIQUE_WORK_NAME = "ContactsSyncUniqueWorkNamePeriodic";

    private static final String TAG = "ContactsSyncScheduler";

    private final Context context;

    /**
     * The pre-7.0 observer subscription; null when none is active or after disposal.
     */
    private Disposable contentObserverDisposable;

    private ContactsSyncScheduler(Context context) {
        this.context = context;
    }

    public static ContactsSyncScheduler create(Context context) {
        // Each call makes a new instance, so the observer subscription belongs to that instance
        // only.
        return new ContactsSyncScheduler(context);
    }

    private boolean isPluginEnabled() {
        return SyncRegistry.getInstance().getSyncSettings().isEnabled();
    }

    private boolean hasContactsPermission() {
        return SyncRegistry.getInstance().getEnabledChecker().isEnabled(context);
    }

    private UriObserver createObserver(Uri uri) {
        return new UriObserver(context, uri);
    }

    private Observable<Uri> getDebouncedChanges(UriObserver observer) {
        return observer.debouncedChanges();
    }

    private boolean isUserLoggedIn() {
        return SyncRegistry.getInstance().getSyncSettings().isLoggedIn();
    }

    private void onContentChanged(Uri value) throws Exception {
        // schedule contacts sync with additional check for local changes
        enqueueSingleSync(true);
    }

    /**
     * Watches the device contacts for changes and schedules a sync when they change.
     */
    public void scheduleContentUriTrigger() {
        LogUtils.debugLazy(TAG, ContactsSyncScheduler::contentUriTriggerMessage);
        // On Android 7.0 or higher use Work manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Observable.just emits the URI once, so scheduleContentUriWork runs once per call;
            // errors go to RxUtils.LOG_ERROR.
            Observable.just(ContactsContract.Contacts.CONTENT_URI)
                    .subscribe(this::scheduleContentUriWork, RxUtils.LOG_ERROR);
        //on lower OS versions use contacts content observer
        } else {
            // The observer is created on the main thread. flatMap keeps its debounced stream
            // subscribed. Each call replaces the previously registered observer.
            disposeContentObserver();
            contentObserverDisposable = Observable.just(ContactsContract.Contacts.CONTENT_URI)
                    .observeOn(AppSchedulers.mainThread())
                    .map(this::createObserver)
                    .flatMap(this::getDebouncedChanges)
                    .subscribe(this::onContentChanged, RxUtils.LOG_ERROR);
        }
    }

    private void disposeContentObserver() {
        if (contentObserverDisposable != null) {
            contentObserverDisposable.dispose();
            contentObserverDisposable = null;
        }
    }

    private void scheduleContentUriWork(Uri matchedUri) {
        // drop pending content trigger work before enqueueing a new one
        WorkManager.getInstance(context).cancelAllWorkByTag(CONTENT_URI_CONTACTS_SYNC_WORK_TAG);

        WorkManager.getInstance(context)
                .enqueue(new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .addContentUriTrigger(matchedUri, true)
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
                                .setTriggerContentMaxDelay(30, TimeUnit.SECONDS)
                                .build())
                        .setInputData(new Data.Builder()
                                .putBoolean("CHECK_LOCAL_CHANGES_EXTRA", true)
                                .putBoolean("IS_CONTENT_URI_TRIGGER_EXTRA", true)
                                .build())
                        .addTag(CONTENT_URI_CONTACTS_SYNC_WORK_TAG)
                        .build());
    }

    public void schedulePeriodicSync() {
        LogUtils.debugLazy(TAG, ContactsSyncScheduler::periodicSyncMessage);
        // With KEEP an existing periodic request is left as it is, so a changed sync interval
        // takes effect only after the work is cancelled, for example by stop. The interval is read
        // in minutes, and WorkManager raises values below its 15-minute minimum to that minimum.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC_CONTACTS_SYNC_UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(
                        ContactsSyncWorker.class,
                        SyncRegistry.getInstance().getAccountSettings().getSyncInterval(), TimeUnit.MINUTES)
                        .addTag(PERIODIC_CONTACTS_SYNC_WORK_TAG)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build()
        );
    }

    public void scheduleSingleSync() {
        // no check for local changes
        enqueueSingleSync(false);
    }

    /**
     * Enqueues a single sync with optional check for local changes.
     *
     * @param checkLocalChanges do we have to check for local changes
     */
    public void enqueueSingleSync(boolean checkLocalChanges) {
        LogUtils.debugLazy(TAG, ContactsSyncScheduler::singleSyncMessage);
        // KEEP drops this request while a single sync with the same unique name is pending or
        // running, so the first request's checkLocalChanges value wins. For example, a content
        // change (true) that arrives while a queued manual sync (false) is waiting adds no run.
        WorkManager.getInstance(context).enqueueUniqueWork(SINGLE_CONTACTS_SYNC_UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .addTag(SINGLE_CONTACTS_SYNC_WORK_TAG)
                .setInputData(new Data.Builder()
                    .putBoolean("CHECK_LOCAL_CHANGES_EXTRA", checkLocalChanges)
                    .build())
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        );
    }

    @Override
    public boolean start(boolean checkLocalChanges) {
        if (!isUserLoggedIn()) {
            LogUtils.warnLazy(TAG, ContactsSyncScheduler::notLoggedInMessage);
            return false;
        }
        if (!isPluginEnabled()) {
            LogUtils.warnLazy(TAG, ContactsSyncScheduler::pluginDisabledMessage);
            return false;
        }
        if (!hasContactsPermission()) {
            LogUtils.warnLazy(TAG, ContactsSyncScheduler::permissionDeniedMessage);
            // tell the user the contacts permission is missing
            SyncRegistry.getInstance().getPermissionMissingListener().onPermissionMissing();
            return false;
        }
        schedulePeriodicSync();
        scheduleContentUriTrigger();
        if (checkLocalChanges) {
            scheduleSingleSync();
        }
        return true;
    }

    @Override
    public void stop() {
        // Disposing the observer covers the pre-7.0 path, and cancelAll covers WorkManager
        // requests and a task already running.
        disposeContentObserver();
        cancelAll();
    }

    private static String notLoggedInMessage() {
        return "Can't schedule contacts sync, user is not logged in";
    }

    private static String pluginDisabledMessage() {
        return "Can't schedule contacts sync, contacts plugin is not enabled";
    }

    private static String permissionDeniedMessage() {
        return "Can't schedule contacts sync, contacts permission is not granted";
    }

    @Override
    public void scheduleReset(int refreshDirection) {
        LogUtils.debugLazy(TAG, ContactsSyncScheduler::resetSyncMessage);
        // KEEP means a second reset requested while one is pending or running is dropped, and the
        // first direction is kept.
        WorkManager.getInstance(context).enqueueUniqueWork(RESET_CONTACTS_SYNC_UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .addTag(RESET_CONTACTS_SYNC_WORK_TAG)
                .setInputData(new Data.Builder()
                        .putInt("RESET_DIRECTION_EXTRA", refreshDirection)
                        .build())
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        );
    }

    /**
     * Cancels periodic, single, reset and content trigger work by tag.
     */
    public void cancelAll() {
        LogUtils.debugLazy(TAG, ContactsSyncScheduler::cancelAllMessage);
        // Each tag is cancelled separately because every kind of request carries its own tag.
        WorkManager.getInstance(context).cancelAllWorkByTag(PERIODIC_CONTACTS_SYNC_WORK_TAG);
        WorkManager.getInstance(context).cancelAllWorkByTag(SINGLE_CONTACTS_SYNC_WORK_TAG);
        WorkManager.getInstance(context).cancelAllWorkByTag(RESET_CONTACTS_SYNC_WORK_TAG);
        WorkManager.getInstance(context).cancelAllWorkByTag(CONTENT_URI_CONTACTS_SYNC_WORK_TAG);
        // The bus message reaches an EngineSyncTask that is running in this process, which then
        // calls cancel on itself.
        GlobalEventBus.post(new CancelSyncMessage());
    }

    private static String cancelAllMessage() {
        return "Cancelling all contacts sync pending workers";
    }

    private static String contentUriTriggerMessage() {
        return "Scheduling content uri contacts sync trigger";
    }

    private static String periodicSyncMessage() {
        return "Scheduling periodic contacts sync";
    }

    private static String singleSyncMessage() {
        return "Scheduling single contacts sync";
    }

    private static String resetSyncMessage() {
        return "Scheduling reset contacts sync";
    }
}
