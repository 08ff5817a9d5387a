/*
 * Schedules imports of three content URIs (the image, video and file import handlers' URIs)
 * through AutoImportWorker in three ways: a unique periodic request per URI, a request that fires
 * when a URI's content changes, and an immediate request. The periodic and immediate paths first
 * update the URI's timestamp in the controller's source list. Below API 24, change detection uses
 * content observers held in one static subscription that each new call replaces. From API 24 up,
 * it uses WorkManager content URI triggers, and the worker calls scheduleImportsOnChange again
 * after each run to re-arm them. removeSources drops all three URIs from the source list.
 */
package com.gallavio.android.work.media.autoimport;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import teltador.FileImportHandler;
import teltador.ImageImportHandler;
import teltador.VideoImportHandler;

import schedulers.AppSchedulers;

import com.gallavio.contacts.work.UriObserver;

/**
 * Schedules the automatic import of the media URIs: periodic work, work triggered by changes to
 * the URIs, and immediate work.
 */
public class AutoImportScheduler implements ScreenCallbacks {

    /**
     * The fixed URI set that every public method iterates. The static block fills it once, in the
     * order image, video, file.
     */
    private static final ArrayList<Uri> uris = new ArrayList<>();

    private final Context context;

    // Static: each caller gets its own scheduler, and a later start replaces the earlier watch.
    private static Disposable closedWatch;

    static {
        uris.add(ImageImportHandler.contentUri);
        uris.add(VideoImportHandler.contentUri);
        uris.add(FileImportHandler.contentUri);
    }

    private AutoImportScheduler(Context context) {
        // Keeps the application context rather than the caller's, because the static watch below
        // can outlive the caller.
        this.context = context.getApplicationContext();
    }

    /**
     * Tag for content-trigger requests. The per-URI suffix lets scheduleOneTimeWork cancel only
     * that URI's pending trigger.
     */
    private String workName(Uri uri) {
        return "AutoImportWork" + uri.toString();
    }

    private String periodicWorkName(Uri uri) {
        return "AutoImportPeriodicWork" + uri.toString();
    }

    /**
     * Unique name that enqueueUniquePeriodicWork uses to match an existing periodic request for
     * the same URI.
     */
    private String uniqueWorkName(Uri uri) {
        return "AutoImportUniqueWorkName" + uri.toString();
    }

    private UriObserver createSource(Uri uri) {
        return new UriObserver(context, uri);
    }

    /**
     * doFinally unregisters the content observer when the stream ends or is disposed, so disposing
     * closedWatch stops every observer it created.
     */
    private Observable<Uri> observeUris(UriObserver source) {
        return source.debouncedChanges()
                .doFinally(() -> context.getContentResolver().unregisterContentObserver(source));
    }

    private Controller getController() {
        return AppInitializer.getInstanceCompat(context).getController();
    }

    public static AutoImportScheduler create(Context context) {
        return new AutoImportScheduler(context);
    }

    private  void notifyUriChanged(Uri uri) {
        getController().getSourceList().updateTimestamp(uri.toString());
    }

    private void removeUri(String uri) throws Exception {
        getController().getSourceList().remove(uri);
    }

    /**
     * Enqueues a one-shot import that runs after the URI or any descendant changes. It waits for 5
     * seconds without further changes, but no longer than 30 seconds. A one-time request fires
     * only once, so the reschedule flag makes the worker call scheduleImportsOnChange afterwards
     * to arm a new trigger.
     */
    private void scheduleOneTimeWork(Uri uri) {
        // Cancelling first leaves at most one pending trigger request per URI when scheduleImportsOnChange runs
        // repeatedly.
        WorkManager.getInstance(context).cancelAllWorkByTag(workName(uri));

        WorkManager instance = WorkManager.getInstance(context);
        WorkRequest refreshWork = new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                .setConstraints(new Constraints.Builder()
                        .addContentUriTrigger(uri, true)
                        .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
                        .setTriggerContentMaxDelay(30, TimeUnit.SECONDS)
                        .build())
                .setInputData(new Data.Builder()
                        .putString(AutoImportWorker.WORK_EXTRA_URI, uri.toString())
                        .putBoolean(AutoImportWorker.WORK_EXTRA_RESCHEDULE_CONTENT_URI, true)
                        .build())
                .addTag(workName(uri))
                .build();

        instance.enqueue(refreshWork);
    }

    /**
     * Unconstrained, immediate import. The tag is the bare prefix "AutoImportWork", not
     * workName(uri), so cancelAllWorkByTag in scheduleOneTimeWork leaves these requests alone.
     */
    private void enqueueWork(Uri uri) {
        notifyUriChanged(uri);

        Data data = new Data.Builder().putString(AutoImportWorker.WORK_EXTRA_URI, uri.toString()).build();
        WorkRequest work = new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                .addTag("AutoImportWork")
                .setInputData(data)
                .build();

        WorkManager.getInstance(context).enqueue(work);
    }

    private void schedulePeriodicWork(Uri uri) {
        notifyUriChanged(uri);

        Customization customization = AppInitializer.getInstanceCompat(context).getController().getCustomization();

        Data data = new Data.Builder().putString(AutoImportWorker.WORK_EXTRA_URI, uri.toString()).build();

        // The period comes from the customization, in minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AutoImportWorker.class, customization.getScheduledSyncPeriod(), TimeUnit.MINUTES)
                .addTag(periodicWorkName(uri))
                .setInputData(data)
                .build();

        // KEEP leaves any existing request under this unique name in place. Calling this again
        // therefore neither resets the schedule nor applies a changed period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(uniqueWorkName(uri), ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public void schedulePeriodicImports() {
        Observable.fromIterable(uris)
                .subscribe(u -> schedulePeriodicWork(u), RxUtils.LOG_ERROR);
    }

    @Override
    public void scheduleImportsOnChange() {
        // Content URI triggers need API 24 (N). Disposing the old watch first unregisters its
        // observers, so repeated calls do not stack listeners.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (closedWatch != null) {
                closedWatch.dispose();
            }
            // The observers are created on the main thread, since map runs after observeOn.
            // flatMap merges the debounced changes of all three URIs, and each change enqueues an
            // immediate import.
            closedWatch = Observable.fromIterable(uris)
                    .observeOn(AppSchedulers.main())
                    .map(this::createSource)
                    .flatMap(this::observeUris)
                    .subscribe(u -> enqueueWork(u), RxUtils.LOG_ERROR);
        } else {
            Observable.fromIterable(uris)
                    .subscribe(u -> scheduleOneTimeWork(u), RxUtils.LOG_ERROR);
        }
    }

    @Override
    public void importNow() {
        Observable.fromIterable(uris)
                .subscribe(u -> enqueueWork(u), RxUtils.LOG_ERROR);
    }

    @Override
    public void removeSources() {
        // Source list entries are keyed by string. If removeUri throws, the error goes to
        // LOG_ERROR and ends the stream, so later URIs in the list are not removed.
        Observable.fromIterable(uris)
                .map(Uri::toString)
                .subscribe(u -> removeUri(u), RxUtils.LOG_ERROR);
    }
}
