/*
 * Base activity for screens that ties several kinds of deferred work to the activity lifecycle.
 * Runnables registered by request code run on the UI thread only when the matching result comes
 * back as RESULT_OK, and they are dropped afterwards either way. A dialog fragment set while the
 * activity is away is shown on the next onResume. Rx disposables grouped by lifecycle state are
 * disposed as the activity pauses, stops and is destroyed. Resume and pause also forward to the
 * optional controller and add the activity to, or remove it from, the home screen's visible list.
 */
package com.gallavio.android.activities;

import io.reactivex.disposables.CompositeDisposable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.analytics.AnalyticsHolder;
import app.platform.LifecycleDisposables;
import app.screen.DelayedRunner;
import app.screen.ScreenView;
import app.ui.BaseActivity;

import analytics.monitor.AnalyticsExtras;
import analytics.monitor.AnalyticsMonitor;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ViewLifecycleListener;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class ScreenBasicFragmentActivity
                extends BaseActivity
                implements ScreenView, DelayedRunner {

    private boolean paused = false;
    private DialogFragment pendingDialogFragment = null;
    /**
     * Keyed by request code, so a second runOnActivityResult with the same code replaces the runnable
     * registered before it.
     */
    private Map<Integer, Runnable> pendingResultRunnables
            = new HashMap<Integer, Runnable>();

    // *******  ScreenView API

    @Override
    public void runOnActivityResult(final Runnable runnable, final int requestCode) {
        // A null runnable is ignored and leaves any earlier registration for that code in place.
        if (runnable != null) {
            pendingResultRunnables.put(requestCode, runnable);
        }
    }

    /**
     * Groups disposables by lifecycle state; see getLifecycleDisposable and the dispose calls in
     * onPause, onStop and onDestroy.
     */
    LifecycleDisposables disposables = new LifecycleDisposables();

    /**
     * Returns the disposables bound to the current state of the activity lifecycle.
     */
    protected CompositeDisposable getLifecycleDisposable() {
        // A subscription added during onCreate lands in the group for the state current at that
        // moment.
        return disposables.getDisposables(getLifecycle().getCurrentState());
    }

    protected AnalyticsMonitor getPresenterFactory() {
        return AnalyticsHolder.monitor;
    }

    public boolean isPaused() {
        return paused;
    }


    /**
     * Subclasses must override to provide an analytics state.
     */
    protected AnalyticsExtras createPresenterState() {
        // attachToScreen passes the default null unchanged to trackActivity.
        return null;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    // ******  Android lifecycle

    @Override
    protected void attachToScreen(Activity activity) {
        getPresenterFactory().trackActivity(getScreenActivity(), createPresenterState());
    }

    protected ViewLifecycleListener controller;


    public void setPendingDialogFragment(DialogFragment dialogFragment) {
        // The log message is given as a method reference, so its text is only built if trace
        // output is written.
        Log.trace(ScreenBasicFragmentActivity.class.getSimpleName(),
                ScreenBasicFragmentActivity::getShowDialogOnResumeMessage);

        // The next onResume shows and clears it; a second call before then replaces the first
        // dialog.
        pendingDialogFragment = dialogFragment;
    }

    private static String getShowDialogOnResumeMessage() {
        return "showDialogOnResume";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // This callback runs on the UI thread, so runOnUiThread runs the runnable at once and
            // its exceptions reach the catch below. Any other result code drops the runnable
            // without running it.
            if (pendingResultRunnables.containsKey(requestCode)) {
                if(resultCode == RESULT_OK) {
                    runOnUiThread(pendingResultRunnables.get(requestCode));
                }

                pendingResultRunnables.remove(requestCode);
            }
        } catch (Exception ex) {
            Log.error(ScreenBasicFragmentActivity.class.getSimpleName(),
                    ScreenBasicFragmentActivity::getResultErrorMessage, ex);
        }
    }

    private static String getResultErrorMessage() {
        return "Error handling the Runnable in onActivityResult";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AndroidDisplayManager displayManager =
                AppInitializer.getInstanceCompat(this).getHomeScreen();

        Dialog dialog = null;
        // The home screen's display manager is asked first; the dialog from super is used when the
        // manager has none for this id.
        if (displayManager != null) {
            dialog = displayManager.getDialog(id);
        }
        if (dialog == null) {
            return super.onCreateDialog(id);
        } else {
            return dialog;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (controller != null) {
            controller.onDestroy();
        }
        controller = null;
        // Disposes every remaining group, after the controller has been told about the destroy and
        // released.
        disposables.disposeAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onPause();
        }
        paused = true;

        // Disposes the groups up to the state reached after super.onPause.
        disposables.disposeUpTo(getLifecycle().getCurrentState());

        // Remove this activity from the list of the visible activities
        AppInitializer.getInstanceCompat(this).getHomeScreen()
                .removeVisibleActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            // The controller receives onViewCreated on every resume, not only the first.
            controller.onViewCreated(this);
        }
        paused = false;

        // Add this activity to the list of the visible activities
        AppInitializer.getInstanceCompat(this).getHomeScreen()
                .addVisibleActivity(this);

        if (pendingDialogFragment != null) {

            Log.info(ScreenBasicFragmentActivity.class.getSimpleName(),
                    ScreenBasicFragmentActivity::getPendingDialogMessage);

            com.gallavio.android.AppInitializer.getInstanceCompat(this)
                    .getHomeScreen()
                    .showDialogFragment(this, pendingDialogFragment);
            // Cleared after showing, so each pending dialog is shown once.
            pendingDialogFragment = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same as in onPause, for the state reached after super.onStop.
        disposables.disposeUpTo(getLifecycle().getCurrentState());
    }


    private static String getPendingDialogMessage() {
        return "Showing pending dialog on resume";
    }
}
