package com.gallavio.android.activities;

import io.reactivex.disposables.CompositeDisposable;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import analytics.monitor.AnalyticsMonitor;
import app.platform.LifecycleDisposables;
import app.screen.ScreenResult;
import app.analytics.AnalyticsHolder;

/**
 * Fragment base that keeps its host activity after detachment and releases disposables at
 * lifecycle steps.
 */
public class BaseFragment extends Fragment implements ScreenResult {
    private Activity hostActivity;
    private LifecycleDisposables disposableManager;

    @Override
    public void onCancel2() {

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public Object getResult() {
        return getHostActivity();
    }

    @Override
    public void destroy() {
        hostActivity = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so getHostActivity still returns the activity when getActivity is null. destroy
        // clears it.
        this.hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so lifecycleDisposable and the lifecycle callbacks below need
        // onCreate to have run.
        disposableManager = new LifecycleDisposables();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposableManager.disposeAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposables are released on pause and on stop, and all of them on destroy.
        disposableManager.disposeUpTo(getLifecycle().getCurrentState());
    }

    @Override
    public void onStop() {
        super.onStop();
        disposableManager.disposeUpTo(getLifecycle().getCurrentState());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        }
    }

    /** Called when the fragment becomes visible to the user. */
    protected void onVisible() {
    }

    /** Called when the host screen refreshes its content; subclasses rebuild what they show. */
    public void onRefresh() {
    }

    protected CompositeDisposable lifecycleDisposable()  {
        // Keyed by the same lifecycle value that onPause and onStop pass to disposeUpTo.
        return disposableManager.getDisposables(getLifecycle().getCurrentState());
    }

    public AppCompatActivity getHostActivity() {
        // Prefers the live activity and refreshes the stored one. The cast fails if the host is
        // not a AppCompatActivity.
        if(getActivity()!=null)
            hostActivity = getActivity();
        return (AppCompatActivity) hostActivity;
    }

    /** The screen this fragment is shown on: its host activity. */
    public Activity getScreen() {
        return getHostActivity();
    }

    /** Whether the view this fragment shows is on; a fragment is unless it says otherwise. */
    public boolean isEnabled() {
        return true;
    }

    protected AnalyticsMonitor getAnalytics() {
        return AnalyticsHolder.monitor;
    }

    public BaseFragment() {
        super();
    }

    public BaseFragment(int layout) {
        super(layout);
    }
}
